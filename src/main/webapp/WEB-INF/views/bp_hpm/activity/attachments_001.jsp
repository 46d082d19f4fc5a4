<%-- Files and a comment to add to the process; its actions (Cancel ends the process) move it on. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<form method="post" action="${ctx}/bp/processes/activity/${activity.id}" enctype="multipart/form-data">
  <input type="hidden" name="activityId" value="${activity.id}">
  <p><label>Files</label><input type="file" name="files" multiple></p>
  <p><label>Comment</label><textarea name="comment"><c:out value="${form.comment}"/></textarea></p>
  <c:forEach items="${actions}" var="a"><button type="submit" name="action" value="<c:out value="${a.name}"/>"><c:out value="${a.name}"/></button> </c:forEach>
  <a href="${ctx}/bp/processes">Back</a>
</form>
</body>
</html>
