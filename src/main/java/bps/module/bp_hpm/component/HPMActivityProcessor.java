package bps.module.bp_hpm.component;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Handles one activity type; getActivityType gives the type key.
 */
public interface HPMActivityProcessor {

  String getActivityType();

  /**
   * @return true if activity has forms associated
   */
  boolean isInteractive();

  /**
   * @return true if activity is associated to the initial step
   */
  boolean isStarting();

  /**
   * @return true if activity does not rely on activity templates
   */
  boolean isVirtual();

  /**
   * Id of the module that owns the processor.
   */
  String getModule();

  /**
   * For activities isVirtual() = true
   * @return template with all attributes but type and template_code
   */
  HPMActivityTemplate getVirtualActivityTemplate(Activity activity);

  /**
   * Method invoked to process user's action over an active HPMActivity.
   *
   * @param process
   * @param activity
   * @param activityTemplate
   * @param parameters
   * @param user that performs the action on the activity
   * @param entityManager used for queries
   *
   * @return 0 if all goes right
   *
   * @throws BPException
   */
  int onAction(Process process, Activity activity, HPMActivityTemplate activityTemplate,
      Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException;

  /**
   * Reads this processor's part of a workbook into the given map of activity templates.
   */
  void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates)
      throws BPException;

  /**
   * Runs after an activity has been created from a template.
   */
  void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity,
      Process process) throws BPException;

  String getActivityDescription(Activity activity);

  /**
   * Tells whether the template's activity may be performed now for the given process.
   */
  boolean canBePerformed(HPMActivityTemplate activityTemplate, Process process);

}
