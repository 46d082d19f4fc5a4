/*
 * Joins several branches: an AND activity may start only when each action leading into it is the
 * latest result of its source block. loadTemplateFromExcel records every incoming edge as an
 * INGOING_ACTIVITY attribute of the form block:action. canBePerformed checks those attributes
 * against the process's processed activities. onCreateActivityFromTemplate then closes the created
 * activity at once with the template's first action, or Next when there is none.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.bp.model.Activity;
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

@Component
public class HPMProcessorLogicAND extends HPMDefaultActivityProcessor {

    public static final String id = "AND";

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
        // for every AND template add an "INGOING_ACTIVITY" attribute "block:action" per incoming action
        for (HPMActivityTemplate at : new ArrayList<>(activityTemplates.values())) {
            if (id.equalsIgnoreCase(at.getActivityType())) {
                // Every template is scanned as a source, AND templates included; a source action
                // that points twice at the same target adds two attributes.
                for (HPMActivityTemplate at2 : activityTemplates.values()) {
                    for (HPMAction action : at2.getActions()) {
                        for (HPMActivityTemplate nextAT : action.getNextActivities()) {
                            if (nextAT.getName().equalsIgnoreCase(at.getName())) {
                                HPMActivityTemplateAttribute ata = new HPMActivityTemplateAttribute();
                                ata.setName("INGOING_ACTIVITY");
                                ata.setsValue(at2.getName() + ":" + action.getName());
                                ata.setActivityTemplate(at);
                                at.addAttribute(ata, false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean canBePerformed(HPMActivityTemplate activityTemplate, bps.module.bp.model.Process process) {

        List<HPMActivityTemplateAttribute> attributes = activityTemplate.getAttributes("INGOING_ACTIVITY");
        List<Activity> activities = process.getActivities();
        // The AND fires at most once per process: any existing activity in its block, whatever its
        // status, makes this return false.
        for (Activity a : activities) {
            if (a.getBlock().equalsIgnoreCase(activityTemplate.getName())) {
                return false;
            }
        }
        for (HPMActivityTemplateAttribute attribute : attributes) {
            try {
                String activityAction[] = attribute.getsValue().split(":");
                boolean found = false;
                // Walks from the end so only the newest processed activity of the source block
                // decides. Example: for Review:Approve, processed Review activities Approve then
                // Reject give false, because the later Reject is met first.
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity a = activities.get(i);
                    if (a.getStatus() == 1
                            && activityAction[0].equalsIgnoreCase(a.getBlock())) {
                        found = true;
                        if (!activityAction[1].equalsIgnoreCase(a.getAction())) {
                            return false;
                        } else {
                            break;
                        }
                    }
                }
                if (!found) {
                    return false;
                }
            } catch (Exception e) {

            }
        }


        // Also reached when the attribute list is empty, so an AND with no incoming edges can run
        // as soon as its block has no activity.
        return true;
    }

    @Override
    public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity, bps.module.bp.model.Process process) {
        activity.setStatus(1);
        activity.setProcessDate(new Date());
        // The activity closes immediately with status 1, and the first action in template order is
        // the one recorded.
        if (activityTemplate.getActions() != null && activityTemplate.getActions().size() > 0) {
            activity.setAction(activityTemplate.getActions().get(0).getName());
        } else {
            activity.setAction("Next");
        }
    }

    @Override
    public String getActivityDescription(Activity activity) {
        return "Logic AND";
    }
}
