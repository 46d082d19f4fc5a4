<%-- The user has several open activities in this process: choose one. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/></h1>
<p>Choose the activity to work on:</p>
<ul>
<c:forEach items="${activities}" var="a">
  <li><a href="${ctx}/bp/processes/${process.id}?activityId=${a.id}${takeOver ? '&takeOver=true' : ''}"><c:out value="${a.block}"/></a><c:set var="d" value="${hpm:getActivityDescription(a)}"/><c:if test="${not empty d}">: <c:out value="${d}"/></c:if></li>
</c:forEach>
</ul>
<a href="${ctx}/bp/processes">Back</a>
</body>
</html>
