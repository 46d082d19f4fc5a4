<%-- The notifications sent about a process's activities, newest first. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Notifications: <c:out value="${process.title}"/></h1>
<table>
  <tr><th>Date</th><th>Activity</th><th>Type</th><th>User</th><th>Process status</th><th>Mail sent</th><th>Message</th></tr>
  <c:forEach items="${notifications}" var="n">
    <tr><td><fmt:formatDate value="${n.date}" pattern="yyyy-MM-dd HH:mm"/></td><td><c:out value="${n.activity.block}"/></td>
      <td><spring:message code="bp.notification.type.${n.type}" text="${n.type}"/></td><td><c:out value="${n.user.fullName}"/></td>
      <td><c:if test="${not empty n.processStatus}"><spring:message code="bp.process.notification_status.${n.processStatus}"/></c:if></td>
      <td>${n.mailSent ? 'yes' : 'no'}</td><td style="white-space: pre-wrap"><c:out value="${n.message}"/></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/bp/processes">Back</a></p>
</body>
</html>
