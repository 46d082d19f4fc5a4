<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Process templates</h1>
<form:form modelAttribute="filter" method="get" action="${ctx}/bp/templates">
  <label>Title or description</label> <form:input path="item.title"/>
  <label>Engine</label> <form:select path="item.processEngineId"><form:option value="">Any</form:option><form:options items="${processEngines}" itemValue="id" itemLabel="label"/></form:select>
  <label>Cannot be started directly</label> <c:set var="cbsd" value="${param['item.cannotBeStartedDirectly']}"/>
  <select name="item.cannotBeStartedDirectly"><option value="">Any</option><option value="true" ${cbsd == 'true' ? 'selected' : ''}>Yes</option><option value="false" ${cbsd == 'false' ? 'selected' : ''}>No</option></select>
  <button type="submit">Filter</button> <button type="submit" name="reset">Reset</button>
</form:form>
<form method="get" action="${ctx}/bp/templates/add">
  <select name="processEngineId"><c:forEach items="${processEngines}" var="e"><option value="${e.id}"><c:out value="${e.label}"/></option></c:forEach></select>
  <button type="submit">Add template</button>
</form>
<table>
  <tr><th>Title</th><th>Code</th><th>Version</th><th>Engine</th><th>Description</th><th>Cannot be started directly</th><th></th></tr>
  <c:forEach items="${table.items}" var="t">
    <tr><td><a href="${ctx}/bp/templates/${t.id}"><c:out value="${t.title}"/></a></td><td><c:out value="${t.code}"/></td>
      <td>${t.version}</td><td><c:out value="${t.processEngineId}"/></td><td><c:out value="${t.description}"/></td>
      <td>${t.cannotBeStartedDirectly ? 'Yes' : ''}</td>
      <td><a href="${ctx}/bp/templates/${t.id}">Edit</a> <a href="${ctx}/bp/templates/${t.id}/view">View</a>
        <a href="${ctx}/bp/templates/${t.id}/delete" onclick="return confirm('Delete this template?')">Delete</a></td></tr>
  </c:forEach>
</table>
<p><c:forEach begin="1" end="${table.pages}" var="p">
  <c:url value="/bp/templates" var="pageUrl"><c:param name="page" value="${p}"/><c:param name="item.title" value="${filter.item.title}"/>
    <c:param name="item.processEngineId" value="${filter.item.processEngineId}"/><c:param name="item.cannotBeStartedDirectly" value="${cbsd}"/></c:url>
  <c:choose><c:when test="${p == table.page}">${p}</c:when><c:otherwise><a href="${pageUrl}">${p}</a></c:otherwise></c:choose>
</c:forEach> (${table.total} templates)</p>
</body></html>
