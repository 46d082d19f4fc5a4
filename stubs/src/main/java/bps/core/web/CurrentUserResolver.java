package bps.core.web;

import bps.core.repository.CommonRepository;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Stand-in for the host platform: the signed-in user, with his rights loaded, as the User
 * argument of a handler and as the request attribute "currentUser" of every view.
 */
@Component
public class CurrentUserResolver implements HandlerMethodArgumentResolver, HandlerInterceptor {

    public static final String ATTRIBUTE = "currentUser";

    @Autowired
    private UsersRepository usersRepository;
    @Autowired
    private CommonRepository commonRepository;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.getParameterType() == User.class && !parameter.hasParameterAnnotations();
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        return currentUser(webRequest.getNativeRequest(HttpServletRequest.class));
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        currentUser(request);
        return true;
    }

    private User currentUser(HttpServletRequest request) {
        User user = (User) request.getAttribute(ATTRIBUTE);
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (user == null && auth != null && auth.isAuthenticated()) {
            User found = usersRepository.findByLogin(auth.getName());
            if (found != null) {
                user = commonRepository.getStateful(User.class, found.getId(), "rights");
                request.setAttribute(ATTRIBUTE, user);
            }
        }
        return user;
    }
}
