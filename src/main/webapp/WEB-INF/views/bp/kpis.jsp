<%-- Key figures of the finished processes per template version; times in minutes. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>KPIs</h1>
<p>Times in minutes.</p>
<table>
  <tr><th>Template</th><th>Finished processes</th><th>Min time</th><th>Max time</th><th>Average time</th><th>Longest activities</th></tr>
  <c:forEach items="${kpis}" var="k">
    <tr><td><c:out value="${k.template.title}"/></td><td>${k.numberOfProcesses}</td>
      <td><fmt:formatNumber value="${k.minTime / 60000}" maxFractionDigits="2"/></td>
      <td><fmt:formatNumber value="${k.maxTime / 60000}" maxFractionDigits="2"/></td>
      <td><fmt:formatNumber value="${k.avgTime / 60000}" maxFractionDigits="2"/></td>
      <td><c:if test="${not empty k.long1Activity}"><c:out value="${k.long1Activity}"/>: <fmt:formatNumber value="${k.long1 / 60000}" maxFractionDigits="2"/><br></c:if>
        <c:if test="${not empty k.long2Activity}"><c:out value="${k.long2Activity}"/>: <fmt:formatNumber value="${k.long2 / 60000}" maxFractionDigits="2"/><br></c:if>
        <c:if test="${not empty k.long3Activity}"><c:out value="${k.long3Activity}"/>: <fmt:formatNumber value="${k.long3 / 60000}" maxFractionDigits="2"/></c:if></td></tr>
  </c:forEach>
</table>
</body>
</html>
