<%-- The history of a process: each activity with its dates, who may or did perform it, and the outcome. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>History: <c:out value="${process.title}"/></h1>
<p><c:out value="${process.template.title}"/>, started by <c:out value="${process.initiator.fullName}"/>
  on <fmt:formatDate value="${process.startDate}" pattern="yyyy-MM-dd HH:mm"/></p>
<table>
  <tr><th>Activity</th><th>Type</th><th>Status</th><th>Created</th><th>Processed</th><th>Assigned to</th><th>Performed by</th><th>Action</th><th>Comment</th></tr>
  <c:forEach items="${process.activities}" var="a">
    <tr><td><c:out value="${a.block}"/></td><td><c:out value="${a.type}"/></td>
      <td><c:choose><c:when test="${a.status == 0}">open</c:when><c:when test="${a.status == 1}">done</c:when><c:otherwise>cancelled</c:otherwise></c:choose></td>
      <td><fmt:formatDate value="${a.createDate}" pattern="yyyy-MM-dd HH:mm"/></td><td><fmt:formatDate value="${a.processDate}" pattern="yyyy-MM-dd HH:mm"/></td>
      <td><c:forEach items="${a.permissions}" var="per"><c:if test="${per.allow == 1}"><c:out value="${not empty per.user ? per.user.fullName : per.position.title}"/><br></c:if></c:forEach></td>
      <td><c:out value="${a.user.fullName}"/></td><td><c:out value="${a.action}"/></td><td><c:out value="${a.comment}"/></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/bp/processes/${process.id}/history?back">Back</a></p>
</body>
</html>
