<%-- The module settings: the template of manual notifications and the time after which an activity becomes an alert. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Process settings</h1>
<form:form modelAttribute="settings" method="post" action="${ctx}/bp/settings" data-ajax="data-ajax">
  <p><label>Manual notification template</label><form:select path="manualNotificationTemplateId"><form:option value="" label=""/><form:options items="${templates}" itemValue="id" itemLabel="label"/></form:select></p>
  <p><label>Alert after (h:mm)</label><form:input path="notificationBecomesAlertAfterMinutes"/></p>
  <button type="submit">Save</button><p class="ajax-result error"></p>
</form:form>
</body>
</html>
