<%-- The signed-in user's running processes: filter, start form, list with paging and order. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Processes</h1>
<c:if test="${not empty templates}">
<form:form modelAttribute="form" method="post" action="${ctx}/bp/processes/start">
  <input type="hidden" name="processEngineId" value="bp_hpm">
  <form:select path="templateId" items="${templates}" itemValue="id" itemLabel="title"/>
  <button type="submit">Start a process</button>
</form:form>
</c:if>
<form:form modelAttribute="bp_StartedProcessesFilter" method="get" action="${ctx}/bp/processes">
  <p><label>Title</label><form:input path="item.title"/></p>
  <p><label>Template</label><form:input path="template"/></p>
  <p><label>Status</label><form:select path="statuses" items="${processStatuses}" itemValue="id" itemLabel="label" multiple="true"/></p>
  <p><label>Notification status</label><form:select path="notificationStatus"><form:option value="" label=""/><form:options items="${notificationStatuses}" itemValue="id" itemLabel="label"/></form:select></p>
  <p><label>Waiting for</label><form:input path="waitingFor"/></p>
  <p><label>Initiator (user id)</label><input name="item.initiator" list="usernames" value="${bp_StartedProcessesFilter.item.initiator.id}"
     oninput="fetch('${ctx}/bp/processes/usernames.json?term=' + encodeURIComponent(this.value)).then(r => r.json()).then(l => document.getElementById('usernames').innerHTML = l.map(u => '<option value=&quot;' + u.id + '&quot;>' + u.label.replace(/</g, '&amp;lt;') + '</option>').join(''))">
     <datalist id="usernames"></datalist> <c:out value="${bp_StartedProcessesFilter.item.initiator.fullName}"/></p>
  <p><label>Started from</label><form:input path="startDateFrom" placeholder="yyyy-MM-dd"/> to <form:input path="startDateTo" placeholder="yyyy-MM-dd"/></p>
  <p><label>Only action required</label><form:checkbox path="onlyActionRequired"/></p>
  <button type="submit">Filter</button> <button type="submit" name="reset">Reset</button>
</form:form>
<table>
  <tr><th></th>
    <c:forEach items="${fn:split('id,title', ',')}" var="col"><th><a href="${ctx}/bp/processes?order=${col}&asc=${table.order == col ? not table.asc : true}"><c:out value="${col}"/></a></th></c:forEach>
    <th>Template</th><th>Initiator</th>
    <c:forEach items="${fn:split('startDate,status,notificationStatus,waitingFor', ',')}" var="col"><th><a href="${ctx}/bp/processes?order=${col}&asc=${table.order == col ? not table.asc : true}"><c:out value="${col}"/></a></th></c:forEach>
    <c:if test="${admin}"><th></th></c:if></tr>
  <c:forEach items="${table.items}" var="p">
    <tr><td><c:if test="${p.actionRequired}"><strong>Action required</strong></c:if></td>
      <td>${p.id}</td><td><a href="${ctx}/bp/processes/${p.id}"><c:out value="${p.title}"/></a></td>
      <td><c:out value="${p.template.title}"/></td><td><c:out value="${p.initiator.fullName}"/></td>
      <td><fmt:formatDate value="${p.startDate}" pattern="yyyy-MM-dd HH:mm"/></td>
      <td><spring:message code="bp.process.status.${p.status}" text="${p.status}"/></td>
      <td><c:if test="${not empty p.notificationStatus}"><spring:message code="bp.process.notification_status.${p.notificationStatus}"/></c:if></td>
      <td><c:out value="${p.waitingFor}"/></td>
      <c:if test="${admin}"><td>
        <a href="${ctx}/bp/processes/${p.id}/history">History</a> | <a href="${ctx}/bp/processes/${p.id}/notifications">Notifications</a> |
        <a href="${ctx}/bp/processes/${p.id}/recipients">Notify</a> | <a href="${ctx}/bp/processes/${p.id}/takeover">Take over</a> |
        <a href="${ctx}/bp/processes/${p.id}/delete">Delete</a>
        <form method="post" action="${ctx}/bp/processes/${p.id}/set_status" data-ajax>
          <select name="status"><c:forEach items="${processStatuses}" var="s"><option value="${s.id}" ${s.id == p.status ? 'selected' : ''}><c:out value="${s.label}"/></option></c:forEach></select>
          <label><input type="checkbox" name="cancelActions" value="true"> cancel activities</label>
          <button type="submit">Set status</button><p class="ajax-result error"></p>
        </form></td></c:if></tr>
  </c:forEach>
</table>
<p>Page ${table.page} of ${table.pages} (${table.total} processes)
  <c:if test="${table.page > 1}"><a href="${ctx}/bp/processes?page=${table.page - 1}">Previous</a></c:if>
  <c:if test="${table.page < table.pages}"><a href="${ctx}/bp/processes?page=${table.page + 1}">Next</a></c:if></p>
</body>
</html>
