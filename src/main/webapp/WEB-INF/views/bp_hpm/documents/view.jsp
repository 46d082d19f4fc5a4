<%-- Edit an HPM document; a new file replaces the stored one, no file keeps it. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Document <c:out value="${form.name}"/></h1>
<form method="post" action="${ctx}/bp_hpm/documents/${form.id}.ajax" enctype="multipart/form-data" data-ajax>
  <p><label for="name">Name</label> <input id="name" name="name" value="<c:out value="${form.name}"/>"></p>
  <p><label for="description">Description</label> <textarea id="description" name="description"><c:out value="${form.description}"/></textarea></p>
  <p><label>File</label> <a href="${ctx}/bp_hpm/documents/${form.id}/download"><c:out value="${form.file.name}"/></a></p>
  <p><label for="file">Replace the file</label> <input id="file" type="file" name="file"></p>
  <p class="ajax-result error"></p>
  <button type="submit" name="save">Save</button> <a href="${ctx}/bp_hpm/documents/${form.id}?cancel">Cancel</a>
</form>
</body>
</html>
