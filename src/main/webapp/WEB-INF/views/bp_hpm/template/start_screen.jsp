<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Start a process</h1>
<c:if test="${empty templates}"><p>No process is offered here.</p></c:if>
<c:forEach items="${templates}" var="t">
  <div class="start-template">
    <a href="${ctx}/bp/processes/start/${t.id}"><img src="${ctx}/bp/bp_hpm/start_screen/${t.id}/logo" alt="" height="64">
      <c:out value="${t.title}"/></a>
    <p><c:out value="${t.description}"/></p>
  </div>
</c:forEach>
</body></html>
