/*
 * Implements the HPM process service on top of the shared process, position, notification and
 * document services. It decides whether a user may view a process or perform an activity template,
 * attaches and deletes process and activity files and comments, and reassigns an activity's
 * permissions before notifying the new performers. It also exports a process's variables as an
 * XLSX table or as a single iCalendar event. The file, information and reassignment methods check
 * the user's rights before they change or return anything. The methods that change data run in
 * Spring transactions that roll back on any exception, and they take pessimistic JPA locks on the
 * process or activity they change. Several methods delegate view checks to
 * checkUserCanViewProcess, which falls back on the process service's filtered listing.
 */
package bps.module.bp_hpm.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.DateUtils;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp.ProcessesModule;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp.model.Permission;
import bps.module.bp.model.ProcessAttribute;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp.service.ProcessNotificationService;
import bps.module.bp.service.ProcessService;
import bps.module.bp.service.filter.ProcessFilter;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.tags.HPMTags;
import bps.module.dgm.model.Document;
import bps.module.dgm.model.DocumentText;
import bps.module.dgm.model.table.DocumentTable;
import bps.module.dgm.model.table.DocumentTableBodyRow;
import bps.module.dgm.model.table.DocumentTableHeaderRow;
import bps.module.dgm.model.table.cell.DocumentTableCell;
import bps.module.dgm.model.table.cell.DocumentTableHeaderCell;
import bps.module.dgm.service.DocumentService;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;
import bps.module.org.service.PositionsService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.FoldingWriter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.UidGenerator;

