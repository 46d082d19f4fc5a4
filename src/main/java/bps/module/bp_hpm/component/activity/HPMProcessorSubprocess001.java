/*
 * Starts a child process from another process template as an automatic step. loadTemplateFromExcel
 * reads the shared "Parameters" sheet and, for activities of type subprocess_001, stores the code
 * of an existing, non-deleted template and an optional title as attributes. When the activity is
 * created, onCreateActivityFromTemplate completes it and builds the subprocess with an initiator
 * and copies of the parent's variables and attributes. It then starts the subprocess through
 * ProcessService. The outcome goes into a RESULT attribute plus PARAM attributes, which
 * getActivityDescription turns into a localized label.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp.model.Permission;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessAttribute;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processor for starting subprocess.
 *
 */
@Component
public class HPMProcessorSubprocess001 extends HPMDefaultActivityProcessor {
	/** Activity type */
	public static final String id = "subprocess_001";
	@Autowired
	private ProcessService processService;
	@Autowired
	private PositionsService positionsService;
	@Autowired
	private CommonRepository commonRepository;

	/**
	 * Holds the subprocess template code; the title attribute below is optional.
	 */
	public static final String attribute_subprocess_template_description = "SUBPROCESS_TEMPLATE_DESCRIPTION";
	public static final String attribute_subprocess_template_title = "SUBPROCESS_TEMPLATE_TITLE";

	@Override
	public String getActivityType() {
		return id;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
		// Check, whether there is at least one activity template of this type - if not, quit
		boolean foundSubprocessATP = false;
		for (HPMActivityTemplate activityTemplate : activityTemplates.values())
			if (id.equals(activityTemplate.getActivityType()))
				foundSubprocessATP = true;
		// Returns early when no template has this type, so a workbook without subprocess steps
		// causes no sheet scan and no template lookups.
		if (!foundSubprocessATP) return;

		HSSFSheet paramSheet = wb.getSheet("Parameters");
		if (paramSheet != null)
			for (int i = 1; i <= paramSheet.getLastRowNum(); i++) {
				HSSFRow row = paramSheet.getRow(i);
				if (row == null)
					continue;

				String activityName = XLSUtils.getStringValue(row, 0);

				HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
				// Rows naming unknown activities or activities of other types, such as
				// universal_001 rows in the same sheet, are skipped silently.
				if (activityTemplate != null && id.equals(activityTemplate.getActivityType())) {
					String processTemplateName = XLSUtils.getStringValue(row, 1);
					if (processTemplateName == null)
						throw new BPException("HPM_SUBPROCESS_001_TEMPLATE_ID_PARAM_NOT_SPECIFIED");

					// The code is checked at load time, so a template that does not exist or is
					// marked deleted stops the load with the code in the error.
					Template subprocessTemplate = commonRepository.find(
							Template.class,
							new Filter().where(Condition.equal("deleted", false),
									Condition.equal("code", processTemplateName))
							);

					if (subprocessTemplate == null)
						throw new BPException("HPM_SUBPROCESS_001_TEMPLATE_ID_NOT_FOUND",
								new BPException.WEP("processId", processTemplateName));

					String processTitle = XLSUtils.getStringValue(row, 2);

					HPMActivityTemplateAttribute attribute = new HPMActivityTemplateAttribute();
					attribute.setName(attribute_subprocess_template_title);
					attribute.setActivityTemplate(activityTemplate);
					attribute.setsValue(processTitle);
					activityTemplate.addAttribute(attribute, false);

					attribute = new HPMActivityTemplateAttribute();
					attribute.setName(attribute_subprocess_template_description);
					attribute.setActivityTemplate(activityTemplate);
					attribute.setsValue(processTemplateName);
					activityTemplate.addAttribute(attribute, false);
				}
			}
	}

