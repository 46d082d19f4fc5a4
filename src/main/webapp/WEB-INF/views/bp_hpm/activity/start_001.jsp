<%-- Start form of a process: its title, description and files; "Done" starts it. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Start: <c:out value="${template.title}"/></h1>
<form:form modelAttribute="start_001" method="post" action="${ctx}/bp/processes/start/${template.id}" enctype="multipart/form-data">
  <p><label>Title</label><form:input path="title"/></p>
  <p><label>Description</label><form:textarea path="description"/></p>
  <p><label>Files</label><input type="file" name="files" multiple></p>
  <button type="submit" name="Done">Done</button> <a href="${ctx}/bp/processes">Cancel</a>
</form:form>
</body>
</html>