import org.apache.commons.io.output.StringBuilderWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HPMProcessServiceImpl implements HPMProcessService {
    private Logger logger = LoggerFactory.getLogger(HPMProcessServiceImpl.class);

    @Autowired
    private EntityManager entityManager;
    @Autowired
    private PositionsService positionsService;
    @Autowired
    private CommonRepository commonRepository;
    @Autowired
    private ProcessService processService;
    @Autowired
    private ProcessNotificationService processNotificationService;
    @Autowired
    private DocumentService documentService;

    /**---------------------------------------------------------------------------------------*
     * ----------------------------------------- PUBLIC --------------------------------------*
     *-----------------------------------------------------------------------------------------*/

    @Override
    public boolean checkUserCanViewProcess(long userId, long processId) throws BPException {
        // An unknown user raises BPException instead of giving false, so callers see an error
        // rather than a plain denial.
        User user = commonRepository.getStateful(User.class, userId, "rights");
        if(user == null) {
            throw new BPException("USER_NOT_FOUND", new BPException.WEP("user", userId));
        }
        // Process administrators pass before the process is even loaded, so for them a nonexistent
        // processId still returns true rather than PROCESS_NOT_FOUND.
        if(user.hasRight(ProcessesModule.PROCESSES_ADMIN)) {
            return true;
        }

        bps.module.bp.model.Process process =
                commonRepository.getStateful(bps.module.bp.model.Process.class, processId, "activities");
        if(process == null) {
            throw new BPException("PROCESS_NOT_FOUND", new BPException.WEP("bp", processId));
        }
        // The process initiator may always view the process, without running the listing query
        // below.
        if(process.getInitiator().getId().equals(userId)) {
            return true;
        } else {
            // For everyone else, the general process listing decides: a filter pinned to this one
            // process id, with a page size of 1, is run as this user, and any returned row means
            // the listing's own access rules admit the user.
            ProcessFilter filter = new ProcessFilter();
            filter.setProcessId(processId);
            Table<bps.module.bp.model.Process> t = new Table<>();
            t.setSize(1);
            processService.list(filter, t, userId, false);
            return t.getItems().size() > 0;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteProcessFile(Long processId, String guid, User user) throws BPException {
        // Only attributes named "FILE" are searched here, so a guid held by an activity attribute
        // or a file variable is reported as HPM_FILE_NOT_FOUND even though getFile can return it.
        bps.module.bp.model.Process p = commonRepository.getStateful(bps.module.bp.model.Process.class, processId, "attributes");
        if(p == null) {
            throw new BPException("PROCESS_NOT_FOUND", new BPException.WEP("processId", processId));
        }
        // Administrators pass at once; other users need only the same view access that getFile
        // requires.
        boolean hasRight = user.hasRight(ProcessesModule.PROCESSES_ADMIN) || checkUserCanViewProcess(user.getId(), processId);
        if(!hasRight) {
            throw new BPException("NO_RIGHTS");
        }
        ProcessAttribute fpa = null;
        for(ProcessAttribute pa : p.getAttributes()) {
            if("FILE".equals(pa.getName()) && pa.getFile() != null && pa.getFile().getGuid().equals(guid)) {
                fpa = pa;
                break;
            }
        }
        if(fpa == null) {
            throw new BPException("HPM_FILE_NOT_FOUND", new BPException.WEP("guid", guid));
        }

        // The attribute is taken out of the loaded process's collection before both entities are
        // removed, and the file entity itself is deleted too, so the guid no longer resolves to
        // anything after the commit.
        p.getAttributes().remove(fpa);
        entityManager.remove(fpa);
        entityManager.remove(fpa.getFile());
    }

    @Override
    @Transactional(readOnly = true)
    public BPSFile getFile(Long processId, String guid, User user) throws BPException {
        // The pessimistic read lock holds the process row for the rest of this read-only
        // transaction while its attributes, activities and variables are walked.
        bps.module.bp.model.Process p = entityManager.find(bps.module.bp.model.Process.class, processId, LockModeType.PESSIMISTIC_READ);
        BPSFile file = null;
        if(p == null) {
            throw new BPException("PROCESS_NOT_FOUND", new BPException.WEP("processId", processId));
        }
        boolean hasRight = checkUserCanViewProcess(user.getId(), processId);
        if(!hasRight) {
            throw new BPException("NO_RIGHTS");
        }
        // The guid is searched in a fixed order: process attributes, then each activity's
        // attributes, then file-valued variables. The first match wins, so a guid present in two
        // places resolves to the process-level copy.
        for(ProcessAttribute pa : p.getAttributes()) {
            if(pa.getFile() != null && pa.getFile().getGuid().equals(guid)) {
                file = pa.getFile();
                break;
            }
        }
        if(file == null) {
            // The labelled break ends both loops on the first match, so no later activities are
            // scanned.
            activities:
            for(Activity a : p.getActivities()) {
                if(file == null) {
                    for (ActivityAttribute aa : a.getAttributes()) {
                        if(aa.getFile() != null && aa.getFile().getGuid().equals(guid)) {
                            file = aa.getFile();
                            break activities;
                        }
                    }
                }
            }
        }
        if(file == null) {
            for(ProcessVariable pv : p.getVariables()) {
                if(pv.getFileValue() != null && pv.getFileValue().getGuid().equals(guid)) {
                    file = pv.getFileValue();
                    break;
                }
            }
        }
        // A miss in all three places raises FILE_NOT_FOUND, not the HPM_FILE_NOT_FOUND code that
        // deleteProcessFile uses.
        if(file == null) {
            throw new BPException("FILE_NOT_FOUND", new BPException.WEP("guid", guid));
        }
        return file;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteActivityFile(Long processId, Long activityId, String guid, User user) throws BPException {
        // The activity is write-locked before the rights check, so any concurrent change that
        // locks it waits for this transaction to finish.
        Activity activity = entityManager.find(Activity.class, activityId, LockModeType.PESSIMISTIC_WRITE);
        if(activity == null) {
            throw new BPException("ACTIVITY_NOT_FOUND", new BPException.WEP("activityId", activityId));
        }
        // Here the test is whether the user may perform the activity, not merely view its process
        // as in deleteProcessFile.
        boolean hasRight = user.hasRight(ProcessesModule.PROCESSES_ADMIN) ||
                processService.userCanPerformActivity(activityId, user.getId());
        if(!hasRight) {
            throw new BPException("NO_RIGHTS");
        }
        // An activity that belongs to another process is reported as not found, so the processId
        // in the request must match the activity's own process.
        if(!activity.getProcess().getId().equals(processId)) {
            throw new BPException("ACTIVITY_NOT_FOUND", new BPException.WEP("activityId", activityId));
        }

        boolean found = false;
        ActivityAttribute aa = null;
        for(ActivityAttribute pa : activity.getAttributes()) {
            if(pa.getFile() != null && pa.getFile().getGuid().equals(guid)) {
                aa = pa;
                found = true;
                break;
            }
        }

        // Only the first attribute that carries the guid is dropped from the activity's
        // collection, and the file entity behind it is removed.
        if(!found) {
            throw new BPException("FILE_NOT_FOUND", new BPException.WEP("guid", guid));
        } else {
            activity.getAttributes().remove(aa);
            entityManager.remove(aa.getFile());
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean checkUserCanPerformActivityTemplate(long userId, long activityTemplateId) throws BPException {
        List<UserPosition> userPositions = positionsService.getUserPositions(userId);
        HPMActivityTemplate activityTemplate = commonRepository.getStateful(HPMActivityTemplate.class,
                activityTemplateId,
                "positions",
                "users");
        if(activityTemplate == null) {
            throw new BPException("HPM_ACTIVITY_TEMPLATE_NOT_FOUND",
                    new BPException.WEP("activityTemplateId", activityTemplateId));
        }

        // A template that is permitted for its owner returns true for any userId, without
        // comparing the user to anyone.
        if(activityTemplate.isPermittedForOwner()) {
            return true;
        }

        // Direct user grants are tried before position grants, and a null collection is treated as
        // granting nothing.
        if(activityTemplate.getUsers() != null) {
            for(User u : activityTemplate.getUsers()) {
                if(u.getId().equals(userId)) {
                    return true;
                }
            }
        }

        // Matching is by position id: a user holding positions 5 and 7 passes when the template
        // lists position 7. The nested loops make up to templatePositions × userPositions
        // comparisons.
        if(activityTemplate.getPositions() != null) {
            for(Position pa : activityTemplate.getPositions()) {
                for(UserPosition up : userPositions) {
                    if(up.getPosition().getId().equals(pa.getId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addInformation(long processId, Map<String, Object> information, User user) throws BPException {
        // The process is write-locked because new file attributes and comment changes are attached
        // to it and to its activities.
        bps.module.bp.model.Process p = entityManager.find(bps.module.bp.model.Process.class, processId,
                LockModeType.PESSIMISTIC_WRITE);
        if(p == null) {
            throw new BPException("PROCESS_NOT_FOUND", new BPException.WEP("processId", processId));
        }
        boolean hasRights = checkUserCanViewProcess(user.getId(), processId);
        if(!hasRights) {
            throw new BPException("ACCESS_DENIED", "errors.access_denied");
        }

        // The information map is loose: "files" must hold a List of BPSFile and "comment" must
        // hold a String, otherwise a ClassCastException results. Both keys are optional.
        List<BPSFile> files = (List<BPSFile>) information.get("files");
        if(files != null) {
            for(BPSFile file : files) {
                // Null entries and files without a name are skipped silently. Each kept file is
                // persisted together with a new "FILE" attribute that points at it and at this
                // process.
                if(file != null && file.getName() != null) {
                    ProcessAttribute pa = new ProcessAttribute();
                    pa.setProcess(p);
                    pa.setName("FILE");
                    pa.setFile(file);
                    entityManager.persist(file);
                    entityManager.persist(pa);
                }
            }
        }
        String comment = (String)information.get("comment");
        // The comment goes onto every activity whose status is 0, so several such activities each
        // receive the same text, and with none the comment is simply dropped.
        if(comment != null) {
            for(Activity a : p.getActivities()) {
                if(a.getStatus() == 0) {
                    ActivityAttribute aa = null;
                    // An existing attribute named COMMENT, matched in any letter case, is reused:
                    // the first one found is overwritten rather than a second one being added.
                    if(a.getAttributes() != null && a.getAttributes().size() != 0) {
                        for (int i = 0; i < a.getAttributes().size(); i++) {
                            if("COMMENT".equalsIgnoreCase(a.getAttributes().get(i).getName())) {
                                aa = a.getAttributes().get(i);
                                break;
                            }
                        }
                    }
                    // The user is recorded only when the attribute is created, so overwriting an
                    // existing comment keeps its first author. Because the new attribute is
                    // already managed, the text set below still reaches the database on commit.
                    if(aa == null) {
                        aa = new ActivityAttribute();
                        aa.setName("COMMENT");
                        aa.setUser(user);
                        aa.setActivity(a);
                        entityManager.persist(aa);
                    }
                    aa.setText(comment);
                    aa.setsValue(comment);
                }
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reassignActivity(long activityId, User user, List<Position> positions, List<User> users, String comment) throws BPException {
        // At least one position or user is required; otherwise the activity would be left with no
        // permissions once the old ones are cleared below.
        if((positions == null || positions.size() == 0) && (users==null || users.size() == 0)) {
            throw new BPException("NO_PERMISSIONS_DEFINED", "bp.exception.NO_PERMISSIONS_DEFINED");
        }
        Activity activity = entityManager.find(Activity.class, activityId, LockModeType.PESSIMISTIC_WRITE);
        boolean hasRights = processService.userCanPerformActivity(activityId, user.getId());
        if(!hasRights) {
            throw new BPException("ACCESS_DENIED", "errors.access_denied");
        }
        // Existing permissions are removed, not merged, so the given positions and users replace
        // the previous assignment entirely.
        for(Permission permission : activity.getPermissions()) {
            entityManager.remove(permission);
        }
        activity.getPermissions().clear();
        List<User> usersToNotify = new ArrayList<>();
        if(positions != null) {
            // Every holder of each listed position is queued for notification. Because
            // usersToNotify is a List, someone who holds two listed positions, or who is also
            // listed as a user, is added more than once.
            for (Position pos : positions) {
                Permission permission = new Permission();
                permission.setAllow(1);
                permission.setActivity(activity);
                permission.setPosition(pos);
                activity.getPermissions().add(permission);
                usersToNotify.addAll(positionsService.getUsersWithPosition(pos.getId()));
            }
        }
        if(users != null) {
            for(User u : users) {
                Permission permission = new Permission();
                permission.setAllow(1);
                permission.setActivity(activity);
                permission.setUser(u);
                usersToNotify.add(u);
                activity.getPermissions().add(permission);
            }
        }

        activity.setCreateDate(new Date());

        // The reassignment is recorded as a "REASSIGN" attribute holding the comment, the acting
        // user and the time. It is added to the activity's collection rather than persisted
        // directly.
        ActivityAttribute activityAttribute = new ActivityAttribute();
        activityAttribute.setActivity(activity);
        activityAttribute.setName("REASSIGN");
        activityAttribute.setText(comment);
        activityAttribute.setUser(user);
        activityAttribute.setDateValue(new Date());
        activity.getAttributes().add(activityAttribute);
        // The flush writes the new permissions and the attribute before the notification service
        // recalculates the process status and sends notifications.
        entityManager.flush();

        processNotificationService.calculateProcessNotificationStatus(activity.getProcess().getId());
        processNotificationService.sendManualNotifications(activity.getProcess().getId(), usersToNotify, null);
    }

    @Override
    @Transactional(readOnly = true)
    public byte[] variablesToExcel(long processId, User user) throws BPException {
        // The process is loaded without a lock because the export only reads it.
        bps.module.bp.model.Process process = entityManager.find(bps.module.bp.model.Process.class, processId, LockModeType.NONE);
        Document document = new Document();
        // The document is a two-column Variable/Value table. The process title is its title and
        // header and the process description its footer, and documentService turns it into XLSX
        // bytes at the end.
        document.setTitle(process.getTitle())
                .setHeader(new DocumentText().setText(process.getTitle()))
                .setFooter(new DocumentText().setText(process.getDescription()))
                .setTable(new DocumentTable()
                        .setHeader(new DocumentTableHeaderRow()
                                .addCell(new DocumentTableHeaderCell().setValue("Variable"))
                                .addCell(new DocumentTableHeaderCell().setValue("Value")))
                        .setBody(new ArrayList<DocumentTableBodyRow>()));

        // Variables that HPMTags hides from this user produce no row, so the sheet shows only what
        // the user may see.
        for(ProcessVariable var : process.getVariables()) {
            if(!HPMTags.isVariableVisibleForUser(var, user)) {
                continue;
            }
            DocumentTableBodyRow row = new DocumentTableBodyRow();
            document.getTable().getBody().add(row);
            row.addCell(new DocumentTableCell().setValue(var.getTitle()));
            // A null boolean prints as "false". Types not handled below, such as FILE, get no
            // value cell, so their row holds only the title.
            if(var.getType() == ProcessVariable.T_BOOLEAN) {
                row.addCell(new DocumentTableCell().setValue((var.getBoolean() != null && var.getBoolean()) ? "true" : "false"));
            } else if(var.getType() == ProcessVariable.T_DATE) {
                row.addCell(new DocumentTableCell().setValue(DateUtils.formatDate(var.getDate(), false)));
            } else if(var.getType() == ProcessVariable.T_DATETIME) {
                row.addCell(new DocumentTableCell().setValue(DateUtils.formatDate(var.getDateTime(), true)));
            } else if(var.getType() == ProcessVariable.T_DOUBLE) {
                row.addCell(new DocumentTableCell().setValue(var.getDouble()));
            } else if(var.getType() == ProcessVariable.T_LONG) {
                row.addCell(new DocumentTableCell().setValue(var.getLong()));
            } else if(var.getType() == ProcessVariable.T_SET || var.getType() == ProcessVariable.T_STRING) {
                // SET and STRING values are both read from getValue and cast to String.
                row.addCell(new DocumentTableCell().setValue((String)var.getValue()));
            } else if(var.getType() == ProcessVariable.T_USER) {
                // A missing user gives an empty cell, whereas a missing time gives a null value.
                row.addCell(new DocumentTableCell().setValue(var.getUser() == null ? "" : var.getUser().getNameLF()));
            } else if(var.getType() == ProcessVariable.T_TIME) {
                // The time pattern comes from the "time-format" message, and
                // DateTimeFormatter.ofPattern throws IllegalArgumentException if that pattern is
                // invalid.
                final String timeFormat = MessageUtils.getMessage("time-format");
                LocalTime value = var.getTime();
                row.addCell(new DocumentTableCell().setValue(value == null ? null : DateTimeFormatter.ofPattern(timeFormat).format(value)));
            }
        }
        return documentService.getXlsx(document);
    }


    @Override
    public byte[] exportVariableToICalendar(long processId, long processVariableId, User user) throws BPException {
        // The process is loaded together with the listed associations, including the variables
        // that every loop below walks.
        bps.module.bp.model.Process process = commonRepository.getStateful(
                bps.module.bp.model.Process.class, processId,
                new String[] {"activities", "attributes", "template", "template.attributes", "activities.permissions",
                "activities.attributes", "variables"});

        // A missing process is reported as ACCESS_DENIED, not as not found.
        if(process == null) {
            throw new BPException("ACCESS_DENIED", "errors.access_denied");
        }

        ProcessVariable processVariableEventDate = null;
        if(process.getVariables() != null) {
            for(ProcessVariable pv : process.getVariables()) {
                // The variable must belong to this process, be flagged for event export, and be of
                // type DATE or DATETIME; any other case ends in the same ACCESS_DENIED.
                if(pv.getId().equals(processVariableId) && pv.getExportEvent() == Boolean.TRUE &&
                        (pv.getType() == ProcessVariable.T_DATETIME ||
                                pv.getType() == ProcessVariable.T_DATE)) {
                    processVariableEventDate = pv;
                    break;
                }
            }
        }

        if(processVariableEventDate == null) {
            throw new BPException("ACCESS_DENIED", "errors.access_denied");
        }
        // A DATETIME variable is read with getDateTime and a DATE variable with getDate; an empty
        // value is reported by the variable's title.
        Date eventDate = processVariableEventDate.getType() == ProcessVariable.T_DATETIME ? processVariableEventDate.getDateTime()
                : processVariableEventDate.getDate();
        if(eventDate == null) {
            throw new BPException("HPM_MANDATORY_VARIABLE_NOT_SPECIFIED", new BPException.WEP("variable", processVariableEventDate.getTitle()));
        }

        StringBuilder sbDescription = new StringBuilder();
        LocalTime startTimeVariableValue = null;
        LocalTime endTimeVariableValue = null;
        // The setting is a comma-separated list of variable names to copy into the description. An
        // entry written name=startTimeVariable or name=endTimeVariable also picks the TIME
        // variable for the event's start or end. For example,
        // "room,begin=startTimeVariable,finish=endTimeVariable" lists room, begin and finish, with
        // begin giving the start time and finish the end time. Entries are not trimmed.
        if(!StringUtils.isEmpty(processVariableEventDate.getExportEventAddCustomVariables())) {
            String[] fieldsNames = processVariableEventDate.getExportEventAddCustomVariables().split(",");
            String startTimeVariableName = null;
            String endTimeVariableName = null;
            int indexCharEquals;
            Set<String> fieldsNamesSet = new HashSet<>();
            for (String fieldName : fieldsNames) {
                indexCharEquals = fieldName.indexOf('=');
                if (indexCharEquals >= 0) {
                    String part1 = fieldName.substring(0, indexCharEquals);
                    String part2 = fieldName.substring(indexCharEquals + 1);
                    // Only the first start role and the first end role are kept. Any other text
                    // after '=' is ignored, but the name before it is still listed.
                    if (startTimeVariableName == null && "startTimeVariable".equals(part2)) {
                        startTimeVariableName = part1;
                    } else if (endTimeVariableName == null && "endTimeVariable".equals(part2)) {
                        endTimeVariableName = part1;
                    }
                    fieldsNamesSet.add(part1);
                } else {
                    fieldsNamesSet.add(fieldName);
                }
            }
            // Description values use these fixed patterns, unlike variablesToExcel, which reads
            // its time pattern from the message bundle.
            SimpleDateFormat datetimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
            if (startTimeVariableName != null || endTimeVariableName != null) {
                // A role variable counts only when its type is TIME. Otherwise its value stays
                // null and the event date's own time is kept.
                for (ProcessVariable pv : process.getVariables()) {
                    if (startTimeVariableName != null && startTimeVariableName.equals(pv.getName()) && pv.getType() == ProcessVariable.T_TIME) {
                        startTimeVariableValue = pv.getTime();
                    } else if (endTimeVariableName != null && endTimeVariableName.equals(pv.getName()) && pv.getType() == ProcessVariable.T_TIME) {
                        endTimeVariableValue = pv.getTime();
                    }
                }
            }
            for(ProcessVariable pv : process.getVariables()) {
                // Listed variables appear in process order, not list order, and only when visible
                // to the user. Each becomes "name : value; ", so a LONG variable count holding 3
                // gives "count : 3; ". Time-role variables are listed too.
                if (!fieldsNamesSet.contains(pv.getName()) || !HPMTags.isVariableVisibleForUser(pv, user)) {
                    continue;
                }
                sbDescription.append(pv.getName()).append(" : ");
                switch (pv.getType()) {
                    case ProcessVariable.T_BOOLEAN: {
                        // A null boolean is appended as "null", as are null DOUBLE, SET, LONG and
                        // STRING values, while null dates, users, files and times leave the value
                        // empty.
                        sbDescription.append(pv.getBoolean());
                        break;
                    }
                    case ProcessVariable.T_DATE: {
                        Date dt = pv.getDate();
                        if (dt != null) {
                            sbDescription.append(dateFormat.format(dt));
                        }
                        break;
                    }
                    case ProcessVariable.T_DATETIME: {
                        Date dt = pv.getDateTime();
                        if (dt != null) {
                            sbDescription.append(datetimeFormat.format(dt));
                        }
                        break;
                    }
                    case ProcessVariable.T_DOUBLE:
                    case ProcessVariable.T_SET:
                    case ProcessVariable.T_LONG:
                    case ProcessVariable.T_STRING: {
                        sbDescription.append(pv.getValue());
                        break;
                    }
                    case ProcessVariable.T_USER: {
                        User usr = pv.getUser();
                        if (usr != null) {
                            sbDescription.append(usr.getNameLF());
                        }
                        break;
                    }
                    case ProcessVariable.T_FILE: {
                        BPSFile bpsFile = pv.getFileValue();
                        if (bpsFile != null) {
                            sbDescription.append(bpsFile.getName());
                        }
                        break;
                    }
                    case ProcessVariable.T_TIME: {
                        LocalTime localTime = pv.getTime();
                        if (localTime != null) {
                            sbDescription.append(timeFormat.format(localTime));
                        }
                        break;
                    }
                }
                sbDescription.append("; ");
            }
        }
        Calendar vCalendar = new Calendar();
        // add mandatory attributes
        vCalendar.getProperties().add(new ProdId("-//Example Corp//BPS//EN"));
        vCalendar.getProperties().add(Version.VERSION_2_0);
        vCalendar.getProperties().add(CalScale.GREGORIAN);

        VEvent currentEvent = null;
        // The stored Date is read in the server's default zone, and both start and end are built
        // from this one local date-time. With date 10.03, start 09:30 and end 11:00, the event
        // runs from 09:30 to 11:00 on 10.03, and an end time of 08:00 would also land on 10.03.
        LocalDateTime localDateTimeEvent = eventDate.toInstant().atZone(
                        ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime valueEndTmpLocalDateTime = localDateTimeEvent;
        LocalDateTime valueEndLocalDateTime = null;
        if(startTimeVariableValue != null) {
            localDateTimeEvent = localDateTimeEvent
                    .withHour(startTimeVariableValue.getHour())
                    .withMinute(startTimeVariableValue.getMinute())
                    .withSecond(startTimeVariableValue.getSecond());
        }
        // The event has a time when the variable is DATETIME or a start time was found; a plain
        // DATE with no start time becomes a date-only start.
        boolean hasStartTime = processVariableEventDate.getType() == ProcessVariable.T_DATETIME || startTimeVariableValue != null;
        if(endTimeVariableValue != null) {
            valueEndLocalDateTime = valueEndTmpLocalDateTime
                    .withHour(endTimeVariableValue.getHour())
                    .withMinute(endTimeVariableValue.getMinute())
                    .withSecond(endTimeVariableValue.getSecond());
        }

        net.fortuna.ical4j.model.Date firstDateParameter = null;
        if(hasStartTime) {
            // Timed starts go back to an instant through the system zone, whereas date-only starts
            // are converted at UTC instead.
            firstDateParameter = new DateTime(Date.from(localDateTimeEvent.atZone(ZoneId.systemDefault()).toInstant()));
        } else {
            firstDateParameter = new net.fortuna.ical4j.model.Date(Date.from(localDateTimeEvent.toInstant(ZoneOffset.UTC)));
        }
        currentEvent = new VEvent();
        if(hasStartTime) {
            // The second argument asks ical4j to write the timed start in UTC form.
            currentEvent.getProperties().add(new DtStart(firstDateParameter, true));
        } else {
            currentEvent.getProperties().add(new DtStart(firstDateParameter));
        }

        // DTEND is written only when an end-time variable was found; otherwise the event carries
        // only its start.
        if(valueEndLocalDateTime != null) {
            currentEvent.getProperties().add(new DtEnd(new DateTime(Date.from(valueEndLocalDateTime.atZone(ZoneId.systemDefault()).toInstant())), true));
        }
        // The summary joins the title and the description, and a missing one prints as "null".
        currentEvent.getProperties().add(new Summary("Title: " + process.getTitle() + "; " + "Description: " + process.getDescription()));
        currentEvent.getProperties().add(new Description(sbDescription.toString()));
        currentEvent.getProperties().add(new Categories("BUSINESS"));
        // генерация свойства UID
        UidGenerator ug = new UidGenerator(null, "BPS-" + processVariableEventDate.getId());
        currentEvent.getProperties().add(ug.generateUid());
        vCalendar.getComponents().add(currentEvent);
        try {
            // The false argument turns off ical4j validation. Long lines are folded into an
            // in-memory buffer that is returned as UTF-8 bytes, and an IOException becomes a
            // BPException carrying its message.
            CalendarOutputter calendarWriter = new CalendarOutputter(false);
            StringBuilderWriter stringBuilderWriter = new StringBuilderWriter();
            FoldingWriter foldingWriter = new FoldingWriter(stringBuilderWriter);

            calendarWriter.output(vCalendar, foldingWriter);
            return stringBuilderWriter.toString().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BPException("document_generation.exception", "errors.any",
                    new BPException.WEP("error", e.getMessage()));
        }
    }
}
