/*
 * Registers the instructions_001 activity type and hands every hook to CommonProcessor. Activity
 * creation, actions, Excel loading and descriptions all run in the shared processor.
 * loadTemplateFromExcel also passes this type's id along with the workbook and the template map.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorInstructions001 extends HPMDefaultActivityProcessor {

    /**
     * Serves both as the activity type and as the id handed to the shared Excel loader.
     */
    public static final String id = "instructions_001";

    @Autowired
    CommonProcessor commonProcessor;

    @Override
    public String getActivityType() {
        return id;
    }


    @Override
    public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity, bps.module.bp.model.Process process) {
        commonProcessor.onCreateActivityFromTemplate(activityTemplate, activity, process);
    }

    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
        return commonProcessor.onAction(process, activity, activityTemplate, parameters, user, entityManager);
    }

    @Override
    public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
        commonProcessor.loadTemplateFromExcel(wb, activityTemplates, id);
    }

    @Override
    public String getActivityDescription(Activity activity) {
        return commonProcessor.getActivityDescription(activity);
    }
}
