/*
 * Activity processor for the accounting_approve type, which fans one approval step out to every
 * user holding a given position. At load it reads a position code per activity from the Parameters
 * sheet into a POSITION_CODE template attribute. At creation it resolves that code to a position,
 * closes its own activity at once and adds one sub-activity per user of that position. Each
 * sub-activity has the view type and a permission for that one user.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Permission;
import bps.module.bp.model.Process;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;
import bps.module.org.model.Position;
import bps.module.org.repository.PositionsRepository;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorAccountingApprove extends HPMDefaultActivityProcessor {

    /**
     * Compared with each template's activity type at load time.
     */
    public final static String id = "accounting_approve";

    @Autowired
    private PositionsService positionsService;
    @Autowired
    private PositionsRepository positionsRepository;

    @Autowired
    private EntityManager entityManager;

    @Override
    public String getActivityType() {
        return id;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * Does nothing unless the template map holds at least one template of this type. Rows are read
     * from row 1 on: column 0 names the activity and is used untrimmed, and column 1 holds the
     * position code.
     */
    @Override
    public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {

        boolean foundThisATP = false;
        for (HPMActivityTemplate activityTemplate : activityTemplates.values()) {
            if (id.equals(activityTemplate.getActivityType())) {
                foundThisATP = true;
            }
        }

        if (!foundThisATP) {
            return;
        }

        HSSFSheet paramSheet = wb.getSheet("Parameters");
        if (paramSheet != null) {
            for (int i = 1; i <= paramSheet.getLastRowNum(); i++) {
                HSSFRow row = paramSheet.getRow(i);
                if (row == null) {
                    continue;
                }

                String activityName = XLSUtils.getStringValue(row, 0);

                HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
                if (activityTemplate == null) {
                    continue;
                }
                if (!id.equals(activityTemplate.getActivityType())) {
                    continue;
                }

                String positionCode = XLSUtils.getStringValue(row, 1);
                // A null code fails the whole load.
                if (positionCode == null) {
                    throw new BPException("HPM_ACCOUNTING_APPROVE_POSITION_CODE_NOT_SPECIFIED");
                }
                HPMActivityTemplateAttribute attribute = new HPMActivityTemplateAttribute();
                attribute.setName("POSITION_CODE");
                attribute.setsValue(positionCode);
                attribute.setActivityTemplate(activityTemplate);
                activityTemplate.addAttribute(attribute, false);
            }
        }
    }

    /**
     * The activity itself is completed on creation with status 1, a process date of now and action
     * Done, and the work moves to the sub-activities. A template without a POSITION_CODE attribute
     * throws. A code with no matching position only leaves a comment on the activity and creates
     * no sub-activities.
     */
    @Override
    public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity, Process process) throws BPException {
        activity.setProcessDate(new Date());
        activity.setStatus(1);
        activity.setAction("Done");

        HPMActivityTemplateAttribute attribute = activityTemplate.getAttribute("POSITION_CODE");
        if (attribute != null && attribute.getsValue() != null) {
            Position pos = positionsRepository.findByCodeAndType(attribute.getsValue(), 10);
            if (pos == null) {
                activity.setComment("Position " + attribute.getsValue() + " not found");
            } else {

                // One sub-activity is created per user returned; with no users, none are created.
                List<User> users = positionsService.getUsersWithPosition(pos.getId());

                for (User user : users) {
                    Activity subActivity = new Activity();
                    // Each sub-activity takes the template name as its block and the view
                    // processor's type. It carries a single permission, with allow set to 1, for
                    // that user only.
                    subActivity.setBlock(activityTemplate.getName());
                    subActivity.setType(HPMProcessorAccountingApproveView.id);
                    subActivity.setCreateDate(new Date());
                    subActivity.setProcess(process);
                    List<Permission> permissions = new ArrayList<>();
                    Permission p = new Permission();
                    p.setUser(user);
                    p.setActivity(subActivity);
                    p.setAllow(1);

                    permissions.add(p);

                    subActivity.setPermissions(permissions);

                    // Added to the process, whose cascade stores the activity and its permission,
                    // so the process does not finish while the accountants' activities are open.
                    process.getActivities().add(subActivity);
                }

            }
        } else {
            throw new BPException("HPM_ACCOUNTING_APPROVE_POSITION_NOT_FOUND");
        }
    }


    /**
     * Fixed text, independent of the activity and its template.
     */
    @Override
    public String getActivityDescription(Activity activity) {
        return "Multiapprove action";
    }
}
