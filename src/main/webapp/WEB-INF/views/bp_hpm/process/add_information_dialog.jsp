<%-- Add a comment and files to a process. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Add information</h1>
<form method="post" action="${ctx}/bp/processes/bp_hpm/${processId}/add_information_dialog.ajax" enctype="multipart/form-data" data-ajax>
  <p><label>Comment</label><textarea name="comment"><c:out value="${form.comment}"/></textarea></p>
  <p><label>Files</label><input type="file" name="files" multiple></p>
  <button type="submit" name="save">Save</button>
  <p class="ajax-result error"></p>
</form>
<p><a href="${ctx}/bp/processes/${processId}">Back</a></p>
</body>
</html>
