<%-- A process without an open activity for the user: its data and links to its views. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/></h1>
<c:if test="${not empty warning}"><p class="error"><c:out value="${warning}"/></p></c:if>
<p><label>Template</label><c:out value="${process.template.title}"/></p>
<p><label>Description</label><c:out value="${process.description}"/></p>
<p><label>Initiator</label><c:out value="${process.initiator.fullName}"/></p>
<p><label>Started</label><fmt:formatDate value="${process.startDate}" pattern="yyyy-MM-dd HH:mm"/></p>
<p><label>Status</label><spring:message code="bp.process.status.${process.status}" text="${process.status}"/></p>
<p><label>Waiting for</label><c:out value="${process.waitingFor}"/></p>
<c:forEach items="${process.activities}" var="a"><c:if test="${a.status == 0}">
  <p><label>Open activity</label><c:out value="${a.block}"/> <a href="${ctx}/bp/processes/bp_hpm/activity/${a.id}/reassign_dialog.ajax">Reassign</a></p>
</c:if></c:forEach>
<p><c:if test="${not empty view}"><a href="${ctx}/bp_hpm/view/${view}/${process.id}">Details</a> |</c:if>
  <a href="${ctx}/bp/processes/${process.id}/history">History</a> |
  <a href="${ctx}/bp/processes/${process.id}/process_graph">Graph</a> |
  <a href="${ctx}/bp/processes/bp_hpm/universal_001/${process.id}?excel">Excel</a>
  <c:if test="${canAddFilesAndComment}">| <a href="${ctx}/bp/processes/bp_hpm/${process.id}/add_information_dialog.ajax">Add information</a></c:if>
  <c:if test="${block == 'archive' and currentUser.hasRight('PROCESSES_ADMIN')}">| <a href="${ctx}/bp/archive/${process.id}/notifications">Notifications</a></c:if>
  | <a href="${ctx}/bp/${block == 'archive' ? 'archive' : 'processes'}">Back</a></p>
</body>
</html>
