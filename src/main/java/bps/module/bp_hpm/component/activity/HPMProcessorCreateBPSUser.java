/*
 * Creates a system user from form parameters and keeps the entered values as process variables.
 * onAction copies the name, login, password, acronym, email and phone parameters into a new User.
 * It then writes a ProcessVariable for each of eight keys, creating any missing one with a
 * localized title, and for the primary position stores its id and adds a defaultPosition entry to
 * parameters. The user is handed to AdminService.saveUser only when the action is non-empty and
 * not save; a plain save keeps just the variables. loadTemplateFromExcel adds description
 * attributes to templates of this type from an instructions sheet.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.admin.service.AdminService;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;
import bps.module.org.model.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorCreateBPSUser extends HPMDefaultActivityProcessor {

    Logger logger = LoggerFactory.getLogger(this.getClass());
    public static final String id = "create_bps_user";
    @Autowired
    private AdminService adminService;
    @Autowired
    private CommonProcessor commonProcessor;

    @Override
    public String getActivityType() {
        return id;
    }

    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
        User u = new User();
        // Keys mirrored into process variables; the loop below walks them in this order, so
        // HPM_USER_PRIMARY_POSITION is handled last.
        String userVariables[] = new String[]{"HPM_USER_FIRST_NAME",
                "HPM_USER_LAST_NAME",
                "HPM_USER_LOGIN",
                "HPM_USER_PASSWORD",
                "HPM_USER_ACRONYM",
                "HPM_USER_PHONE",
                "HPM_USER_EMAIL",
                "HPM_USER_PRIMARY_POSITION"
        };
        // Titles are used only when a variable is first created; a variable that already exists
        // keeps its title.
        Map<String, String> userVariableTitles = new HashMap<>();
        String varName = "HPM_USER_FIRST_NAME";
        String value = (String) parameters.get(varName);
        u.setFirstName(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.first_name"));

        varName = "HPM_USER_LAST_NAME";
        value = (String) parameters.get(varName);
        u.setLastName(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.last_name"));

        varName = "HPM_USER_ACRONYM";
        value = (String) parameters.get(varName);
        u.setAcronym(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.acronym"));

        varName = "HPM_USER_LOGIN";
        value = (String) parameters.get(varName);
        u.setLogin(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.login"));

        varName = "HPM_USER_PASSWORD";
        value = (String) parameters.get(varName);
        u.setPassword(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.password"));

        varName = "HPM_USER_EMAIL";
        value = (String) parameters.get(varName);
        u.setEmail(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.email"));

        varName = "HPM_USER_PHONE";
        value = (String) parameters.get(varName);
        u.setPhone(value);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.phone"));

        // No User field is set from the position; it reaches saveUser only through the
        // defaultPosition parameter added in the loop below.
        varName = "HPM_USER_PRIMARY_POSITION";
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm.pages.create_bps_user.primary_team"));

        for (String key : userVariables) {
            Object val = parameters.get(key);
            ProcessVariable pv = process.getVariable(key);
            // The password variable gets type T_PASSWORD only when it is created; an existing one
            // keeps the type it had.
            if (pv == null) {
                pv = new ProcessVariable();
                pv.setProcess(process);
                pv.setName(key);
                pv.setTitle(userVariableTitles.get(key));
                if ("HPM_USER_PASSWORD".equals(key)) {
                    pv.setType(ProcessVariable.T_PASSWORD);
                }
                process.setVariable(pv);
            }
            // Position is forced to T_LONG and stores the position id; its id is also put into
            // parameters as a one-element "defaultPosition" array for saveUser.
            if ("HPM_USER_PRIMARY_POSITION".equals(key)) {
                pv.setType(ProcessVariable.T_LONG);
                Position primaryPosition = (Position) parameters.get("HPM_USER_PRIMARY_POSITION");
                // With no position chosen, the variable's long value is left unchanged and no
                // defaultPosition is added, but setValue below still receives the raw parameter
                // value.
                if (primaryPosition != null) {
                    pv.setLong(primaryPosition.getId());
                    String[] defaultPosition = new String[1];
                    defaultPosition[0] = primaryPosition.getId().toString();//default position is primary position
                    parameters.put("defaultPosition", defaultPosition);
                }
            }


            // Every key is written, so a key absent from parameters passes null to its variable.
            pv.setValue(val);
        }
        String action = activity.getAction();
        //if not Save than save to DB…
        if (!StringUtils.isEmpty(action) && !"save".equalsIgnoreCase(action)) {
            try {
                adminService.saveUser(u, user, parameters);
            } catch (BPException e) {
                logger.error("Cannot create BPS user", e);
                logger.error("cause", e.getCause());
                throw e;
            } catch (Exception e) {
                logger.error("Cannot create BPS user", e);
                logger.error("cause", e.getCause());
                throw new BPException("HPM_CREATE_BPS_USER_CANNOT_CREATE_USER", new BPException.WEP("error", e.getMessage()));
            }
        }
        return 0;
    }

    @Override
    public String getActivityDescription(Activity activity) {
        return commonProcessor.getActivityDescription(activity);
    }

    @Override
    public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
        // Reads the instructions sheet from row 1, skipping row 0. Column 0 holds the trimmed
        // template name and column 1 its text. Missing rows and blank names are skipped, and a
        // repeated name keeps the later row's text.
        Map<String, String> instructionsCommentsMap = new HashMap<String, String>();
        HSSFSheet instructionsSheet = wb.getSheet("instructions");
        if (instructionsSheet != null) {
            for (int i = 1; i <= instructionsSheet.getLastRowNum(); i++) {
                HSSFRow row = instructionsSheet.getRow(i);
                if (row != null) {
                    String name = XLSUtils.getStringValue(row, 0).trim();
                    if (!"".equals(name)) {
                        instructionsCommentsMap.put(name, XLSUtils.getStringValue(row, 1));
                    }
                }
            }
        }
        // Every template of this type ends with a non-null attribute list, but gets a description
        // attribute only when non-empty text exists under its exact name.
        for (HPMActivityTemplate activityTemplate : activityTemplates.values()) {
            if (activityTemplate.getActivityType().equals(this.id)) {
                List<HPMActivityTemplateAttribute> list = activityTemplate.getAttributes();
                if (list == null) {
                    list = new ArrayList<HPMActivityTemplateAttribute>();
                    activityTemplate.setAttributes(list);
                }
                String comment = instructionsCommentsMap.get(activityTemplate.getName());
                if (!StringUtils.isEmpty(comment)) {
                    HPMActivityTemplateAttribute ata = new HPMActivityTemplateAttribute();
                    ata.setName("description");
                    ata.setsValue(comment);
                    ata.setActivityTemplate(activityTemplate);
                    list.add(ata);
                }
            }
        }
    }


}
