<%-- The template view "general": the process, its files, the variables the user may see, its steps and activities. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/></h1>
<p><label>Template</label><c:out value="${process.template.title}"/></p>
<p><label>Description</label><c:out value="${process.description}"/></p>
<p><label>Initiator</label><c:out value="${process.initiator.fullName}"/></p>
<p><label>Started</label><fmt:formatDate value="${process.startDate}" pattern="yyyy-MM-dd HH:mm"/></p>
<p><label>Status</label><spring:message code="bp.process.status.${process.status}" text="${process.status}"/></p>
<h2>Files</h2>
<ul><c:forEach items="${attachments}" var="f"><li><a href="${ctx}/bp_hpm/files/${process.id}/${f.guid}"><c:out value="${f.name}"/></a> <a href="${ctx}/bp_hpm/files/${process.id}/${f.guid}/delete" onclick="fetch(this.href).then(function () { location.reload(); }); return false;">Delete</a></li></c:forEach></ul>
<h2>Variables</h2>
<table>
  <c:forEach items="${variables}" var="v"><c:if test="${hpm:isVariableVisibleForUser(v, currentUser)}">
    <tr><th><c:out value="${empty v.title ? v.name : v.title}"/></th>
      <td><c:choose><c:when test="${v.type == 9}">***</c:when><c:when test="${v.type == 7}"><c:if test="${not empty v.fileValue}"><a href="${ctx}/bp_hpm/files/${process.id}/${v.fileValue.guid}"><c:out value="${v.fileValue.name}"/></a></c:if></c:when>
        <c:when test="${v.type == 8}"><c:out value="${v.user.fullName}"/></c:when><c:when test="${v.type == 3}"><fmt:formatDate value="${v.date}" pattern="yyyy-MM-dd"/></c:when>
        <c:when test="${v.type == 4}"><fmt:formatDate value="${v.dateTime}" pattern="yyyy-MM-dd HH:mm"/></c:when><c:otherwise><c:out value="${v.value}"/></c:otherwise></c:choose>
        <c:if test="${v.exportEvent and (v.type == 3 or v.type == 4)}">&#32;<a href="${ctx}/bp/processes/bp_hpm/${process.id}/variable/${v.id}?iCalendar">iCalendar</a></c:if></td></tr>
  </c:if></c:forEach>
</table>
<h2>Steps</h2>
<ol><c:forEach items="${activityTemplates}" var="at"><li><c:out value="${at.name}"/><c:if test="${not empty at.activityType}">: <c:out value="${at.activityType}"/></c:if></li></c:forEach></ol>
<h2>Activities</h2>
<table>
  <tr><th>Activity</th><th>Description</th><th>Status</th><th>Created</th><th>Processed</th><th>Action</th><th>Comment</th><th>Files</th></tr>
  <c:forEach items="${process.activities}" var="a">
    <c:set var="at" value="${hpm:getActivityTemplate(a, activityTemplates)}"/>
    <tr><td><c:out value="${a.block}"/></td>
      <td><c:out value="${not empty at.getAttribute('description') ? at.getAttribute('description').sValue : hpm:getActivityDescription(a)}"/></td>
      <td><c:choose><c:when test="${a.status == 0}">open</c:when><c:when test="${a.status == 1}">done</c:when><c:otherwise>cancelled</c:otherwise></c:choose></td>
      <td><fmt:formatDate value="${a.createDate}" pattern="yyyy-MM-dd HH:mm"/></td><td><fmt:formatDate value="${a.processDate}" pattern="yyyy-MM-dd HH:mm"/></td>
      <td><c:out value="${a.action}"/></td><td><c:out value="${a.comment}"/><c:set var="info" value="${a.getActivityAttribute('COMMENT')}"/>
        <c:if test="${not empty info}"><br><c:out value="${info.user.fullName}"/>: <c:out value="${info.text}"/></c:if></td>
      <td><c:forEach items="${a.attributes}" var="aa"><c:if test="${not empty aa.file}"><a href="${ctx}/bp_hpm/files/${process.id}/${aa.file.guid}"><c:out value="${aa.file.name}"/></a><c:if test="${a.status == 0 or currentUser.hasRight('PROCESSES_ADMIN')}">&#32;<a href="${ctx}/bp_hpm/files/${process.id}/${a.id}/${aa.file.guid}/delete" onclick="fetch(this.href).then(function () { location.reload(); }); return false;">Delete</a></c:if><br></c:if></c:forEach></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/bp/processes/${process.id}">Back</a></p>
</body>
</html>
