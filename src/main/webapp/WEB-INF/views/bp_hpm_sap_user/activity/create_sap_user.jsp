<%-- The create_sap_user activity: the new SAP user, created on an action with the reference user's groups and profiles. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<p>SAP system: <c:out value="${sapSystem}"/></p>
<p><c:out value="${description}"/></p>
<form:form modelAttribute="create_sap_user" method="post" action="${ctx}/bp/processes/activity/${activity.id}">
  <input type="hidden" name="activityId" value="${activity.id}">
  <p><label>First name</label> <form:input path="firstName"/></p>
  <p><label>Last name</label> <form:input path="lastName"/></p>
  <p><label>Login</label> <form:input path="login"/></p>
  <p><label>Password</label> <form:password path="password"/></p>
  <p><label>E-mail</label> <form:input path="email"/></p>
  <p><label>Phone</label> <form:input path="phone"/></p>
  <p><label>Reference user</label> <form:input path="refUser"/></p>
  <c:forEach items="${actions}" var="a"><button type="submit" name="action" value="<c:out value="${a.name}"/>"><c:out value="${a.name}"/></button> </c:forEach>
  <button type="submit" name="action" value="back">Back</button>
</form:form>
</body>
</html>
