/*
 * Processes "create_sap_user" activities. When an activity carries an action other than none or
 * "save", onAction reads the new user's fields from the parameter map and calls BAPIs through
 * SAPService to create the user. It can also give the new user the parameters, activity groups and
 * profiles of a reference user. The order of calls matters: the reference user's details are
 * fetched before the create call, so its PARAMETER rows travel inside that call, while groups and
 * profiles are assigned only after the create call returns without an error row, because the user
 * must exist by then. loadTemplateFromExcel adds a "description" attribute and a
 * "DEFAULT_REFERENCE_USER" attribute to templates of this type, and getActivityDescription reads
 * the description back through CommonProcessor.
 */
package bps.module.bp_hpm_sap_user.component;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.component.activity.CommonProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;
import bps.module.bp_hpm_sap_user.HPMSAPUserModule;
import bps.module.sap.service.SAPService;

import com.sap.mw.jco.JCO;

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
public class HPMProcessorCreateSAPUser extends HPMDefaultActivityProcessor {

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * loadTemplateFromExcel compares this value with each template's activity type to pick the
     * templates it changes, and getActivityType returns it.
     */
    public final static String id = "create_sap_user";

    @Autowired
    private SAPService sapService;

    @Autowired
    private CommonProcessor commonProcessor;

    @Override
    public String getModule() {
        return HPMSAPUserModule.id;
    }

    @Override
    public String getActivityType() {
        return id;
    }

