/*
 * General-purpose activity whose creation, action handling and description are all passed to
 * CommonProcessor under the id universal_001. Its Excel loading first runs the common loader and
 * then reads the shared "Parameters" sheet. There, each row for an activity of this type with
 * parameter type DISPLAY_FILE_VAR adds an attribute of that name holding the value from column 2.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processor universal 001 action.
 *
 */
@Component
public class HPMProcessorUniversal001 extends HPMDefaultActivityProcessor {
	/** Activity template id */
	public final static String id = "universal_001";

	@Autowired
	CommonProcessor commonProcessor;

	@Override
	public String getActivityType() {
		return id;
	}

	@Override
	public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity,
			Process process) {
		commonProcessor.onCreateActivityFromTemplate(activityTemplate, activity, process);
	}

	@Override
	public int onAction(Process process, Activity activity, HPMActivityTemplate activityTemplate,
			Map<String, Object> parameters, User user, EntityManager em) throws BPException {
		return commonProcessor.onAction(process, activity, activityTemplate, parameters, user, em);
	}

	@Override
	public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
		commonProcessor.loadTemplateFromExcel(wb, activityTemplates, id);

		HSSFSheet paramSheet = wb.getSheet("Parameters");
		if (paramSheet != null)
			for (int i = 1; i <= paramSheet.getLastRowNum(); i++) {
				HSSFRow row = paramSheet.getRow(i);
				if (row == null)
					continue;

				String activityName = XLSUtils.getStringValue(row, 0);

				HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
				if (activityTemplate != null && id.equals(activityTemplate.getActivityType())) {
					String paramType = XLSUtils.getStringValue(row, 1);
					// A row for this type without a parameter type stops the whole load, while
					// types other than DISPLAY_FILE_VAR are ignored.
					if (paramType == null) throw new BPException("HPM_PARAM_TYPE_IS_NOT_DEFINED");

					if ("DISPLAY_FILE_VAR".equals(paramType)) {

						HPMActivityTemplateAttribute attribute;
						attribute = new HPMActivityTemplateAttribute();
						attribute.setName("DISPLAY_FILE_VAR");
						attribute.setsValue(XLSUtils.getStringValue(row, 2));
						attribute.setActivityTemplate(activityTemplate);
						activityTemplate.addAttribute(attribute, false);
					}
				}
			}
	}

	@Override
	public String getActivityDescription(Activity activity) {
		return commonProcessor.getActivityDescription(activity);
	}
}
