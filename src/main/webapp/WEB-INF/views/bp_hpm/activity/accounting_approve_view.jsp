<%-- An accountant approves or rejects; a rejection needs a comment. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<c:if test="${not empty description}"><p><c:out value="${description}"/></p></c:if>
<c:forEach items="${attachments}" var="att"><p><a href="${ctx}/bp_hpm/documents/${att.document.id}/download"><c:out value="${att.sValue}"/></a></p></c:forEach>
<form method="post" action="${ctx}/bp/processes/activity/${activity.id}">
  <input type="hidden" name="activityId" value="${activity.id}">
  <p><label>Comment</label><textarea name="comment"><c:out value="${form.comment}"/></textarea></p>
  <button type="submit" name="action" value="Approve">Approve</button> <button type="submit" name="action" value="Reject">Reject</button>
  <a href="${ctx}/bp/processes">Back</a>
</form>
</body>
</html>