    /**
     * Returns 0 on every path that does not throw, including view and save actions. Each parameter
     * is read with a String cast, so a missing key yields null, and a value of another type fails
     * with a ClassCastException.
     */
    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters,
            User user, EntityManager entityManager) throws BPException {

        //
        // get the parameters needed for create an SAP user
        //
        String login = (String) parameters.get("HPM_SAP_USER_LOGIN");
        String password = (String) parameters.get("HPM_SAP_USER_PASSWORD");
        String firstName = (String) parameters.get("HPM_SAP_USER_FIRST_NAME");
        String lastName = (String) parameters.get("HPM_SAP_USER_LAST_NAME");
        String phone = (String) parameters.get("HPM_SAP_USER_PHONE");
        String email = (String) parameters.get("HPM_SAP_USER_EMAIL");
        String refUser = (String) parameters.get("HPM_SAP_USER_REF_USER");

        String action = activity.getAction();

        //
        // 1) if no action, it's a view, thus there is nothing to add.
        // 2) if action = save, we want to save only values, thus there is nothing to add.
        // Any other action creates the user.
        //
        if (!StringUtils.isEmpty(action) && !"save".equalsIgnoreCase(action)) {

            // Any Throwable thrown while looking up the function becomes a BPException that
            // carries the original message. A lookup that returns null instead is reported as
            // "BAPI not found".
            JCO.Function f = null;
            try {
                f = sapService.getFunction("BAPI_USER_CREATE1");
            } catch (Throwable e) {
                throw new BPException("HPM_CREATE_SAP_USER_CANNOT_CONNECT", new BPException.WEP[]{new BPException.WEP("error", e.getMessage())});
            }

            if (f == null) {
                throw new BPException("HPM_CREATE_SAP_USER_BAPI_NOT_FOUND", new BPException.WEP[0]);
            }

            // get the SAP user structure and set the user name

            f.getImportParameterList().setValue(login, "USERNAME");

            //
            // get the profiles and activity Groups of the reference user and create the new user with
            // corresponding values.
            //

            JCO.Table profilesTable = null;
            JCO.Table activityGroupsTable = null;

            // The reference user is optional; with a null or empty value, nothing is copied, and
            // both tables stay null, so the assignment steps after creation are skipped.
            if (!StringUtils.isEmpty(refUser)) {
                // get the reference user structure and set the user name
                JCO.Structure refUserStructure = f.getImportParameterList().getStructure("REF_USER");
                refUserStructure.setValue(refUser, "REF_USER");
                // copy the profiles table
                try {
                    // gets the user detail to copy
                    JCO.Function ff = sapService.getFunction("BAPI_USER_GET_DETAIL");
                    ff.getImportParameterList().setValue(refUser, "USERNAME");
                    sapService.execute(ff);
                    profilesTable = ff.getTableParameterList().getTable("PROFILES");
                    logger.info("profiles table \n" + profilesTable);

                    // copy the activity groups table
                    activityGroupsTable = ff.getTableParameterList().getTable("ACTIVITYGROUPS");
                    logger.info("activity table \n" + activityGroupsTable);

                    // copy the parameter table
                    JCO.Table parametersTable = ff.getTableParameterList().getTable("PARAMETER");
                    logger.info("parameters table \n" + parametersTable);
                    JCO.Table createParameterTable = f.getTableParameterList().getTable("PARAMETER");

                    // Each PARAMETER row of the reference user is appended to the create call's
                    // PARAMETER table, copying its PARID, PARVA and PARTXT fields. setRow moves
                    // the source cursor and appendRow moves the target cursor, so three source
                    // rows give three new rows.
                    for (int i = 0; i < parametersTable.getNumRows(); i++) {
                        parametersTable.setRow(i);
                        createParameterTable.appendRow();
                        createParameterTable.setValue(parametersTable.getValue("PARID"), "PARID");
                        createParameterTable.setValue(parametersTable.getValue("PARVA"), "PARVA");
                        createParameterTable.setValue(parametersTable.getValue("PARTXT"), "PARTXT");

                    }

                } catch (Throwable e) {
                    logger.error("", e);
                }
            }

            //
            // create the user
            //
            // PASSWORD
            JCO.Structure passwordStructure = f.getImportParameterList().getStructure("PASSWORD");
            // The password and the address fields are set as given, even when null or empty;
            // checking them is left to the BAPI.
            passwordStructure.setValue(password, "BAPIPWD");

            // ADDRESS
            JCO.Structure addr = f.getImportParameterList().getStructure("ADDRESS");
            addr.setValue(firstName, "FIRSTNAME");
            addr.setValue(lastName, "LASTNAME");
            addr.setValue(email, "E_MAIL");
            addr.setValue(phone, "TEL1_NUMBR");

            // the function holds the password, so only the login is logged
            logger.info("executing create user\n" + login);

            // A failure while executing the create call is reported with the same code as a failed
            // function lookup.
            try {
                sapService.execute(f);
            } catch (Throwable t) {
                throw new BPException("HPM_CREATE_SAP_USER_CANNOT_CONNECT", new BPException.WEP[]{new BPException.WEP("error", t.getMessage())});
            }

            // throw an exception if an error occurs in the creation.
            JCO.Table result = f.getTableParameterList().getTable("RETURN");

            // The first RETURN row of TYPE "E" aborts the method with that row's MESSAGE. Rows of
            // any other TYPE are passed over, so the user counts as created unless an error row is
            // present.
            if (result != null) {

                for (int i = 0; i < result.getNumRows(); i++) {
                    result.setRow(i);
                    if ("E".equals(result.getString("TYPE"))) {
                        throw new BPException("HPM_CREATE_SAP_USER_CANNOT_ADD_USER", new BPException.WEP[]{new BPException.WEP("error", result.getString("MESSAGE"))});
                    }

                }

            }

            //
            // copy the profiles and activities groups from the reference user if they exist.
            //

            if (activityGroupsTable != null) {
                // Reached only when creation returned no error row. Failures in either assignment
                // are logged, and the method still returns 0, so the new user can exist without
                // the reference user's groups or profiles.
                logger.info("copying activity groups table");
                try {
                    JCO.Function ff = sapService.getFunction("BAPI_USER_ACTGROUPS_ASSIGN");
                    ff.getImportParameterList().setValue(login, "USERNAME");
                    ff.getTableParameterList().setValue(activityGroupsTable, "ACTIVITYGROUPS");
                    sapService.execute(ff);
                    logger.info(ff.toString());
                } catch (Throwable e) {
                    logger.error("", e);
                }

            }

            // Profiles are assigned after activity groups, each in its own call and its own try
            // block, so a failed group assignment does not stop the profile assignment.
            if (profilesTable != null) {
                logger.info("copying profiles table");
                try {
                    JCO.Function ff = sapService.getFunction("BAPI_USER_PROFILES_ASSIGN");
                    ff.getImportParameterList().setValue(login, "USERNAME");
                    ff.getTableParameterList().setValue(profilesTable, "PROFILES");
                    sapService.execute(ff);
                    logger.info(ff.toString());
                } catch (Throwable e) {
                    logger.error("", e);
                }

            }

        }

        return 0;

    }

    @Override
    public String getActivityDescription(Activity activity) {
        // Returns the "description" attribute that loadTemplateFromExcel sets on the activity
        // template, or null if it has none.
        return commonProcessor.getActivityDescription(activity);

    }

    /**
     * Works in three passes. It first collects instructions from the "instructions" sheet into a
     * map, then adds them as "description" attributes to this processor's templates, and finally
     * adds a "DEFAULT_REFERENCE_USER" attribute for each matching row of the "Parameters" sheet. A
     * missing sheet skips only its own pass.
     */
    @Override
    public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
        //
        // reads instruction for the activities.
        //

        Map<String, String> instructionsCommentsMap = new HashMap<>();

        HSSFSheet instructionsSheet = wb.getSheet("instructions");
        if (instructionsSheet != null) {
            // Row 0 is skipped as a header, and getLastRowNum is inclusive, hence the <=. Rows
            // with a blank first cell are captions and are ignored, and a repeated name overwrites
            // the earlier instruction.
            for (int i = 1; i <= instructionsSheet.getLastRowNum(); i++) {
                HSSFRow row = instructionsSheet.getRow(i);
                if (row != null) {

                    // The activity name is trimmed before it is used as a key, but the instruction
                    // text is stored as read.
                    String name = XLSUtils.getStringValue(row, 0).trim();
                    if ("".equals(name)) {
                        // it's the caption of an activity
                    } else {
                        // it's an activity, set the corresponding instruction
                        instructionsCommentsMap.put(name, XLSUtils.getStringValue(row, 1));
                    }
                }
            }

        }

        //
        // add instruction to activities
        //

        for (HPMActivityTemplate activityTemplate : activityTemplates.values()) {

            // Only templates of this processor's type get an attribute list, created when it is
            // absent. A template with no entry, or an empty instruction, gains no "description"
            // attribute.
            if (activityTemplate.getActivityType().equals(id)) {
                List<HPMActivityTemplateAttribute> list = activityTemplate.getAttributes();
                if (list == null) {
                    list = new ArrayList<>();
                    activityTemplate.setAttributes(list);
                }

                // adds description if exists in the map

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

        //
        // adds parametres to activities
        //
        HSSFSheet paramSheet = wb.getSheet("Parameters");
        if (paramSheet != null) {
            for (int i = 1; i <= paramSheet.getLastRowNum(); i++) {
                HSSFRow row = paramSheet.getRow(i);
                if (row != null) {
                    // Unlike on the instructions sheet, this name is not trimmed, so it must match
                    // a template key exactly.
                    String activityName = XLSUtils.getStringValue(row, 0);
                    HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
                    // Rows that name an unknown activity or a template of another type are
                    // skipped. Each matching row builds a new attribute from column 1 and hands it
                    // to addAttribute.
                    if ((activityTemplate != null) && HPMProcessorCreateSAPUser.id.equals(activityTemplate.getActivityType())) {
                        String defaultRefUser = XLSUtils.getStringValue(row, 1);
                        // set user
                        HPMActivityTemplateAttribute attribute = new HPMActivityTemplateAttribute();
                        attribute.setName("DEFAULT_REFERENCE_USER");
                        attribute.setsValue(defaultRefUser);
                        attribute.setActivityTemplate(activityTemplate);
                        activityTemplate.addAttribute(attribute, false);

                    }

                }
            }

        }
    }

}
