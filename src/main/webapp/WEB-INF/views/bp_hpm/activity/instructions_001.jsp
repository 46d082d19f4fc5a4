<%-- Instructions to follow: the text, the documents, a check list to tick in full, a comment; its actions move the process on. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<c:if test="${not empty description}"><p><c:out value="${description}"/></p></c:if>
<c:forEach items="${attachments}" var="att"><p><a href="${ctx}/bp_hpm/documents/${att.document.id}/download"><c:out value="${att.sValue}"/></a></p></c:forEach>
<form method="post" action="${ctx}/bp/processes/activity/${activity.id}">
  <input type="hidden" name="activityId" value="${activity.id}">
  <c:forEach items="${checkOptions}" var="o"><p><label><input type="checkbox" name="HPMCHKOPT_${o.lValue}" ${o.bValue ? 'checked' : ''}> <c:out value="${o.sValue}"/></label></p></c:forEach>
  <p><label>Comment</label><textarea name="comment"><c:out value="${form.comment}"/></textarea></p>
  <c:forEach items="${actions}" var="a"><button type="submit" name="action" value="<c:out value="${a.name}"/>"><c:out value="${a.name}"/></button> </c:forEach>
  <button type="submit" name="action" value="save">Save</button> <a href="${ctx}/bp/processes">Back</a>
</form>
</body>
</html>
