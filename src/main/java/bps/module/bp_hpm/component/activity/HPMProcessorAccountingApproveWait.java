/*
 * Decides, without user input, when every approval of one block is settled and which way the
 * process goes next. canBePerformed scans the process activities whose block equals the template
 * name. An open one (status 0) keeps it waiting, and a processed one with a false APPROVE_RESULT
 * marks a rejection. It then rewrites the passed template's actions in place into a single Done
 * action, whose next activities are copied from the Approve or Reject action of the block's
 * starting template, fetched through the repository. onCreateActivityFromTemplate records that
 * same Done action on the created activity and closes it at once.
 */
package bps.module.bp_hpm.component.activity;

import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Глобальная активити, которая ждет выполнения всех подзадач всех бухгалтеров.
 */
@Component
public class HPMProcessorAccountingApproveWait extends HPMDefaultActivityProcessor {

    public static final String id = "accounting_approve_wait";

    @Autowired
    EntityManager entityManager;

    @Autowired
    HPMActivityTemplateRepository activityTemplateRepository;

    @Override
    public String getActivityType() {
        return id;
    }


    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public boolean canBePerformed(HPMActivityTemplate activityTemplate, bps.module.bp.model.Process process) {
        // With no activities in the block, startingActivity stays null and nothing is rejected, so
        // the method falls through to return false.
        boolean allFinished = true;
        boolean atLeastOneRejected = false;
        Activity startingActivity = null;
        for (Activity a : process.getActivities()) {
            if (a.getBlock().equals(activityTemplate.getName())){
                // If several activities of the approve type share the block, the last in list
                // order is kept; only its block is used later, and that equals the template name
                // in every case.
                if (a.getType().equals(HPMProcessorAccountingApprove.id)){
                    startingActivity = a;
                }
            }
            if (a.getBlock().equals(activityTemplate.getName()) && a.getStatus() == 0) {
                allFinished = false;
            }

            // Only processed activities count toward rejection, and a missing attribute or null
            // boolean is neither approval nor rejection. Example: block activities 1/true, 1/false
            // and 0 give allFinished false and atLeastOneRejected true, so the Reject branch runs
            // although one is still open.
            if (a.getBlock().equals(activityTemplate.getName()) && a.getStatus() == 1){
                ActivityAttribute activityAttribute = a.getActivityAttribute("APPROVE_RESULT");
                if (activityAttribute != null && activityAttribute.getbValue()!=null && !activityAttribute.getbValue()){
                    atLeastOneRejected = true;
                }
            }
        }
        // The Approve branch is taken only when everything is closed and nobody rejected.
        if (allFinished && !atLeastOneRejected && startingActivity!=null){
            //установить следующие активити …
            List<HPMAction> actions = new ArrayList<HPMAction>();
            // One action named Done, the wait activity's action, carries the next activities copied
            // from the starting template's Approve action.
            HPMAction action = new HPMAction();
            action.setName("Done");
            actions.add(action);
            List<HPMActivityTemplate> nextActivities = new ArrayList<>();
            // Looks up the starting template by the process template id and the block name; only
            // the first action named Approve contributes targets, and with none Done gets an empty
            // list.
            HPMActivityTemplate startingActivityTemplate = activityTemplateRepository.findActivityTemplate(process.getTemplate().getId(), startingActivity.getBlock());
            for (HPMAction a: startingActivityTemplate.getActions()){
                if ("Approve".equals(a.getName())){
                    nextActivities.addAll(a.getNextActivities());
                    break;
                }
            }
            action.setNextActivities(nextActivities);
            activityTemplate.setActions(actions);
            return true;
        }
        // startingActivity must have been found, otherwise the repository lookup below gets a
        // null dereference.
        if (atLeastOneRejected) {
            //cancel all new activities
            for (Activity a : process.getActivities()) {
                if (a.getBlock().equals(activityTemplate.getName()) && a.getStatus() == 0) {
                    a.setStatus(2);
                }
            }
            List<HPMAction> actions = new ArrayList<HPMAction>();
            HPMAction action = new HPMAction();
            action.setName("Done");
            actions.add(action);
            List<HPMActivityTemplate> nextActivities = new ArrayList<>();
            HPMActivityTemplate startingActivityTemplate = activityTemplateRepository.findActivityTemplate(process.getTemplate().getId(), startingActivity.getBlock());
            for (HPMAction a : startingActivityTemplate.getActions()) {
                if ("Reject".equals(a.getName())) {
                    nextActivities.addAll(a.getNextActivities());
                    break;
                }
            }
            action.setNextActivities(nextActivities);
            activityTemplate.setActions(actions);
            return true;
        }
        // Reached while some activity of the block is open with no rejection yet, or when no
        // starting activity was found; the wait goes on.
        return false;
    }
    @Override
    public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity, bps.module.bp.model.Process process) {
        // The wait activity closes immediately, using the action name Done that canBePerformed
        // gave the template's only action.
        activity.setStatus(1);
        activity.setProcessDate(new Date());
        activity.setAction("Done");
    }

    @Override
    public String getActivityDescription(Activity activity) {
        return "Wait for all accountants";
    }
}
