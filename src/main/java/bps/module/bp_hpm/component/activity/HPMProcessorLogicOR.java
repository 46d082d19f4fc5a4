/*
 * Joins several incoming branches of an HPM process so that the first branch to arrive lets the
 * flow continue. loadTemplateFromExcel records, for each "OR" template, every "template:action"
 * pair whose action leads into it as an INGOING_ACTIVITY attribute. canBePerformed checks those
 * pairs against the process history. onCreateActivityFromTemplate completes the created activity
 * at once, so nothing waits for a user.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * Processor for or logic action. <br>
 * Tricky logic is implemented here.
 *
 */
@Component
public class HPMProcessorLogicOR extends HPMDefaultActivityProcessor {
	/** Activity type */
	public final static String id = "OR";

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
		// The outer loop walks a copy of the template values, while the inner loops scan the live
		// map for every action whose next activities include this template by name, ignoring case.
		for (HPMActivityTemplate at : new ArrayList<HPMActivityTemplate>(activityTemplates.values()))
			if (id.equalsIgnoreCase(at.getActivityType())) {

				for (HPMActivityTemplate at2 : activityTemplates.values())
					for (HPMAction action : at2.getActions())
						for (HPMActivityTemplate nextAT : action.getNextActivities())
							if (nextAT.getName().equalsIgnoreCase(at.getName())) {
								HPMActivityTemplateAttribute ata = new HPMActivityTemplateAttribute();
								ata.setName("INGOING_ACTIVITY");
								ata.setsValue(at2.getName() + ":" + action.getName());
								ata.setActivityTemplate(at);
								at.addAttribute(ata, false);
							}
			}
	}

	@Override
	public boolean canBePerformed(HPMActivityTemplate activityTemplate, Process process) {
		List<HPMActivityTemplateAttribute> attributes = activityTemplate.getAttributes("INGOING_ACTIVITY");
		List<Activity> activities = process.getActivities();
		// Any existing activity whose block matches this template's name means the OR has already
		// fired, so it fires at most once per process.
		for (Activity a : activities) {
			if (a.getBlock().equalsIgnoreCase(activityTemplate.getName()))            // If only one logic OR activity was already executed
				return false;
		}
		for (HPMActivityTemplateAttribute attribute : attributes)
			try {

				// Each value holds "block:action"; a value with no colon whose block matches makes
				// reading activityAction[1] throw, and the catch below then skips that attribute.
				String activityAction[] = attribute.getsValue().split(":");
				// Example: for pairs "Review:Approve" and "Check:Reject", if the latest completed
				// (status 1) Review activity chose "Reject", the first pair fails and the latest
				// completed Check activity is tested next.
				for (int i = activities.size() - 1; i >= 0; i--) {
					Activity a = activities.get(i);
					if (a.getStatus() == 1 &&
							activityAction[0].equalsIgnoreCase(a.getBlock())) {           // We iterating from the last activity to the first
						// And when we found last activity from the necessary block
						if (activityAction[1].equalsIgnoreCase(a.getAction()))
							return true;
						else
							break;                                                // We need only the last activity performed
					}
				}

			} catch (Exception e) {
			}

		// False when no pair matched, including when the template has no incoming pairs at all.
		return false;
	}

	@Override
	public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity,
			Process process) {
		// The activity is complete from creation, with the current time and the template's first
		// action, or "Next" when the template has no actions.
		activity.setStatus(1);
		activity.setProcessDate(new Date());

		if (activityTemplate.getActions() != null && activityTemplate.getActions().size() > 0)
			activity.setAction(activityTemplate.getActions().get(0).getName());
		else
			activity.setAction("Next");
	}

	@Override
	public String getActivityDescription(Activity activity) {
		return "Logic OR";
	}
}
