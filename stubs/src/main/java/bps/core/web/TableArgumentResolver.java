package bps.core.web;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.Table;

import javax.servlet.http.HttpSession;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Stand-in for the host platform: a Table argument made from the request parameters page, size,
 * order and asc, with the order of its DefaultOrder when none is asked for. A named table keeps
 * its state in the session. The view sees it as "table".
 */
public class TableArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.getParameterType() == Table.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
            NativeWebRequest request, WebDataBinderFactory binderFactory) {
        DefaultOrder defaultOrder = parameter.getParameterAnnotation(DefaultOrder.class);
        String name = defaultOrder == null ? "" : defaultOrder.name();
        HttpSession session = request.getNativeRequest(javax.servlet.http.HttpServletRequest.class).getSession();
        Table<?> table = name.isEmpty() ? null : (Table<?>) session.getAttribute(name);
        if (table == null) {
            table = new Table<>();
            if (defaultOrder != null) {
                table.setOrder(defaultOrder.order());
                table.setAsc(defaultOrder.asc());
            }
            if (!name.isEmpty()) {
                session.setAttribute(name, table);
            }
        }
        if (request.getParameter("page") != null) {
            table.setPage(Integer.parseInt(request.getParameter("page")));
        }
        if (request.getParameter("size") != null) {
            table.setSize(Integer.parseInt(request.getParameter("size")));
        }
        if (request.getParameter("order") != null && request.getParameter("order").matches("[A-Za-z.]+")) {
            table.setOrder(request.getParameter("order"));
            table.setAsc(!"false".equals(request.getParameter("asc")));
        }
        mavContainer.addAttribute("table", table);
        return table;
    }
}
