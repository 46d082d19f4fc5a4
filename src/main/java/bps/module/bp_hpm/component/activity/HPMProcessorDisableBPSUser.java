/*
 * Disables a user named by a process variable, as a non-interactive step. onAction takes the first
 * variable declared on the template and reads its long value as a user id. If that value is
 * present, it calls disableUser on a UsersRepository fetched from the application context. It then
 * marks the activity processed and returns whatever the default processor's onAction returns.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.application.ApplicationContextProvider;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMVariable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Component;

@Component
public class HPMProcessorDisableBPSUser extends HPMDefaultActivityProcessor {


    @Override
    public String getActivityType() {
        return "disable_bps_user";
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
        // Only the first template variable is consulted; with no variables, a missing variable or
        // no long value, nothing is disabled, yet the activity is still closed below.
        List<HPMVariable> variables = activityTemplate.getVariables();
        if (variables != null && variables.size() > 0) {
            ProcessVariable pv = process.getVariable(variables.get(0).getName());
            if (pv != null && pv.getLong() != null) {
                UsersRepository usersRepository = ApplicationContextProvider.getBean(UsersRepository.class);
                usersRepository.disableUser(pv.getLong());
            }

        }
        activity.setStatus(1);
        activity.setProcessDate(new Date());

        return super.onAction(process, activity, activityTemplate, parameters, user, entityManager);
    }
}
