/*
 * Defines the logic that drives a process. Callbacks run on start with an action name, on each
 * activity action (returning an int) and on finish; each receives the EntityManager and may throw
 * BPException. Implementations also describe activities and list the process statuses.
 */
package bps.module.bp.model;

import bps.core.util.BPException;
import bps.module.admin.model.User;

import java.util.Map;

import javax.persistence.EntityManager;

public interface ProcessEngine {

    String getId();

    int onAction(Process process, Activity activity, Map<String, Object> params, User currentUser, EntityManager em)
            throws BPException;

    void onStart(Process process, String action, Map<String, Object> params, User currentUser, EntityManager em)
            throws BPException;

    void onFinish(Process process, EntityManager em)
            throws BPException;

    String getActivityDescription(Activity activity);

    String[] getProcessStatuses();
}
