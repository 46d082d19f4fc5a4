<%-- The new platform user's data and primary position; an action creates the user, Save keeps the values. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<c:set var="description" value="${hpm:getActivityDescription(activity)}"/>
<c:if test="${not empty description}"><p><c:out value="${description}"/></p></c:if>
<form method="post" action="${ctx}/bp/processes/activity/${activity.id}">
  <input type="hidden" name="activityId" value="${activity.id}">
  <c:forEach items="${fn:split('HPM_USER_FIRST_NAME:First name,HPM_USER_LAST_NAME:Last name,HPM_USER_ACRONYM:Acronym,HPM_USER_LOGIN:Login,HPM_USER_PASSWORD:Password,HPM_USER_EMAIL:E-mail,HPM_USER_PHONE:Phone', ',')}" var="f">
    <c:set var="k" value="${fn:substringBefore(f, ':')}"/>
    <p><label><c:out value="${fn:substringAfter(f, ':')}"/></label><input type="${k == 'HPM_USER_PASSWORD' ? 'password' : 'text'}" name="${k}"
      value="<c:out value="${not empty param[k] ? param[k] : process.getVariable(k).value}"/>"></p>
  </c:forEach>
  <c:set var="selected" value="${not empty param.HPM_USER_PRIMARY_POSITION ? param.HPM_USER_PRIMARY_POSITION : process.getVariable('HPM_USER_PRIMARY_POSITION').value}"/>
  <p><label>Primary position</label><select name="HPM_USER_PRIMARY_POSITION"><option value=""></option>
    <c:forEach items="${positions}" var="p"><option value="${p.id}" ${p.id == selected ? 'selected' : ''}><c:out value="${p.title}"/></option></c:forEach></select></p>
  <c:forEach items="${actions}" var="a"><button type="submit" name="action" value="<c:out value="${a.name}"/>"><c:out value="${a.name}"/></button> </c:forEach>
  <button type="submit" name="action" value="save">Save</button> <button type="submit" name="action" value="back">Back</button>
</form>
</body>
</html>
