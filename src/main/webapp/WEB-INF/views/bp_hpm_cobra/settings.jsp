<%-- Cobra settings: the company written into every contact and the SQL connection of the Cobra database. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Cobra settings</h1>
<form:form modelAttribute="settings" method="post" action="${ctx}/bp_hpm_cobra/settings">
  <p><label>SQL connection</label> <form:select path="sqlConnectionId"><form:option value="">None</form:option>
    <form:options items="${sqlConnections}" itemValue="id" itemLabel="name"/></form:select></p>
  <p><label>Company id</label> <form:input path="companyId"/></p>
  <p><label>Company name</label> <form:input path="companyName"/></p>
  <button type="submit" name="save">Save</button>
</form:form>
</body>
</html>
