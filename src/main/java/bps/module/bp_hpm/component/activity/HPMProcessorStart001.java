/*
 * Starting activity of an HPM process: isStarting marks it as the entry step. Creation, action
 * handling and Excel loading are passed to CommonProcessor together with this type's id. Before
 * the action is handed on, the process is given an attribute list if it has none and takes its
 * title and description from the action parameters.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessAttribute;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processor for start 001 action.
 *
 */
@Component
public class HPMProcessorStart001 extends HPMDefaultActivityProcessor {
	/** Activity template id */
	public final static String id = "start_001";

	@Autowired
	CommonProcessor commonProcessor;

	@Override
	public boolean isStarting() {
		return true;
	}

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

		List<ProcessAttribute> processAttributes = process.getAttributes();
		// A missing attribute list is replaced with an empty one stored on the process before the
		// common handler runs.
		if (processAttributes == null) {
			processAttributes = new ArrayList<ProcessAttribute>();
			process.setAttributes(processAttributes);
		}

		// The values must be strings or absent: an absent key sets the title or description to
		// null, and any other type fails the cast with ClassCastException.
		process.setTitle((String) parameters.get("title"));
		process.setDescription((String) parameters.get("description"));
		return commonProcessor.onAction(process, activity, activityTemplate, parameters, user, em);
	}

	@Override
	public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
		commonProcessor.loadTemplateFromExcel(wb, activityTemplates, id);
	}

	@Override
	public String getActivityDescription(Activity activity) {
		return "Starting activity";
	}

}
