package bps.module.bp.service;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.KPI;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.model.Template;
import bps.module.bp.service.filter.ProcessFilter;

import java.util.List;
import java.util.Map;

public interface ProcessService {
  /**
   * Gives all process engines; getProcessEngine looks one up by its id.
   */
  List<ProcessEngine> getProcessEngines();

  ProcessEngine getProcessEngine(String processEngineId);

  /**
   * A true cancelActivities finishes the process and cancels its still-active activities.
   */
  void setProcessStatus(long processId, String status, boolean cancelActivities, User user)
      throws BPException;

  /**
   * Starts a new subprocess
   *
   * @param process
   * @param user
   * @param parameters
   * @param action
   */
  void startSubprocess(
      Process process, User user, Map<String, Object> parameters, String action)
      throws BPException;

  /**
   * Starts a new process
   *
   * @param process
   * @param user
   * @param parameters
   * @param action
   */
  void startProcess(
      Process process, User user, Map<String, Object> parameters, String action)
      throws BPException;

  /**
   * @return List of process ids which have at least one activity waiting
   */
  List<Long> getPendingProcessesIds();

  /**
   * Returns a map<PendingActivity, NotificationTemplate>
   *
   * @return Map of all activities in pending status
   */
  Map<Activity, NotificationTemplate> getPendingActivitiesMap();

  /**
   * Returns list of assigned users to an activity
   *
   * @param activityId
   * @return List of users
   */
  List<User> getUsersForActivity(long activityId);

  /**
   * Moves process to new state according of the action performed for an activity. Records user
   * action on activity
   *
   * @param activityId
   * @param action
   * @param parameters
   * @param user
   * @throws BPException
   */
  void performAction(
      long activityId,
      String action,
      Map<String, Object> parameters,
      User user) 
          throws BPException;

  /**
   * Returns the description of an activity
   *
   * @param activityId
   */
  String getActivityDescription(long activityId);

  /**
   * Returns the list of activities for a process assigned to a user
   *
   * @param processId
   * @param userId
   * @param takeOver
   * @throws BPException
   */
  List<Activity> getActivitiesForUser(long processId, long userId, Boolean takeOver)
      throws BPException;

  /**
   * @param activityId
   * @param actualUserId
   * @return true if given user can perform given activity
   */
  boolean userCanPerformActivity(long activityId, long actualUserId);

  /**
   * Returns every KPI; this method takes no filter.
   */
  List<KPI> getKPIs();

  /**
   * Returns all users who are notification recipients (by user template and/or groups) for the given process.
   * @param processId
   */
  List<User> getProcessNotificationRecipients(long processId);

  /**
   * Returns templates which are allowed for user
   *
   * @param userId
   */
  List<Template> getTemplatesAllowedForUser(long userId);

  /**
   * Fills the given table and returns nothing; setActionRequiredFlag marks the processes waiting for
   * the user, and the fields name the optional associations to fetch.
   */
  void list(ProcessFilter filter, Table<Process> table, Long userId, boolean setActionRequiredFlag, String... fields);

  /**
   * Returns the table that was passed in, not a copy.
   */
  Table listMyProcesses(ProcessFilter filter, long userId, Table table);

  /**
   * @param processes
   * @param userId
   * @return List of process ids (subset from the given list) which user can either act on or has toViewer or toParticipant starting activity.
   */
  List<Long> listMyPendingProcesses(List<Process> processes, Long userId);
}
