<%-- The process graph: one column per lane, one row per step, each block with its status and links. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Process graph</h1>
<table>
  <tr><c:forEach items="${lanes}" var="lane"><th><c:out value="${lane.title}"/></th></c:forEach></tr>
  <c:forEach items="${rows}" var="row">
    <tr><c:forEach items="${row}" var="b"><td><c:if test="${not empty b}"><strong><c:out value="${b.code}"/></strong>
      <c:choose><c:when test="${empty b.status}"></c:when><c:when test="${b.status == 0}">(open)</c:when>
        <c:when test="${b.status == 1}">(done)</c:when><c:otherwise>(cancelled)</c:otherwise></c:choose>
      <c:forEach items="${b.links}" var="l"><br>&rarr; <c:out value="${l.code}"/><c:if test="${not empty l.action}"> (<c:out value="${l.action}"/>)</c:if></c:forEach>
    </c:if></td></c:forEach></tr>
  </c:forEach>
</table>
<p><c:out value="${fn:length(blocks)}"/> blocks. <a href="javascript:history.back()">Back</a></p>
</body>
</html>
