<%-- Add an HPM document: name, description and file, saved in the background (JSON answer). --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Add a document</h1>
<form method="post" action="${ctx}/bp_hpm/documents/add.ajax" enctype="multipart/form-data" data-ajax>
  <p><label for="name">Name</label> <input id="name" name="name" value="<c:out value="${form.name}"/>"></p>
  <p><label for="description">Description</label> <textarea id="description" name="description"><c:out value="${form.description}"/></textarea></p>
  <p><label for="file">File</label> <input id="file" type="file" name="file"></p>
  <p class="ajax-result error"></p>
  <button type="submit" name="save">Save</button> <a href="${ctx}/bp_hpm/documents/add?cancel">Cancel</a>
</form>
</body>
</html>
