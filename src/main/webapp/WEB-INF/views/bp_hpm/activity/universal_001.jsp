<%-- An activity with the template's variables (a value with a preset fills the preset's variables), check list, comment and files; its actions move the process on. --%>
<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><c:out value="${process.title}"/>: <c:out value="${activity.block}"/></h1>
<c:if test="${not empty description}"><p><c:out value="${description}"/></p></c:if>
<c:if test="${not empty displayFile}"><p><a href="${ctx}/bp_hpm/files/${process.id}/${displayFile.guid}"><c:out value="${displayFile.name}"/></a></p></c:if>
<c:forEach items="${attachments}" var="att"><p><a href="${ctx}/bp_hpm/documents/${att.document.id}/download"><c:out value="${att.sValue}"/></a></p></c:forEach>
<form method="post" action="${ctx}/bp/processes/activity/${activity.id}" enctype="multipart/form-data"
  onchange="this.querySelectorAll('[data-preset-of]').forEach(p => { var t = this.elements[p.dataset.presetName]; if (t && p.dataset.presetOf == event.target.name && p.dataset.presetWhen == event.target.value) t.value = p.value; })">
  <input type="hidden" name="activityId" value="${activity.id}">
  <c:forEach items="${variables}" var="v"><c:set var="n" value="HPMVAR_${v.name}"/>
    <p${errorVariables.contains(v.name) ? ' class="error"' : ''}><label><c:out value="${empty v.title ? v.name : v.title}"/>${v.mandatory ? ' *' : ''}</label>
    <c:choose>
      <c:when test="${v.type == 5}"><input type="checkbox" name="${n}" value="1" ${v.boolean ? 'checked' : ''}></c:when>
      <c:when test="${v.type == 6}"><select name="${n}"><option value=""></option><c:forEach items="${v.setItems}" var="i">
        <option value="<c:out value="${i.id}"/>" ${i.id == v.value ? 'selected' : ''}><c:out value="${i.label}"/></option></c:forEach></select></c:when>
      <c:when test="${v.type == 7}"><input type="file" name="${n}">
        <c:if test="${not empty v.fileValue}"><a href="${ctx}/bp_hpm/files/${process.id}/${v.fileValue.guid}"><c:out value="${v.fileValue.name}"/></a></c:if></c:when>
      <c:when test="${v.type == 8}"><input name="${n}" list="users_${v.name}" value="${v.user.id}" placeholder="user id"
        oninput="fetch('${ctx}/bp/processes/bp_hpm/universal_001/usernames.json?term=' + encodeURIComponent(this.value)).then(r => r.json()).then(l => document.getElementById('users_${v.name}').innerHTML = l.map(u => '<option value=&quot;' + u.id + '&quot;>' + u.label.replace(/</g, '&amp;lt;') + '</option>').join(''))">
        <datalist id="users_${v.name}"></datalist> <c:out value="${v.user.fullName}"/></c:when>
      <c:otherwise><input type="${v.type == 9 ? 'password' : 'text'}" name="${n}" value="<c:out value="${v.type == 10 && not empty v.time ? v.time : v.value}"/>"
        <c:if test="${v.type == 3 || v.type == 4 || v.type == 10}">placeholder="<spring:message code="${v.type == 3 ? 'date-format' : v.type == 4 ? 'date-time-format' : 'time-format'}"/>"</c:if>></c:otherwise>
    </c:choose></p>
    <c:forEach items="${v.templatePresetsList}" var="tp"><c:forEach items="${tp.presetValues}" var="pv">
      <input type="hidden" disabled data-preset-of="${n}" data-preset-when="<c:out value="${tp.value}"/>" data-preset-name="HPMVAR_<c:out value="${pv.id}"/>" value="<c:out value="${pv.label}"/>"></c:forEach></c:forEach>
  </c:forEach>
  <c:forEach items="${checkOptions}" var="o"><p><label><input type="checkbox" name="HPMCHKOPT_${o.lValue}" ${o.bValue ? 'checked' : ''}> <c:out value="${o.sValue}"/></label></p></c:forEach>
  <p><label>Comment</label><textarea name="comment"><c:out value="${form.comment}"/></textarea></p>
  <p><label>Files</label><input type="file" name="files" multiple></p>
  <c:forEach items="${actions}" var="a"><button type="submit" name="action" value="<c:out value="${a.name}"/>"><c:out value="${a.name}"/></button> </c:forEach>
  <button type="submit" name="action" value="save">Save</button> <button type="submit" name="action" value="back">Back</button>
</form>
<p><a href="${ctx}/bp/processes/bp_hpm/universal_001/${process.id}?excel">Excel</a></p>
</body>
</html>
