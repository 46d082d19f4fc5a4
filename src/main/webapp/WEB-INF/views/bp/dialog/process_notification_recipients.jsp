<%-- The users the process waits for: send them a notification with a message. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Notify the users the process waits for</h1>
<form method="post" action="${ctx}/bp/processes/${processId}/notify" data-ajax>
  <c:forEach items="${recipients}" var="u">
    <p><label><input type="checkbox" name="recipients" value="${u.id}" checked> <c:out value="${u.fullName}"/></label> <c:out value="${u.email}"/></p>
  </c:forEach>
  <c:if test="${empty recipients}"><p>The process waits for nobody.</p></c:if>
  <p><label>Message</label><textarea name="message" rows="4" cols="60"></textarea></p>
  <button type="submit">Send</button><p class="ajax-result error"></p>
</form>
<p><a href="${ctx}/bp/processes">Back</a></p>
</body>
</html>
