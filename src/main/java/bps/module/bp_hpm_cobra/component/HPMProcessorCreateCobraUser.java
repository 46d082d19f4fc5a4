/*
 * Process activity that collects contact details for a new user from form parameters and stores
 * them as process variables. Unless the action is a plain save, it also inserts them as a new row
 * in the ADDRESSES table of an external database. The connection record id, login, password,
 * company id and company name all come from settings. The HPM engine finds this processor by its
 * activity type and calls onAction when the activity is submitted. loadTemplateFromExcel runs when
 * templates are imported from a workbook and attaches instruction text to each matching template.
 */
package bps.module.bp_hpm_cobra.component;

import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.admin.repository.SettingsRepository;
import bps.module.admin.repository.UsersRepository;
import bps.module.admin.service.AdminService;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.component.activity.CommonProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;
import bps.module.bp_hpm_cobra.HPMCobraModule;
import bps.module.sql.model.SQLConnection;
import bps.module.sql.repository.SQLConnectionsRepository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorCreateCobraUser extends HPMDefaultActivityProcessor {
    /**
     * Activity type key that matches templates and activities to this processor;
     * loadTemplateFromExcel compares template types against it.
     */
    public static final String id = "create_cobra_user";

    @Autowired
    UsersRepository usersRepository;

    @Autowired
    AdminService adminService;

    /**
     * Supplies the company id and name, the SQL connection id and the database login and password.
     */
    @Autowired
    SettingsRepository settingsRepository;

    /**
     * Resolves the stored connection whose connection string is used as the JDBC URL.
     */
    @Autowired
    SQLConnectionsRepository sqlConnectionsRepository;

    @Autowired
    CommonProcessor commonProcessor;

    @Override
    public String getModule() {
        return HPMCobraModule.id;
    }

    @Override
    public String getActivityType() {
        return id;
    }

    /**
     * Always returns 0, and failures surface as BPException instead. Parameters are read before
     * the action is checked, so the process variables are updated even for a save.
     */
    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
        String firstName = null;
        String lastName = null;
        String email = null;
        String phone = null;
        String directPhone = null;
        String mobilePhone = null;
        String acronym = null;

        // Read once up front from settings; a missing company id is sent to the database as SQL
        // NULL.
        Long companyId = settingsRepository.getLong("bp_hpm_cobra_COMPANY_ID");
        String companyName = settingsRepository.getString("bp_hpm_cobra_COMPANY_NAME");
        String birthday = null;
        String city = null;
        String street = null;
        String salutation = null;
        String note = null;
        String zip = null;

        // Twelve keys, one for each form field written into the process. HPM_COBRA_DIRECT_PHONE
        // and HPM_USER_PHONE feed the direct and mobile phone columns.
        String[] userVariablesOrder = {"HPM_COBRA_SALUTATION", "HPM_USER_FIRST_NAME", "HPM_USER_LAST_NAME",
                "HPM_USER_ACRONYM", "HPM_COBRA_DIRECT_PHONE", "HPM_USER_PHONE", "HPM_USER_EMAIL",
                "HPM_COBRA_BIRTHDAY", "HPM_COBRA_STREET", "HPM_COBRA_ZIP", "HPM_COBRA_CITY", "HPM_COBRA_NOTE"};


        Map<String, String> userVariables = new HashMap<>();
        Map<String, String> userVariableTitles = new HashMap<>();

        // Each value is cast to String, so a parameter of another type throws ClassCastException;
        // an absent parameter gives null.
        String varName = "HPM_USER_FIRST_NAME";
        firstName = (String) parameters.get(varName);
        userVariables.put(varName, firstName);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.firstName"));

        varName = "HPM_USER_LAST_NAME";
        lastName = (String) parameters.get(varName);
        userVariables.put(varName, lastName);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.lastName"));

        varName = "HPM_USER_EMAIL";
        email = (String) parameters.get(varName);
        userVariables.put(varName, email);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.email"));

        varName = "HPM_COBRA_DIRECT_PHONE";
        directPhone = (String) parameters.get(varName);
        userVariables.put(varName, directPhone);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.directPhone"));

        varName = "HPM_USER_PHONE";
        mobilePhone = (String) parameters.get(varName);
        userVariables.put(varName, mobilePhone);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.mobilePhone"));

        varName = "HPM_USER_ACRONYM";
        acronym = (String) parameters.get(varName);
        userVariables.put(varName, acronym);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.acronym"));

        varName = "HPM_COBRA_CITY";
        city = (String) parameters.get(varName);
        userVariables.put(varName, city);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.city"));

        varName = "HPM_COBRA_STREET";
        street = (String) parameters.get(varName);
        userVariables.put(varName, street);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.street"));

        varName = "HPM_COBRA_SALUTATION";
        salutation = (String) parameters.get(varName);
        userVariables.put(varName, salutation);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.salutation"));

        varName = "HPM_COBRA_ZIP";
        zip = (String) parameters.get(varName);
        userVariables.put(varName, zip);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.zip"));

        varName = "HPM_COBRA_NOTE";
        note = (String) parameters.get(varName);
        userVariables.put(varName, note);
        userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.note"));

        varName = "HPM_COBRA_BIRTHDAY";
        Date dt = (Date) parameters.get(varName);
        if (dt != null) {
            // The birthday is formatted as day-month-year, so 5 March 1990 becomes "05-03-1990".
            // With no date, neither value nor title is recorded, so it stays null in the process
            // and in the insert.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            birthday = sdf.format(dt);
            userVariables.put(varName, birthday);
            userVariableTitles.put(varName, MessageUtils.getMessage("bp_hpm_cobra.pages.create_cobra_user.birthday"));
        }

        // kolejnosc pozycji w tablicy userVariablesOrder odzwierciedla porzadek zmiennych procesu dodawanych do zgloszenia
        for (String key : userVariablesOrder) {
            // A key with a null value still updates its variable, which clears any earlier value.
            String val = userVariables.get(key);
            ProcessVariable pv = process.getVariable(key);
            if (pv == null) {
                // A variable missing from the process is created with the localized title
                // collected above.
                pv = new ProcessVariable();
                pv.setProcess(process);
                pv.setName(key);
                pv.setTitle(userVariableTitles.get(key));
                process.setVariable(pv);
            }
            pv.setValue(val);
        }

        String action = activity.getAction();

        // An empty action or "save" in any letter case stops here, keeping the variables but
        // touching no external database.
        if (StringUtils.isEmpty(action) || "save".equalsIgnoreCase(action)) {
            return 0;
        }

        // A missing connection id and a missing connection record abort with the same error code
        // but different detail texts.
        Long sqlConnectionID = settingsRepository.getLong("bp_hpm_cobra_SQL_CONNECTION_ID");
        if (sqlConnectionID == null)
            throw new BPException("HPM_CREATE_COBRA_USER_CONNECTION_NOT_FOUND", new BPException.WEP("error", "Connection not defined"));

        SQLConnection sqlConnection = sqlConnectionsRepository.get(sqlConnectionID);
        if (sqlConnection == null)
            throw new BPException("HPM_CREATE_COBRA_USER_CONNECTION_NOT_FOUND", new BPException.WEP("error", "Connection not found"));

        String login = settingsRepository.getString("bp_hpm_cobra_LOGIN");
        String password = settingsRepository.getString("bp_hpm_cobra_PASSWORD");
        Connection conn;
        PreparedStatement statement = null;

        try {
            String url = sqlConnection.getConnectionString();
            // Any failure while opening the connection, including a bad URL or bad credentials, is
            // wrapped in a BPException carrying the driver's message.
            conn = DriverManager.getConnection(url, login, password);
        } catch (Exception e) {
            throw new BPException("HPM_CREATE_COBRA_USER_CANNOT_CONNECT", new BPException.WEP("error", e.getMessage()));
        }

        try {
            // Four columns get fixed values: creator and owner 'BPS', creation time from
            // GETDATE(), and MAINSUBMARK 'N'. The fourteen placeholders then follow the column
            // list in order, from MAINID to NOTES0.
            statement = conn.prepareStatement(
                    "insert into ADDRESSES(CREATEDBY,DATECREATE,OWNER,MAINSUBMARK,MAINID,\n" +
                            "COMPANY1,FIRSTNAME0,LASTNAME0,STREET0,ZIP0,CITY0,SALUTATION0,PHONE0," +
                            "DIRECTPHONE0,MOBILEPHONE0,EMAIL0,BIRTHDAY0,NOTES0)\n" +
                            "values('BPS',GETDATE(),'BPS','N',?,?," +
                            "?,?,?,?,?,?," +
                            "?,?,?,?,?,?)");

            // The company id is narrowed to int to fill MAINID, the first placeholder.
            if (companyId == null)
                statement.setNull(1, java.sql.Types.INTEGER);
            else
                statement.setInt(1, (int) (long) companyId);
            statement.setString(2, companyName);
            statement.setString(3, firstName);
            statement.setString(4, lastName);
            statement.setString(5, street);
            statement.setString(6, zip);
            statement.setString(7, city);
            statement.setString(8, salutation);
            statement.setString(9, phone);
            statement.setString(10, directPhone);
            statement.setString(11, mobilePhone);
            statement.setString(12, email);
            statement.setString(13, birthday);
            statement.setString(14, note);

            // Each non-save call inserts one row; nothing checks for an existing entry.
            statement.executeUpdate();
        } catch (SQLException e) {
            // SQL errors from preparing or executing become a BPException with the driver's
            // message, after the finally block has closed the resources.
            throw new BPException("HPM_CREATE_COBRA_USER_CANNOT_ADD_USER", new BPException.WEP("error", e.getMessage()));
        } finally {
            // Nested finally blocks close the statement and then the connection, ignoring errors
            // from each close, so the connection is released even when the statement was never
            // created.
            try {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception ignore) {
                    }
                }
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }


        return 0;
    }

    /**
     * The text comes from the shared CommonProcessor rather than from this class.
     */
    @Override
    public String getActivityDescription(Activity activity){
        // The "description" that loadTemplateFromExcel attaches to the activity template.
        return commonProcessor.getActivityDescription(activity);
    }

    @Override
    public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates) throws BPException {
        // Instruction texts keyed by activity template name, read from an optional "instructions"
        // sheet.
        Map<String, String> instructionsCommentsMap = new HashMap<>();
        {
            HSSFSheet instructionsSheet = wb.getSheet("instructions");
            if (instructionsSheet != null) {
                // Row 0 is skipped as a header. Column 0 holds the trimmed template name and
                // column 1 the text; rows with a blank name are ignored, and a repeated name keeps
                // the last text.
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
        }

        for (HPMActivityTemplate activityTemplate : activityTemplates.values()) {
            // Only templates of this processor's type are touched. Those without an attribute list
            // get an empty one so that the description can be appended.
            if (activityTemplate.getActivityType().equals(id)) {
                List<HPMActivityTemplateAttribute> list = activityTemplate.getAttributes();
                if (list == null) {
                    list = new ArrayList<>();
                    activityTemplate.setAttributes(list);
                }
                String comment = instructionsCommentsMap.get(activityTemplate.getName());
                // A template with no instruction row, or with empty text, gets no description
                // attribute.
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
