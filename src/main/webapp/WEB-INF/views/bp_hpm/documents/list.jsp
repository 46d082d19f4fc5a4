<%-- HPM documents: the list with a name filter; instructions attach these documents by name. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>HPM documents</h1>
<form method="get" action="${ctx}/bp_hpm/documents">
  <label for="name">Name</label> <input id="name" name="name" value="<c:out value="${filter.name}"/>">
  <button type="submit">Filter</button> <button type="submit" name="reset">Reset</button>
</form>
<p><a href="${ctx}/bp_hpm/documents/add">Add a document</a></p>
<table>
  <tr><th>Name</th><th>Description</th><th>File</th><th></th></tr>
  <c:forEach items="${table.items}" var="d">
    <tr><td><a href="${ctx}/bp_hpm/documents/${d.id}"><c:out value="${d.name}"/></a></td>
      <td><c:out value="${d.description}"/></td>
      <td><a href="${ctx}/bp_hpm/documents/${d.id}/download"><c:out value="${d.file.name}"/></a></td>
      <td><a href="${ctx}/bp_hpm/documents/${d.id}/delete" onclick="return confirm('Delete this document?')">Delete</a></td></tr>
  </c:forEach>
</table>
<c:url var="pageUrl" value="/bp_hpm/documents"><c:param name="name" value="${filter.name}"/></c:url>
<p>Page ${table.page} of ${table.pages}
  <c:if test="${table.page > 1}"> | <a href="${pageUrl}&page=${table.page - 1}">Previous</a></c:if>
  <c:if test="${table.page < table.pages}"> | <a href="${pageUrl}&page=${table.page + 1}">Next</a></c:if></p>
</body>
</html>
