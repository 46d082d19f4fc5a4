<%-- Stand-in for the host platform's home page: the menu the user's rights give and the activity center. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>Business processes</h1>
<ul class="menu">
<c:forEach items="${menu}" var="group">
  <li><c:choose>
      <c:when test="${empty group.key.url}"><spring:message code="${group.key.titleKey}"/></c:when>
      <c:otherwise><a href="${ctx}/${group.key.url}"><spring:message code="${group.key.titleKey}"/></a></c:otherwise>
    </c:choose>
    <c:if test="${not empty group.value}"><ul>
      <c:forEach items="${group.value}" var="item">
        <li><a href="${ctx}/${item.url}"><spring:message code="${item.titleKey}"/></a></li>
      </c:forEach>
    </ul></c:if>
  </li>
</c:forEach>
</ul>
<c:forEach items="${providers}" var="provider">
  <h2><c:out value="${provider.moduleTitle}"/></h2>
  <c:import url="${provider.moduleContentUrl}"/>
</c:forEach>
</body>
</html>
