<%-- A process view that could not be shown. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<p class="error"><c:out value="${error}"/></p>
</body>
</html>
