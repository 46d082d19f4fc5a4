<%-- Activity center block: at most ten processes waiting for the signed-in user; included in the home page. --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:choose>
  <c:when test="${empty table.items}"><p>Nothing is waiting for you.</p></c:when>
  <c:otherwise>
    <ul class="activity-center">
      <c:forEach items="${table.items}" var="p">
        <li><a href="${ctx}/bp/processes/${p.id}"><c:out value="${p.title}"/></a> (<c:out value="${p.template.title}"/>)</li>
      </c:forEach>
    </ul>
  </c:otherwise>
</c:choose>
