<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>HPM process template: <c:out value="${template.title}"/></h1>
<table>
  <tr><th>Title</th><td><c:out value="${template.title}"/></td></tr>
  <tr><th>Code</th><td><c:out value="${template.code}"/></td></tr>
  <tr><th>Short description</th><td><c:out value="${template.shortDescription}"/></td></tr>
  <tr><th>Notification template</th><td><c:out value="${template.notificationTemplate.title}"/></td></tr>
  <tr><th>View</th><td><c:out value="${template.view}"/></td></tr>
  <tr><th>Show on start screen</th><td>${template.showOnStartScreen ? 'Yes' : 'No'}</td></tr>
  <tr><th>Cannot be started directly</th><td>${template.cannotBeStartedDirectly ? 'Yes' : 'No'}</td></tr>
  <tr><th>Sensitive process</th><td>${template.sensitiveProcess ? 'Yes' : 'No'}</td></tr>
  <tr><th>Viewing allowed to</th><td><c:forEach items="${template.viewAllowedPositions}" var="p"><c:out value="${p.title}"/><br></c:forEach></td></tr>
  <c:forEach items="plan,flowchart,description,logo" var="f">
    <tr><th>${f}</th><td><c:set var="fileName" value="${template[f.concat('FileName')]}"/>
      <c:if test="${not empty fileName}"><a href="${ctx}/bp/templates/bp_hpm/${template.id}/file/${f}"><c:out value="${fileName}"/></a></c:if></td></tr>
  </c:forEach>
</table>
<p><a href="${ctx}/bp/templates/${template.id}">Edit</a> | <a href="${ctx}/bp/templates">Templates</a></p>
</body></html>
