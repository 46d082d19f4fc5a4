/*
 * Defines a virtual, interactive step in which a user approves or rejects inside a block, and
 * records the outcome. getVirtualActivityTemplate builds the template in memory with two actions,
 * Approve and Reject. Each action leads to an accounting_approve_wait activity in the same block,
 * so either choice hands control to HPMProcessorAccountingApproveWait. onAction marks the activity
 * processed and attaches a boolean APPROVE_RESULT attribute, which the wait processor reads to
 * choose between its Approve and Reject branches.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorAccountingApproveView extends HPMDefaultActivityProcessor {

    /**
     * Activity type key returned by getActivityType; the wait processor uses its own id the same
     * way when this template names its follow-up activity.
     */
    public static final String id = "accounting_approve_view";

    @Autowired
    EntityManager entityManager;

    @Override
    public String getActivityType() {
        return id;
    }


    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    /**
     * The template name is the activity's block, and the follow-up wait template gets the same
     * name, so the wait processor can group every approval of one block by that name.
     */
    @Override
    public HPMActivityTemplate getVirtualActivityTemplate(Activity activity) {
        HPMActivityTemplate activityTemplate = new HPMActivityTemplate();
        activityTemplate.setName(activity.getBlock());
        List<HPMAction> actions = new ArrayList<HPMAction>();
        activityTemplate.setActions(actions);

        HPMAction actionApprove = new HPMAction();
        actionApprove.setName("Approve");
        actionApprove.setView("primary");
        // Each action gets its own next-activity list and template object, and the Reject branch
        // below builds a fresh pair, so changing one action's targets leaves the other's
        // untouched.
        List<HPMActivityTemplate> nextActivities = new ArrayList<HPMActivityTemplate>();
        HPMActivityTemplate nextActivity = new HPMActivityTemplate();
        nextActivity.setName(activity.getBlock());
        nextActivity.setActivityType(HPMProcessorAccountingApproveWait.id);
        nextActivities.add(nextActivity);
        actionApprove.setNextActivities(nextActivities);
        actions.add(actionApprove);

        HPMAction actionReject = new HPMAction();
        actionReject.setName("Reject");
        actionReject.setView("danger");
        nextActivities = new ArrayList<HPMActivityTemplate>();
        nextActivity = new HPMActivityTemplate();
        nextActivity.setName(activity.getBlock());
        nextActivity.setActivityType(HPMProcessorAccountingApproveWait.id);
        nextActivities.add(nextActivity);
        actionReject.setNextActivities(nextActivities);
        actions.add(actionReject);


        return activityTemplate;
    }

    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
        // These fields are set before the action is examined, so they are already changed on the
        // activity when a rejection without a comment throws below.
        activity.setProcessDate(new Date());
        activity.setStatus(1);
        String comment = (String) parameters.get("comment");
        activity.setComment(comment);

        // a rejection requires a comment
        if ("Reject".equals(activity.getAction())) {

            // The false result is added before the comment check, so the attribute is already on
            // the in-memory activity if the exception below is thrown.
            ActivityAttribute aa = new ActivityAttribute();
            aa.setName("APPROVE_RESULT");
            aa.setbValue(false);
            activity.addActivityAttribute(aa);

            if (StringUtils.isEmpty(comment)) {
                throw new BPException("HPM_ACCOUNTING_APPROVE_COMMENT_REQUIRED");
            }
        }
        // An action other than Approve or Reject adds no APPROVE_RESULT attribute, and the wait
        // processor then counts the activity as finished without a rejection.
        if ("Approve".equals(activity.getAction())) {
            ActivityAttribute aa = new ActivityAttribute();
            aa.setName("APPROVE_RESULT");
            aa.setbValue(true);
            activity.addActivityAttribute(aa);

        }

        return 0;
    }


    @Override
    public String getActivityDescription(Activity activity) {
        return "Accountant approve action";
    }
}
