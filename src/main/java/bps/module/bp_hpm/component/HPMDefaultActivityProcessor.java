/*
 * Base for activity processors in this module that supplies neutral defaults for every interface
 * method except getActivityType, which each concrete subclass must provide. By default an activity
 * is interactive, is not a starting step, is not virtual, does nothing on creation or Excel
 * loading, and always succeeds on action. Subclasses override only the hooks they need.
 */
package bps.module.bp_hpm.component;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp_hpm.HPModule;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public abstract class HPMDefaultActivityProcessor implements HPMActivityProcessor {

  @Override
  public boolean isInteractive() {
    return true;
  }

  @Override
  public boolean isStarting() {
    return false;
  }

  @Override
  public int onAction(Process process, Activity activity, HPMActivityTemplate activityTemplate,
      Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
    // Returning 0 reports success under the interface contract, and no state is changed.
    return 0;
  }

  @Override
  public boolean isVirtual() {
    return false;
  }

  @Override
  public HPMActivityTemplate getVirtualActivityTemplate(Activity activity) {
    // Null is enough here because isVirtual() is false by default. A subclass that returns true
    // from isVirtual() should also override this method.
    return null;
  }

  @Override
  public String getModule() {
    // Ties every subclass to the bp_hpm module id unless it overrides this method.
    return HPModule.id;
  }

  @Override
  public void loadTemplateFromExcel(HSSFWorkbook wb,
                                    Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
    
  }

  @Override
  public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity, Process process) throws BPException {
    // Hook for post-processing of activities after they are created

  }

  @Override
  public String getActivityDescription(Activity activity) {
    // The fallback description is just the activity id as text, so id 42 gives "42".
    return activity.getId() + "";
  }

  /**
   * By default all activities can be performed at any time
   * @param activityTemplate
   * @param process
   */
  @Override
  public boolean canBePerformed(HPMActivityTemplate activityTemplate, Process process) {
    return true;
  }
}
