<%-- Stand-in for the host platform's error page. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<p class="error"><c:out value="${error}"/></p>
</body>
</html>
