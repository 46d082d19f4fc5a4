<%-- Reassign an activity to other positions and/or users, with a comment. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Reassign activity</h1>
<form method="post" action="${ctx}/bp/processes/bp_hpm/activity/${activityId}?reassign" data-ajax>
  <input type="hidden" name="json" value="true">
  <p><label>Positions</label><select name="positions" multiple size="8">
    <c:forEach items="${positions}" var="p"><option value="${p.id}"<c:forEach items="${assignedPositions}" var="ap"><c:if test="${ap.id == p.id}"> selected</c:if></c:forEach>><c:out value="${p.label}"/></option></c:forEach>
  </select></p>
  <p><label>Users</label><select name="users" multiple size="8">
    <c:forEach items="${users}" var="u"><option value="${u.id}"<c:forEach items="${assignedUsers}" var="au"><c:if test="${au.id == u.id}"> selected</c:if></c:forEach>><c:out value="${u.fullName}"/></option></c:forEach>
  </select></p>
  <p><label>Comment</label><textarea name="comment"></textarea></p>
  <button type="submit">Reassign</button>
  <p class="ajax-result error"></p>
</form>
<p><a href="${ctx}/bp/processes">Back</a></p>
</body>
</html>