	@Override
	public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity,
			Process process) {
		activity.setStatus(1);
		activity.setProcessDate(new Date());
		activity.setUser(process.getInitiator());

		if (activityTemplate.getActions() != null && activityTemplate.getActions().size() > 0)
			activity.setAction(activityTemplate.getActions().get(0).getName());
		else
			activity.setAction("Next");

		// RESULT starts as true and is set to false on each failure path; its string value is the
		// template code on success or a "bp.exception." message key on failure.
		ActivityAttribute activityAttribute = new ActivityAttribute();
		activityAttribute.setName("RESULT");
		activityAttribute.setActivity(activity);
		activityAttribute.setbValue(true);
		activity.addActivityAttribute(activityAttribute);

		List<String> params = new ArrayList<String>();

		HPMActivityTemplateAttribute attribute = activityTemplate.getAttribute(attribute_subprocess_template_description);
		if (attribute != null && !StringUtils.isEmpty(attribute.getsValue())) {
			String processTemplateName = attribute.getsValue();
			// The template is looked up again by code at run time, and a template deleted since
			// the load leads to the not-found branch below.
			Template subprocessTemplate = commonRepository.find(
					Template.class,
					new Filter().where(Condition.equal("deleted", false),
							Condition.equal("code", processTemplateName))
					);

			if (subprocessTemplate != null) {
				activityAttribute.setsValue(subprocessTemplate.getCode());

				// The title falls back to the template code when no title attribute is set; for
				// example, title "Approval" under a parent titled "Order 7" becomes Approval
				// (<bp_hpm.of_subprocess text> "Order 7").
				String subprocessTitle = attribute.getsValue();
				HPMActivityTemplateAttribute titleAttribute = activityTemplate.getAttribute(attribute_subprocess_template_title);
				if (titleAttribute != null && !StringUtils.isEmpty(titleAttribute.getsValue()))
					subprocessTitle = titleAttribute.getsValue();

				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("title", subprocessTitle + " (" + MessageUtils.getMessage("bp_hpm.of_subprocess") + " \"" + process.getTitle() + "\")");

				Process subprocess = new Process();
				subprocess.setProcessEngineId(HPMProcessEngine.id);
				subprocess.setTemplate(subprocessTemplate);

				// Initiator is one of the activity position
				for (Permission p : activity.getPermissions())
					if (p.getUser() != null) {
						subprocess.setInitiator(p.getUser());
						break;
					} else if (p.getPosition() != null) {
						List<User> allowedUsers = positionsService.getUsersWithPosition(p.getPosition().getId());
						if (allowedUsers.size() > 0) {
							subprocess.setInitiator(allowedUsers.get(0));
							break;
						}
					}

				// Or main process - if it is not found
				if (subprocess.getInitiator() == null)
					subprocess.setInitiator(process.getInitiator());

				// Copying process variables
				List<ProcessVariable> variables = process.getVariables();
				if (variables != null) {
					List<ProcessVariable> copyVariables = new ArrayList<ProcessVariable>();
					// Each variable becomes a new object owned by the subprocess, with its fields
					// taken over one by one.
					for (ProcessVariable pv : variables) {
						ProcessVariable newpv = new ProcessVariable();
						newpv.setName(pv.getName());
						newpv.setType(pv.getType());
						newpv.setTitle(pv.getTitle());
						newpv.setMandatory(pv.isMandatory());
						newpv.setRestrictions(pv.getRestrictions());
						newpv.setProcess(subprocess);
						newpv.setValue(pv.getValue());
						newpv.setFileValue(pv.getFileValue());
						newpv.setUser(pv.getUser());
						newpv.setExportEvent(pv.getExportEvent());
						newpv.setExportEventAddCustomVariables(pv.getExportEventAddCustomVariables());
						newpv.setPositionsVisibleFor(pv.getPositionsVisibleFor());
						copyVariables.add(newpv);
					}
					subprocess.setVariables(copyVariables);
				}

				// Copying process attributes
				List<ProcessAttribute> attributes = process.getAttributes();
				if (attributes != null) {
					List<ProcessAttribute> copyAttributes = new ArrayList<ProcessAttribute>();
					for (ProcessAttribute pa : attributes) {
						// The copies keep the parent process as owner until startProcess makes
						// the subprocess their owner.
						ProcessAttribute newpa = new ProcessAttribute();
						newpa.setName(pa.getName());
						newpa.setPos(pa.getPos());
						newpa.setsValue(pa.getsValue());
						newpa.setlValue(pa.getlValue());
						newpa.setdValue(pa.getdValue());
						newpa.setbValue(pa.getbValue());
						newpa.setPosition(pa.getPosition());
						newpa.setUser(pa.getUser());
						newpa.setText(pa.getText());
						newpa.setProcess(pa.getProcess());
						newpa.setFile(pa.getFile());
						copyAttributes.add(newpa);
					}
					subprocess.setAttributes(copyAttributes);
				}

				try {
					// Only BPException is caught here; any other exception from startSubprocess
					// leaves this method.
					processService.startSubprocess(subprocess, subprocess.getInitiator(), parameters, "Done");
				} catch (BPException e) {
					activityAttribute.setbValue(false);

					// Null parameter values are kept as empty strings so the remaining values stay
					// in line with the message placeholders.
					if (e.getParams() != null)
						for (Object o : e.getParams())
							if (o instanceof BPException.WEP)
								if (((BPException.WEP)o).getValue() != null)
									params.add(((BPException.WEP)o).getValue().toString());
								else
									params.add("");

					activityAttribute.setsValue("bp.exception." + e.getCode());
				}
			} else {
				activityAttribute.setbValue(false);
				activityAttribute.setsValue("bp.exception.HPM_SUBPROCESS_001_TEMPLATE_ID_NOT_FOUND");
			}
		} else {
			activityAttribute.setbValue(false);
			activityAttribute.setsValue("bp.exception.HPM_SUBPROCESS_001_TEMPLATE_ID_PARAM_NOT_SPECIFIED");
		}

		// PARAM attributes are added in the exception's parameter order, and
		// getActivityDescription relies on that order to fill the message.
		if (params.size() > 0)
			for (String p : params) {
				ActivityAttribute activityAttributeParam = new ActivityAttribute();
				activityAttributeParam.setName("PARAM");
				activityAttributeParam.setActivity(activity);
				activityAttributeParam.setsValue(p);
				activity.addActivityAttribute(activityAttributeParam);
			}
	}

	@Override
	public String getActivityDescription(Activity activity) {
		ActivityAttribute activityAttribute = activity.getActivityAttribute("RESULT");
		String description = "";
		String result = "";
		if (activityAttribute != null) {
			// A null boolean counts as failure.
			if (activityAttribute.getbValue() != null && activityAttribute.getbValue()) {
				result = MessageUtils.getMessage("bp_hpm.subprocess_001.success");
			} else {
				result = MessageUtils.getMessage("bp_hpm.subprocess_001.error");
				List<String> params = new ArrayList<String>();
				for (ActivityAttribute aa : activity.getActivityAttributes("PARAM"))
					params.add(aa.getsValue());

				// The stored key, e.g. bp.exception.HPM_SUBPROCESS_001_TEMPLATE_ID_NOT_FOUND, is
				// resolved with the PARAM values as arguments.
				description = MessageUtils.getMessage(activityAttribute.getsValue(), params.toArray());
			}
		}

		// On success the label gets the template code and the success text followed by a space,
		// since description stays empty.
		return MessageUtils.getMessage("bp_hpm.subprocess_001.label", new Object[]{activityAttribute.getsValue(), result + " " + description});
	}
}
