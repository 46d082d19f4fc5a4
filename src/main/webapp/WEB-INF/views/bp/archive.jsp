<%-- Finished processes the signed-in user may see: filter, list with paging and order. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Archive</h1>
<form:form modelAttribute="filter" method="get" action="${ctx}/bp/archive">
  <p><label>Title</label><form:input path="item.title"/></p>
  <p><label>Template</label><form:input path="template"/></p>
  <p><label>Status</label><form:select path="statuses" items="${processStatuses}" itemValue="id" itemLabel="label" multiple="true"/></p>
  <p><label>Started from</label><form:input path="startDateFrom" placeholder="yyyy-MM-dd"/> to <form:input path="startDateTo" placeholder="yyyy-MM-dd"/></p>
  <p><label>Finished from</label><form:input path="finishDateFrom" placeholder="yyyy-MM-dd"/> to <form:input path="finishDateTo" placeholder="yyyy-MM-dd"/></p>
  <button type="submit">Filter</button> <button type="submit" name="reset">Reset</button>
</form:form>
<table>
  <tr><c:forEach items="${fn:split('id,title', ',')}" var="col"><th><a href="${ctx}/bp/archive?order=${col}&asc=${table.order == col ? not table.asc : true}"><c:out value="${col}"/></a></th></c:forEach>
    <th>Template</th><th>Initiator</th>
    <c:forEach items="${fn:split('startDate,finishDate,status', ',')}" var="col"><th><a href="${ctx}/bp/archive?order=${col}&asc=${table.order == col ? not table.asc : true}"><c:out value="${col}"/></a></th></c:forEach></tr>
  <c:forEach items="${table.items}" var="p">
    <tr><td>${p.id}</td><td><a href="${ctx}/bp/archive/${p.id}"><c:out value="${p.title}"/></a></td>
      <td><c:out value="${p.template.title}"/></td><td><c:out value="${p.initiator.fullName}"/></td>
      <td><fmt:formatDate value="${p.startDate}" pattern="yyyy-MM-dd HH:mm"/></td><td><fmt:formatDate value="${p.finishDate}" pattern="yyyy-MM-dd HH:mm"/></td>
      <td><spring:message code="bp.process.status.${p.status}" text="${p.status}"/></td></tr>
  </c:forEach>
</table>
<p>Page ${table.page} of ${table.pages} (${table.total} processes)
  <c:if test="${table.page > 1}"><a href="${ctx}/bp/archive?page=${table.page - 1}">Previous</a></c:if>
  <c:if test="${table.page < table.pages}"><a href="${ctx}/bp/archive?page=${table.page + 1}">Next</a></c:if></p>
</body>
</html>
