<%-- The create_cobra_user activity: the contact's fields; "Save" keeps them as process variables, an action also adds the contact to Cobra. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<p><c:out value="${activityTemplate.getAttribute('description').sValue}"/></p>
<form:form modelAttribute="create_cobra_user" method="post" action="${ctx}/bp/processes/activity/${activity.id}">
  <input type="hidden" name="activityId" value="${activity.id}">
  <c:forEach items="salutation,firstName,lastName,acronym,directPhone,mobilePhone,email,birthday,street,zip,city,note" var="f">
    <p><label><spring:message code="bp_hpm_cobra.pages.create_cobra_user.${f}"/></label>
      <form:input path="${f}" placeholder="${f == 'birthday' ? 'yyyy-MM-dd' : ''}"/></p>
  </c:forEach>
  <c:forEach items="${actions}" var="a"><button type="submit" name="action" value="<c:out value="${a.name}"/>"><c:out value="${a.name}"/></button> </c:forEach>
  <button type="submit" name="action" value="save">Save</button> <button type="submit" name="action" value="back">Back</button>
</form:form>
</body>
</html>
