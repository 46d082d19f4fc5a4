/*
 * Shared logic for activity templates: it reads the schedule and instruction sheets of an Excel
 * workbook into template attributes, turns those attributes into dates and check lists on live
 * activities, and applies user input to an activity. loadTemplateFromExcel validates schedule
 * expressions with checkScheduledTime and stores them as HPM_SCHEDULE_START_TIME and
 * HPM_SCHEDULE_END_TIME attributes. onCreateActivityFromTemplate later resolves these attributes
 * through parseScheduledTime against the running process. The CHECK OPTION attributes written at
 * load carry an index in lValue, and onAction matches the user's ticked indexes against that
 * index. The template, activity and process objects passed in are changed in place.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.BPException.WEP;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.model.HPMDocument;
import bps.module.bp_hpm.model.HPMVariable;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;
import bps.module.bp_hpm.util.XLSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonProcessor {

    /**
     * Used only by getActivityDescription to find an activity's template and reload it with its
     * attributes.
     */
    @Autowired
    private HPMActivityTemplateRepository hpmActivityTemplateRepository;

    /**
     * Used only to look up HPMDocument records by name when attachments are loaded from the
     * instructions sheet.
     */
    @Autowired
    private CommonRepository commonRepository;

    /**
     * Sets the new activity's start and deadline dates from the template's schedule attributes. A
     * missing attribute leaves that date untouched, while an attribute whose expression cannot be
     * resolved sets the date to null.
     */
    public void onCreateActivityFromTemplate(HPMActivityTemplate activityTemplate, Activity activity, Process process) {


        HPMActivityTemplateAttribute startTimeAttribute = activityTemplate.getAttribute("HPM_SCHEDULE_START_TIME");
        HPMActivityTemplateAttribute endTimeAttribute = activityTemplate.getAttribute("HPM_SCHEDULE_END_TIME");

        if (startTimeAttribute != null) {

            activity.setStartDate(parseScheduledTime(startTimeAttribute.getsValue(), process));
        }

        if (endTimeAttribute != null) {
            activity.setDeadlineDate(parseScheduledTime(endTimeAttribute.getsValue(), process));
        }
    }

    /**
     * Resolves an expression of the form TYPE:NAME with an optional +N or -N offset and unit, such
     * as ACT:Review+2d or VAR:dueDate-3h, to a date. ACT takes the process date of a completed
     * activity (status 1) whose block is NAME, and VAR takes the date value of the process
     * variable NAME. A malformed part, unknown type, missing target or missing date gives null
     * rather than an error.
     */
    private Date parseScheduledTime(String time, Process process) {
        if (StringUtils.isEmpty(time)) {
            return null;
        }

        int offsetAmount = 0;

        // The first '+' wins, and only when there is none is a '-' searched for, which also sets
        // the sign to negative. With no '+' present, the first '-' is taken as the offset start
        // even inside the name, so VAR:due-date reads the offset "date", fails to parse and gives
        // null.
        int offsetPos = time.indexOf("+");
        int sign = 1;
        if (offsetPos == -1) {
            offsetPos = time.indexOf("-");
            sign = -1;
        }
        if (offsetPos != -1) {
            String offset = time.substring(offsetPos + 1).toLowerCase();
            String unit = "h"; // часы по умолчанию

            // A trailing unit letter is split off. Without one the number counts as hours, so +5
            // means five hours.
            if (offset.endsWith("h") || offset.endsWith("w") || offset.endsWith("d") || offset.endsWith("m")) {
                unit = offset.substring(offset.length() - 1);
                offset = offset.substring(0, offset.length() - 1);
            }

            try {
                offsetAmount = Integer.parseInt(offset);
            } catch (Exception e) {
                return null;
            }

            // Converts to minutes with the sign applied: ACT:Review+2d gives 2 * 1 * 24 * 60 =
            // 2880, and -3h gives 3 * -1 * 60 = -180.
            if ("h".equals(unit)) {
                offsetAmount *= sign * 60;
            } else if ("d".equals(unit)) {
                offsetAmount *= sign * 24 * 60;
            } else if ("w".equals(unit)) {
                offsetAmount *= sign * 7 * 24 * 60;
            }
        }


        // The type is everything before the first ':', and the name runs from there to the offset
        // start or to the end of the string. Without a ':' the expression resolves to null.
        int delimiterPos = time.indexOf(":");
        if (delimiterPos != -1) {
            String type = time.substring(0, delimiterPos);

            String name;
            if (offsetPos == -1) {
                name = time.substring(delimiterPos + 1);
            } else {
                name = time.substring(delimiterPos + 1, offsetPos);
            }

            if ("ACT".equals(type)) {

                Activity a = null;
                // There is no break, so when several completed activities share the block, the
                // last one in the process list is used.
                for (Activity activity : process.getActivities()) {
                    if (activity.getStatus() == 1 && activity.getBlock().equals(name)) {
                        a = activity;
                    }
                }
                if (a == null) {
                    return null;
                }
                if (a.getProcessDate() == null) {
                    return null;
                }

                // Adding the minute total through Calendar lets an offset cross day, month and
                // year boundaries.
                Calendar cal = Calendar.getInstance();
                cal.setTime(a.getProcessDate());
                cal.add(Calendar.MINUTE, offsetAmount);

                return cal.getTime();

            } else if ("VAR".equals(type)) {
                ProcessVariable pv = process.getVariable(name);
                if (pv == null) {
                    return null;
                }
                if (pv.getDate() == null) {
                    return null;
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(pv.getDate());
                cal.add(Calendar.MINUTE, offsetAmount);

                return cal.getTime();
            }
        }

        return null;
    }

    /**
     * Load-time check of one schedule expression. An empty expression is accepted, an offset must
     * be an integer, and a ':' is required. Only ACT names are checked, against the keys of the
     * template map; VAR and any other type pass without a lookup.
     */
    private boolean checkScheduledTime(String time,
                                       Map<String, HPMActivityTemplate> activityTemplateMap) {

        if (StringUtils.isEmpty(time)) {
            return true;
        }

        int offsetPos = time.indexOf("+");
        if (offsetPos == -1) {
            offsetPos = time.indexOf("-");
        }
        if (offsetPos != -1) {
            String offset = time.substring(offsetPos + 1).toLowerCase();
            // Only h, w and d suffixes are stripped here, so an offset such as +30m fails the
            // integer parse and the expression is rejected at load.
            if (offset.endsWith("h") || offset.endsWith("w") || offset.endsWith("d")) {
                offset = offset.substring(0, offset.length() - 1);
            }
            try {
                Integer.parseInt(offset);
            } catch (Exception ignored) {
                return false;
            }
        }


        int delimiterPos = time.indexOf(":");
        if (delimiterPos == -1) {
            return false;
        }

        String type = time.substring(0, delimiterPos);


        String name;
        if (offsetPos == -1) {
            name = time.substring(delimiterPos + 1);
        } else {
            name = time.substring(delimiterPos + 1, offsetPos);
        }
        if ("ACT".equals(type)) {
            HPMActivityTemplate t = activityTemplateMap.get(name);
            if (t == null) {
                return false;
            }

        }
        return true;
    }

    /**
     * Reads the workbook for templates whose activity type equals id. The schedule sheet adds
     * start and end expressions, then the instructions sheet adds check options, a description and
     * document attachments. A BPException is thrown on the first invalid schedule expression or
     * unknown document name, and rows handled before it have already changed their templates.
     */
    public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates, String id) throws BPException {
        HSSFSheet scheduleSheet = wb.getSheet("schedule");
        if (scheduleSheet != null) {
            // Row 0 is a header. The columns are activity name, start expression and end
            // expression.
            for (int i = 1; i <= scheduleSheet.getLastRowNum(); i++) {
                HSSFRow row = scheduleSheet.getRow(i);
                if (row == null) {
                    continue;
                }
                String activityName = XLSUtils.getStringValue(row, 0).trim();
                if (StringUtils.isEmpty(activityName)) {
                    continue;
                }
                String startTime = XLSUtils.getStringValue(row, 1).trim();
                String endTime = XLSUtils.getStringValue(row, 2).trim();

                // Validation runs before the name and type filters below, so a bad expression
                // fails the load even on a row for an unknown activity or another activity type.
                // The reported line is i + 1, the 1-based row number a spreadsheet shows.
                if (!checkScheduledTime(startTime, activityTemplates)) {
                    throw new BPException("HPM_INVALID_START_TIME",
                            new WEP("activityName", activityName),
                            new WEP("line", i + 1)
                    );
                }

                if (!checkScheduledTime(endTime, activityTemplates)) {
                    throw new BPException("HPM_INVALID_END_TIME",
                            new WEP("activityName", activityName),
                            new WEP("line", i + 1)
                    );
                }

                // A row with both expressions empty adds nothing.
                if ("".equals(activityName) || (StringUtils.isEmpty(startTime) && StringUtils.isEmpty(endTime))) {
                    continue;
                }

                HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
                if (activityTemplate == null) {
                    continue;
                }

                // Only templates whose activity type equals id receive attributes.
                if (!activityTemplate.getActivityType().equals(id)) {
                    continue;
                }

                List<HPMActivityTemplateAttribute> list = activityTemplate.getAttributes();
                if (list == null) {
                    list = new ArrayList<>();
                    activityTemplate.setAttributes(list);
                }

                if (!StringUtils.isEmpty(startTime)) {

                    HPMActivityTemplateAttribute startTimeAttribute = new HPMActivityTemplateAttribute();
                    startTimeAttribute.setName("HPM_SCHEDULE_START_TIME");
                    startTimeAttribute.setsValue(startTime);

                    startTimeAttribute.setActivityTemplate(activityTemplate);
                    list.add(startTimeAttribute);
                }


                if (!StringUtils.isEmpty(endTime)) {
                    HPMActivityTemplateAttribute endTimeAttribute = new HPMActivityTemplateAttribute();
                    endTimeAttribute.setName("HPM_SCHEDULE_END_TIME");
                    endTimeAttribute.setsValue(endTime);

                    endTimeAttribute.setActivityTemplate(activityTemplate);
                    list.add(endTimeAttribute);
                }
            }

        }


        // These maps are keyed by activity name. A name repeated on a later row replaces the
        // earlier row's data in all three maps.
        Map<String, String> instructionsCommentsMap = new HashMap<>();
        Map<String, List<String>> instructionsCheckListMap = new HashMap<>();
        Map<String, String> instructionsDocumentsMap = new HashMap<>();
        HSSFSheet instructionsSheet = wb.getSheet("instructions");
        if (instructionsSheet != null) {
            for (int i = 1; i <= instructionsSheet.getLastRowNum(); i++) {
                HSSFRow row = instructionsSheet.getRow(i);
                if (row == null) {
                    continue;
                }

                String name = XLSUtils.getStringValue(row, 0).trim();
                if ("".equals(name)) {
                    continue;
                }
                instructionsCommentsMap.put(name, XLSUtils.getStringValue(row, 1));
                instructionsDocumentsMap.put(name, XLSUtils.getStringValue(row, 2));
                List<String> checkOptions = new ArrayList<>();
                instructionsCheckListMap.put(name, checkOptions);
                // Columns 3 to 12 hold at most ten check options. Reading stops at the first empty
                // cell, so options after a gap are ignored.
                for (int j = 3; j < 13; j++) {

                    String checkOption = XLSUtils.getStringValue(row, j);
                    if (StringUtils.isEmpty(checkOption)) {
                        break;
                    }
                    checkOptions.add(checkOption);
                }

            }
        }


        // Instructions are applied by name to every template of this type, whether or not it had a
        // schedule row. A template without an instructions row gets nothing here.
        for (HPMActivityTemplate activityTemplate : activityTemplates.values()) {
            if (activityTemplate.getActivityType().equals(id)) {
                List<HPMActivityTemplateAttribute> list = activityTemplate.getAttributes();
                if (list == null) {
                    list = new ArrayList<>();
                    activityTemplate.setAttributes(list);
                }
                String comment = instructionsCommentsMap.get(activityTemplate.getName());
                String document = instructionsDocumentsMap.get(activityTemplate.getName());
                List<String> checkOptions = instructionsCheckListMap.get(activityTemplate.getName());
                if (checkOptions != null && checkOptions.size() > 0) {
                    // The position of each option is stored in lValue (0, 1, 2 ...). onAction
                    // matches the user's choices and existing activity attributes by this index,
                    // not by text.
                    int index = 0;
                    for (String checkOption : checkOptions) {
                        HPMActivityTemplateAttribute ata = new HPMActivityTemplateAttribute();
                        ata.setName("CHECK OPTION");
                        ata.setsValue(checkOption);
                        ata.setlValue((long) index++);
                        ata.setActivityTemplate(activityTemplate);
                        list.add(ata);
                    }

                }
                if (!StringUtils.isEmpty(comment)) {

                    HPMActivityTemplateAttribute ata = new HPMActivityTemplateAttribute();
                    ata.setName("description");
                    ata.setsValue(comment);
                    ata.setActivityTemplate(activityTemplate);
                    list.add(ata);
                }

                if (!StringUtils.isEmpty(document)) {
                    // Attachment order is kept in lValue, counting from 0 within this one cell.
                    int index = 0;
                    // Several documents can be listed in one cell, separated by ',' or ';' with
                    // optional spaces. Each name must already exist as an HPMDocument, otherwise
                    // the whole load fails.
                    for (String doc : document.split("\\s*[,;]\\s*")) {
                        // When several documents share the name, the first one returned is used.
                        List<HPMDocument> docs = commonRepository.all(HPMDocument.class, new Filter().where(Condition.equal("name", doc)));
                        HPMDocument d = null;
                        if (docs.size() > 0) {
                            d = docs.get(0);
                        }
                        if (d == null) {
                            throw new BPException("HPM_TEMPLATE_DOCUMENT_NOT_FOUND", new WEP("document", doc));
                        }

                        HPMActivityTemplateAttribute ata = new HPMActivityTemplateAttribute();
                        ata.setName("attachment");
                        ata.setlValue((long) index++);
                        ata.setsValue(doc);
                        ata.setDocument(d);
                        ata.setActivityTemplate(activityTemplate);
                        list.add(ata);
                    }
                }
            }
        }
    }

    /**
     * Applies what a user submitted for an activity: comment, uploaded files, check list and
     * template variables. It returns 1 only for a cancel action, leaving the activity untouched,
     * and 0 otherwise. With a null action the input is stored without completeness checks. A
     * non-null action requires every check option to be ticked and every mandatory variable to be
     * filled, and throws BPException otherwise.
     */
    public int onAction(Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {

        if ("cancel".equals(activity.getAction())) {
            return 1;
        }

        // Without parameters nothing is recorded.
        if (parameters == null) {
            return 0;
        }
        List<ActivityAttribute> activityAttributes = activity.getAttributes();
        if (activityAttributes == null) {
            activityAttributes = new ArrayList<>();
            activity.setAttributes(activityAttributes);
        }
        // The comment is always overwritten, so a submission without a comment clears an earlier
        // one.
        String comment = (String) parameters.get("comment");
        activity.setComment(comment);

        List<BPSFile> files = (List<BPSFile>) parameters.get("files");
        if (files != null && files.size() > 0) {

            for (BPSFile file : files) {
                if (file == null) {
                    continue;
                }
                // The file is persisted through the caller's EntityManager so the new FILE
                // attribute refers to a managed entity.
                entityManager.persist(file);
                ActivityAttribute fileAttribute = new ActivityAttribute();
                fileAttribute.setName("FILE");
                fileAttribute.setFile(file);
                file.setRestricted(true);

                fileAttribute.setActivity(activity);
                activityAttributes.add(fileAttribute);
            }
        }

        // Holds the lValue indexes of the options the user ticked, as assigned by
        // loadTemplateFromExcel.
        Set<Long> checkList = (Set<Long>) parameters.get("HPM_CHECK_LIST");

        List<HPMActivityTemplateAttribute> templateCheckList = activityTemplate.getAttributes("CHECK OPTION");
        List<ActivityAttribute> checkOptions = activity.getActivityAttributes("CHECK OPTION");

        boolean allCheck = true;
        // One activity attribute is kept per template option. An existing one with the same index
        // is reused, otherwise a new one is added, and its bValue records whether that index was
        // ticked. For options 0, 1 and 2 with the ticked set {0, 2}, option 1 gets false and
        // allCheck becomes false.
        for (HPMActivityTemplateAttribute templateCheckOption : templateCheckList) {
            ActivityAttribute aa = null;
            for (ActivityAttribute checkOption : checkOptions) {
                if (checkOption.getlValue() != null && checkOption.getlValue().equals(templateCheckOption.getlValue())) {
                    aa = checkOption;
                    break;
                }
            }
            if (aa == null) {
                aa = new ActivityAttribute();
                aa.setlValue(templateCheckOption.getlValue());
                aa.setName("CHECK OPTION");
                aa.setActivity(activity);
                activity.addActivityAttribute(aa);
            }
            if (!checkList.contains(templateCheckOption.getlValue())) {
                allCheck = false;
            }

            aa.setbValue(checkList.contains(templateCheckOption.getlValue()));
        }

        // Every option's bValue is updated before this test, so with a null action an incomplete
        // list is simply stored.
        if (activity.getAction() != null && !allCheck) {
            throw new BPException("HPM_CHECK_LIST_NOT_COMPLETE");
        }


        if (activityTemplate.getVariables() != null) {
            // Caller-supplied formats take precedence over the message defaults. The time format
            // always comes from the messages.
            String dateFormat = (String) parameters.get("HPM_DATE_FORMAT");
            String dateTimeFormat = (String) parameters.get("HPM_DATETIME_FORMAT");
            if (dateFormat == null) {
                dateFormat = MessageUtils.getMessage("date-format");
            }
            if (dateTimeFormat == null) {
                dateTimeFormat = MessageUtils.getMessage("date-time-format");
            }
            String timeFormat = MessageUtils.getMessage("time-format");

            Map<String, Object> variables = (Map<String, Object>) parameters.get("HPM_VARIABLES");

            Set<String> errorVariables = new HashSet<>();
            // The set is put into parameters before any variable is processed, so after an
            // exception the caller can read which variable failed. Each add is followed by a
            // throw, so the set holds at most one name.
            parameters.put("HPM_ERROR_VARIABLES", errorVariables);

            if (variables != null) {

                for (HPMVariable atv : activityTemplate.getVariables()) {
                    Object value = variables.get(atv.getName());
                    ProcessVariable pv = process.getVariable(atv.getName());
                    // A null value or an empty string counts as empty.
                    boolean empty = value == null;
                    if (value instanceof String && StringUtils.isEmpty((String) value)) {
                        empty = true;
                    }
                    // a file variable that already holds a file
                    if (pv != null && pv.getType() == ProcessVariable.T_FILE && pv.getFileValue() != null) {
                        empty = false;
                    }
                    // Mandatory checks apply only when an action is set. Variables handled before
                    // the failing one have already been written to the process.
                    if (atv.isMandatory() && empty && activity.getAction() != null) {
                        errorVariables.add(atv.getName());
                        throw new BPException("HPM_MANDATORY_VARIABLE_NOT_SPECIFIED", "bp.exception.HPM_MANDATORY_VARIABLE_NOT_SPECIFIED",
                                new WEP("variable", atv.getTitle()));
                    }
                    // The process variable is created from the template definition the first time
                    // it is needed, even when the submitted value is empty.
                    if (pv == null) {
                        pv = new ProcessVariable();
                        pv.setName(atv.getName());
                        pv.setProcess(process);
                        pv.setTitle(atv.getTitle());
                        pv.setType(atv.getType());
                        pv.setMandatory(atv.isMandatory());
                        pv.setExportEvent(atv.getExportEvent());
                        pv.setExportEventAddCustomVariables(atv.getExportEventAddCustomVariables());
                        pv.setPositionsVisibleFor(atv.getPositionsVisibleFor());
                        process.setVariable(pv);
                    }

                    // When a new file replaces a stored one, the old file entity is removed before
                    // setTypedValue assigns the new one, and the new one is persisted afterwards.
                    if (value instanceof BPSFile) {
                        if (pv.getFileValue() != null) {
                            entityManager.remove(pv.getFileValue());
                        }
                    }

                    try {
                        pv.setTypedValue(value, dateFormat, dateTimeFormat, timeFormat);
                    } catch (Exception pe) {
                        errorVariables.add(atv.getName());
                        throw new BPException("HPM_INVALID_VARIABLE_VALUE",
                                new WEP("variable", atv.getTitle()),
                                new WEP("value", value)
                        );
                    }

                    if (value instanceof BPSFile) {
                        entityManager.persist(pv.getFileValue());
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Looks up the template for the activity's id, reloads it with its attributes fetched, and
     * returns the text of its description attribute. It returns null when the template or the
     * attribute is missing.
     */
    public String getActivityDescription(Activity activity) {
        HPMActivityTemplate t = hpmActivityTemplateRepository.findActivityTemplate(activity.getId());
        if (t != null) {
            t = hpmActivityTemplateRepository.getStatefull(t.getId(), "attributes");
            if (t != null) {
                HPMActivityTemplateAttribute attribute = t.getAttribute("description");
                if (attribute != null) {
                    return attribute.getsValue();
                }
            }
        }
        return null;
    }
}
