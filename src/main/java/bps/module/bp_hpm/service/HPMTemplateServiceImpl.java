/*
 * Imports HPM process templates from an uploaded .xls workbook, and serves stored template files
 * and the templates shown on the start screen. Both save methods follow the same path. They
 * persist the supplied files, check title and code uniqueness, and either create a new Template
 * version or edit the existing one, then save it. When a plan file is given, they read the plan
 * workbook in ordered passes: activities from the first sheet, variables from the "variables"
 * sheet, presets from "Variable Values Templates", then actors and actions. Finally they hand the
 * workbook to every processor from the engine and persist the activity templates. Later passes
 * read the activity-name map and variable lists that earlier passes fill, so the passes must keep
 * this order.
 */
package bps.module.bp_hpm.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp.model.Template;
import bps.module.bp.model.TemplateAttribute;
import bps.module.bp_hpm.component.HPMActivityProcessor;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.model.HPMVariable;
import bps.module.bp_hpm.util.XLSUtils;
import bps.module.org.model.Position;
import bps.module.org.repository.PositionsRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.cellwalk.CellHandler;
import org.apache.poi.ss.util.cellwalk.CellWalk;
import org.apache.poi.ss.util.cellwalk.CellWalkContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. It loads, locks and persists entities through the injected EntityManager,
 * and uses CommonRepository for filtered lookups and for the save that records the acting user.
 */
@Service
public class HPMTemplateServiceImpl implements HPMTemplateService {
    
    @Autowired
    private EntityManager entityManager;
    
    @Autowired
    private UsersRepository usersRepository;
    
    @Autowired
    private PositionsRepository positionRepository;
    
    /**
     * Supplies the activity processors, both for validating each activity's type column and for
     * the final step where each processor reads its own parts of the workbook.
     */
    @Autowired
    private HPMProcessEngine processEngine;
    
    @Autowired
    private CommonRepository commonRepository;
    
    /**
     * Returns the file stored under the named attribute of the template, or null when the
     * template, the attribute or its file is missing.
     */
    @Override
    @Transactional
    public BPSFile getFileTemplateAttribute(Long templateId, String attributeName) {
        BPSFile result = null;
        // find returns null for an unknown id, which leaves result null rather than throwing.
        Template template = entityManager.find(Template.class, templateId);
        if (template != null) {
            // Attribute names written by the save methods include "plan", "flowchart",
            // "description", "logo" and "view"; only the file-bearing ones yield a non-null result
            // here.
            TemplateAttribute ta = template.getAttribute(attributeName);         
            if (ta != null) {
                result = ta.getFile();
                if (result!=null && result.getContent()!=null){
                    // touch the content so it is loaded inside the transaction
                    result.getContent().getBytes();
                }
            }
        }
        return result;
    }
    
    /**
     * Rewrites a comma-separated export field list into the stored form
     * "name,name=startTimeVariable,...". The first entry mapped to startTimeVariable and the first
     * mapped to endTimeVariable keep their mapping; every other entry keeps only its name. For
     * example, " Start = startTimeVariable, Foo, Bar=x " becomes
     * "Start=startTimeVariable,Foo,Bar,".
     */
    private String normalizeExportEventFieldsList(String exportEventAddFields) {
        
        // Both callers pass a value only when the export flag is set and the list is non-empty, so
        // null is returned unchanged for other callers.
        if (exportEventAddFields == null){
            return null;
        }
        
        StringBuilder sbExportVariables = new StringBuilder();
        
        // Only commas separate entries here, unlike the actor and visible-for columns, which also
        // accept semicolons.
        final String[] fieldsNames = exportEventAddFields.split(",");

        // These remember whether the start and end mappings were already taken, so a second
        // "X=startTimeVariable" falls through to the name-only branch.
        String startTimeVariableName = null;
        String endTimeVariableName = null;
        
        for (String field: fieldsNames){
            if (!StringUtils.isEmpty(field)){
                field = field.trim();
                // An entry without '=' is copied as-is after trimming.
                int indexCharEquals = field.indexOf('=');
                if (indexCharEquals >=0 ){
                    String part1 = field.substring(0, indexCharEquals).trim();
                    String part2 = field.substring(indexCharEquals+1).trim();
                    if (startTimeVariableName==null && "startTimeVariable".equals(part2)){
                        startTimeVariableName = part1;
                        sbExportVariables.append(startTimeVariableName).append('=').append("startTimeVariable").append(',');                            
                    } else if (endTimeVariableName==null && "endTimeVariable".equals(part2)){
                        endTimeVariableName = part1;
                        sbExportVariables.append(endTimeVariableName).append('=').append("endTimeVariable").append(',');
                    } else {
                        // For a value other than the two markers, or a repeated marker, the
                        // right-hand side is dropped, so "Bar=x" is stored as "Bar".
                        sbExportVariables.append(part1).append(',');
                    }
                } else {
                    sbExportVariables.append(field).append(',');
                }
            }
        }

        // A non-empty result always ends with a trailing comma, since every kept entry appends
        // one.
        return sbExportVariables.toString();
    }
    
    /**
     * Validates a visible-for list of prefixed position codes against the position repository and
     * returns it as "prefix:code," entries. rowNum is the sheet's 0-based row index and is
     * reported 1-based in errors. For example, "POS:A1; tm:b2" becomes "pos:<stored code of
     * a1>,tm:<stored code of b2>,".
     */
    private String normalizePositionsVisibleForList(String sheetName, int rowNum, String positionsVisibleFor) throws BPException {
        
        // A null cell value passes through, so the variable stores null for its visible-for list.
        if (positionsVisibleFor == null){
            return null;
        }
        
        StringBuilder sbPositionsVisibleFor = new StringBuilder();
    
        // Entries may be separated by commas or semicolons, which may be mixed in one cell.
        final String[] permittedRoles = positionsVisibleFor.split("[,;]");

        for (String perm : permittedRoles) {

            // The entry is lowercased before matching, so prefixes match in any case and the
            // position code is looked up in lowercase.
            perm = perm.trim().toLowerCase();
            
            // Empty entries, such as the one after a trailing separator, are skipped and not
            // treated as unknown.
            if (!perm.isEmpty()){
            
                // These are the same four prefixes accepted in the first sheet's actor column.
                String allowedPrefixes[] = new String[]{"tm", "rl", "tg", "pos"};

                boolean found = false;
                String foundPrefix = null;
                String foundPosCode = null;

                for (String prefix : allowedPrefixes) {
                    if (perm.startsWith(prefix + ":")) {                    
                        found = true;
                        foundPrefix = prefix;
                        // The code is everything after "prefix:", for example "a12" from
                        // "pos:a12". A code with no matching position aborts the whole import.
                        Position pos = positionRepository.findByCode(perm.substring(prefix.length() + 1));
                        if (pos == null) {
                            throw new BPException("HPM_TEMPLATE_POSITION_NOT_FOUND",
                                    new BPException.WEP("position", perm),
                                    new BPException.WEP("sheet", sheetName),
                                    new BPException.WEP("row", rowNum + 1));
                        }
                        // The stored entry uses the code as returned by the repository, not the
                        // lowercased text from the sheet.
                        foundPosCode = pos.getCode();
                        break;
                    }
                }

                // Unlike the actor column, any non-empty entry here must carry one of the
                // prefixes, even one without a colon.
                if (!found) {
                    throw new BPException("HPM_TEMPLATE_UNKNOWN_PREFIX",
                            new BPException.WEP("prefix", perm),
                            new BPException.WEP("sheet", sheetName),
                            new BPException.WEP("row", rowNum+1));
                }

                sbPositionsVisibleFor.append(foundPrefix).append(':').append(foundPosCode).append(',');
            }
        }
        // Returns an empty string when every entry was blank.
        return sbPositionsVisibleFor.toString();
    }

    /**
     * Creates a template, or updates one by id, and when a plan workbook is given builds its
     * activity templates, variables, actors and actions from it. Exception is listed in
     * rollbackFor, so any exception thrown out of the method, BPException included, rolls back the
     * saved template, the deleted flag on the old version and the persisted files.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, BPException.class})
    public void saveHPMTemplateFromExcel(
            Long templateId,
            String title,
            String code,
            String shortDescription,
            User user,
            String view,
            boolean showOnStartScreen,
            boolean cannotBeStartedDirectly,
            BPSFile plan,
            BPSFile flowchart,
            BPSFile description,
            BPSFile logo)
            throws BPException {

        // Creating a template requires a plan. An update without a plan only changes the
        // template's metadata and files and skips all workbook parsing.
        if (templateId == null && plan == null) {
            throw new BPException("HPM_PROCESS_TEMPLATE_FILE_MUST_BE_SPECIFIED");
        }

        // A fresh Template starts at version 1. It is replaced by the loaded one when an update
        // brings no new plan.
        Template t = new Template();
        t.setVersion(1);
        // The flowchart is persisted only when its content holds at least one byte. The other
        // three files are persisted whenever they are non-null.
        if (flowchart != null && flowchart.getContent() != null
                && flowchart.getContent().getBytes() != null
                && flowchart.getContent().getBytes().length > 0) {
            // The content entity is persisted before the file entity that holds it.
            entityManager.persist(flowchart.getContent());
            entityManager.persist(flowchart);
        }

        if (description != null) {
            entityManager.persist(description.getContent());
            entityManager.persist(description);
        }

        if (plan != null) {
            entityManager.persist(plan.getContent());
            entityManager.persist(plan);
        }

        if (logo != null) {
            entityManager.persist(logo.getContent());
            entityManager.persist(logo);
        }
        
        // Title uniqueness counts only non-deleted templates, so old versions marked deleted do
        // not block reuse of their title.
        Template existingTitle = commonRepository.find(Template.class,
                new Filter().where(Condition.equal("deleted", false), Condition.equal("title", title)));
        // A match on the same id is allowed. For example, updating template 5 with its own
        // unchanged title passes, while creating a new template with that title throws.
        if (existingTitle != null && (templateId == null || !existingTitle.getId().equals(templateId))) {
            throw new BPException("HPM_TEMPLATE_TITLE_EXISTS",
                    new BPException.WEP("template", templateId));
        }

        if (templateId != null) {

            // The pessimistic read lock on the existing row is held until the transaction ends,
            // while the replacement version is built.
            Template dbt = entityManager.find(Template.class, templateId, LockModeType.PESSIMISTIC_READ);
            if (dbt == null) {
                throw new BPException("HPM_TEMPLATE_NOT_FOUND", new BPException.WEP("template", templateId));
            }

            // A new plan creates a new Template row and marks the old one deleted, so the
            // uniqueness checks and the start-screen query skip it. For example, version 3 becomes
            // deleted and the new row gets version 4.
            if (plan != null) {
                dbt.setDeleted(true);
                t.setVersion(dbt.getVersion() + 1);
            } else {
                // Without a plan the loaded entity itself is edited, so its existing attributes,
                // activities and plan stay in place.
                t = dbt;
            }
            // On update the code always comes from the stored template, and the code argument is
            // ignored.
            t.setCode(dbt.getCode());
            // Files not supplied are taken over from the old version's attributes, so a new
            // version keeps its flowchart, description and logo. The plan needs no carry-over:
            // with no new plan the old row itself is kept.
            if (flowchart == null) {
                TemplateAttribute ta = dbt.getAttribute("flowchart");
                if (ta != null) {
                    flowchart = ta.getFile();
                }
            }
            if (description == null) {
                TemplateAttribute ta = dbt.getAttribute("description");
                if (ta != null) {
                    description = ta.getFile();
                }
            }
            if (logo == null) {
                TemplateAttribute ta = dbt.getAttribute("logo");
                if (ta != null) {
                    logo = ta.getFile();
                }
            }

        } else {
            // Only a new template needs a code, and that code must be unique among non-deleted
            // templates.
            if (StringUtils.isEmpty(code)) {
                throw new BPException("bp.exception.HPM_TEMPLATE_CODE_EMPTY");
            }
            Template existingCode = commonRepository.find(Template.class, 
                    new Filter().where(Condition.equal("deleted", false), Condition.equal("code", code)));
            if (existingCode != null){
                throw new BPException("HPM_TEMPLATE_CODE_EXISTS",
                    new BPException.WEP("code", code));
            }
        }
        
        // The engine id marks the template as HPM; getStartScreenTemplates filters on it.
        t.setProcessEngineId(HPMProcessEngine.id);
        t.setTitle(title);
        t.setCannotBeStartedDirectly(cannotBeStartedDirectly);
        if (templateId == null) {
            t.setCode(code);
        }
        t.setDescription(shortDescription);
        // The "view" attribute holds the view name in its string value and the start-screen flag
        // in its boolean value. getStartScreenTemplates reads that boolean.
        TemplateAttribute taView = t.getAttribute("view");
        if (taView == null) {
            taView = new TemplateAttribute();
            taView.setTemplate(t);
            taView.setName("view");
            t.addAttribute(taView);
        }
        taView.setsValue(view);
        taView.setbValue(showOnStartScreen);

        // These arrays are parallel: the entry at each index in files is stored under the attribute
        // name at the same index in attributeNames.
        final BPSFile[] files = new BPSFile[]{plan, flowchart, description, logo};
        final String[] attributeNames = new String[]{"plan", "flowchart", "description", "logo"};

        // Each non-null file is attached under its name. A null entry leaves any existing
        // attribute of that name untouched.
        for (int i = 0; i < files.length; i++) {

            if (files[i] != null) {
                // An existing attribute of the same name is reused, so editing in place does not
                // create a second "plan" or "logo" attribute.
                TemplateAttribute ta = t.getAttribute(attributeNames[i]);
                if (ta == null) {
                    ta = new TemplateAttribute();
                    ta.setName(attributeNames[i]);
                    ta.setTemplate(t);
                    t.addAttribute(ta);
                }
                ta.setFile(files[i]);
            }
        }

        // The template is saved before the workbook is parsed, so the activity templates built
        // below refer to an already saved template.
        commonRepository.save(t, user);


        if (plan != null) {

            java.io.ByteArrayInputStream bais
                    = new ByteArrayInputStream(plan.getContent().getBytes());


            // HSSFWorkbook reads only the binary .xls format. A read failure is reported as a
            // BPException carrying the I/O message.
            HSSFWorkbook wb;
            try {
                wb = new HSSFWorkbook(bais);
            } catch (IOException ex) {
                throw new BPException("HPM_TEMPLATE_FILE_READ_EXCEPTION",
                        new BPException.WEP("source", ex.getMessage()));
            }

            // The first sheet is the process plan. Its row 0 is a header, whose cells from column
            // 3 onward name the actions.
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.getSheetAt(0);
            org.apache.poi.hssf.usermodel.HSSFRow headRow = sheet.getRow(0);

            // The map's keys are trimmed activity names from column 0. Every later pass, and each
            // processor, resolves activities through this map.
            Map<String, HPMActivityTemplate> activityTemplateMap = new HashMap<String, HPMActivityTemplate>();

            // First pass: it registers every named activity, so that the second pass can link
            // actions to activities on any row, earlier or later. getLastRowNum is the last row
            // index, inclusive.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {

                final org.apache.poi.hssf.usermodel.HSSFRow row = sheet.getRow(i);
                // getRow returns null for rows never written, which are skipped in every pass.
                if (row != null) {
                    String name = XLSUtils.getStringValue(row, 0);
                    if (!"".equals(name.trim())) {
                        HPMActivityTemplate activityTemplate = new HPMActivityTemplate();
                        activityTemplate.setName(name.trim());
                        // The activity type in column 1 is optional, but a non-empty type must
                        // name a processor the engine knows, or the import fails.
                        final String activityType = XLSUtils.getStringValue(row, 1).trim();
                        if (!StringUtils.isEmpty(activityType)) {
                            if (processEngine.getProcessor(activityType) == null) {
                                throw new BPException("HPM_ACTIVITY_PROCESSOR_NOT_FOUND",
                                        new BPException.WEP("atp", activityType));
                            }
                        }
                        activityTemplate.setActivityType(activityType);
                        // pos is the row index minus one, not a running count. For example,
                        // activities on rows 1 and 3 with row 2 empty get pos 0 and 2. Row 1
                        // always has pos 0, which marks the start activity.
                        activityTemplate.setPos(i - 1);
                        activityTemplate.setTemplate(t);
                        // A duplicate name replaces the earlier entry, and only the last row with
                        // that name is kept. The key is the trimmed name, as the second pass looks
                        // it up.
                        activityTemplateMap.put(activityTemplate.getName(), activityTemplate);
                    }
                }
            }

            // variables

            final HSSFSheet variablesSheet = wb.getSheet("variables");
            // Maps a trimmed activity name from the variables sheet's column 0 to its variables,
            // in sheet order. Variables filed under a name that is not on the first sheet are
            // never attached to any activity.
            Map<String, List<HPMVariable>> variablesMap = new HashMap<String, List<HPMVariable>>();

            // Holds every variable name trimmed and lowercased. It is used to validate rows on the
            // presets sheet and "var:" actor entries.
            Set<String> variablesNames = new HashSet<String>();

            // The variables sheet is optional. Without it no activity gets variables, and any
            // "var:" actor entry fails its check.
            if (variablesSheet != null) {

                for (int i = 1; i <= variablesSheet.getLastRowNum(); i++) {
                    final HSSFRow row = variablesSheet.getRow(i);
                    if (row != null) {
                        String activity = XLSUtils.getStringValue(row, 0).trim();

                        if (!"".equals(activity)) {

                            List<HPMVariable> varlist = variablesMap.get(activity);

                            if (varlist == null) {
                                varlist = new ArrayList<HPMVariable>();
                                variablesMap.put(activity, varlist);
                            }

                            HPMVariable v = new HPMVariable();
                            // The name is stored as read, without trimming, while every comparison
                            // against it trims.
                            v.setName(XLSUtils.getStringValue(row, 1));

                            String type = XLSUtils.getStringValue(row, 2);
                            // A variable is mandatory only when column 3 holds exactly "*". Column
                            // 7, the export flag, follows the same rule.
                            v.setMandatory("*".equals(XLSUtils.getStringValue(row, 3)));
                            String defaultValue = XLSUtils.getStringValue(row, 4);
                            v.setTitle(XLSUtils.getStringValue(row, 5));

                            variablesNames.add(v.getName().trim().toLowerCase());
                            
                            final boolean exportEvent = "*".equals(XLSUtils.getStringValue(row, 7));
                            final String exportEventAddFields = XLSUtils.getStringValue(row, 8);

                            String exportEventAddFieldsNormalized = null;
                            
                            // The export field list is normalized only when the flag is set and
                            // the list is non-empty. It is used only by the three date-like types
                            // below.
                            if (exportEvent && !StringUtils.isEmpty(exportEventAddFields)) {
                                exportEventAddFieldsNormalized = normalizeExportEventFieldsList(exportEventAddFields);
                            }
                            
                            final String permittedVisibleForRoles = XLSUtils.getStringValue(row, 9);
                            
                            // Column 9 holds the visible-for list, and a bad prefix or unknown
                            // position aborts the import with this sheet's name and row.
                            v.setPositionsVisibleFor(
                                    normalizePositionsVisibleForList(
                                    variablesSheet.getSheetName(), row.getRowNum(), 
                                    permittedVisibleForRoles));

                            // Column 6 holds the restrictions. A formula cell is read as a cell
                            // range to collect values from; any other cell is taken as literal
                            // text.
                            HSSFCell cell = row.getCell(6);

                            if (cell != null && cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
                                // range
                                String rangeFormula = cell.getCellFormula();
                                if (rangeFormula != null) {
                                    // A range without a sheet name, or naming a sheet the workbook
                                    // lacks, is read from the first sheet.
                                    HSSFSheet refSheet = sheet;
                                    if (rangeFormula.contains("!")) {
                                        // For example, "'Lists'!A1:A3" gives the sheet name
                                        // "Lists" once the quotes are removed.
                                        final String sheetName = rangeFormula.substring(0, rangeFormula.indexOf("!")).replace("'", "");
                                        final HSSFSheet tmpSheet = wb.getSheet(sheetName);
                                        if (tmpSheet != null) {
                                            refSheet = tmpSheet;
                                        }
                                    }
                                    // The full formula, sheet prefix included, is handed to
                                    // CellRangeAddress.valueOf, and only the cell range it
                                    // describes is walked.
                                    CellWalk cw = new CellWalk(refSheet, CellRangeAddress.valueOf(cell.getCellFormula()));
                                    final StringBuilder sb = new StringBuilder();
                                    cw.traverse(new CellHandler() {
                                        @Override
                                        public void onCell(Cell cell, CellWalkContext cellWalkContext) {
                                            String value = "";
                                            // Only string and numeric cells contribute values.
                                            // Blank, boolean, formula and error cells are ignored.
                                            if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                                                value = cell.getStringCellValue();
                                            } else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                                                // Numeric cells are converted through double, so 5
                                                // becomes "5.0".
                                                value = cell.getNumericCellValue() + "";
                                            }
                                            if (!StringUtils.isEmpty(value)) {
                                                if (sb.length() > 0) {
                                                    sb.append(";");
                                                }
                                                sb.append(value);
                                            }
                                        }
                                    });
                                    // For example, range cells "Low", empty, 3 give the
                                    // restrictions "Low;3.0".
                                    v.setRestrictions(sb.toString());
                                }
                            } else {
                                v.setRestrictions(XLSUtils.getStringValue(row, 6));
                            }

                            // The type in column 2 is matched case-insensitively. Most types parse
                            // the default in column 4 through setTypedValue, which may throw
                            // ParseException.
                            try {
                                if ("string".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_STRING);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("password".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_PASSWORD);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("long".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_LONG);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("double".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_DOUBLE);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("date".equalsIgnoreCase(type)) {
                                    // The date, datetime and time types read column 4 as a date
                                    // value rather than as text. Only these three types store the
                                    // export-event flag and field list.
                                    v.setType(ProcessVariable.T_DATE);
                                    v.setDate(XLSUtils.getDateValue(row, 4));
                                    v.setExportEvent(exportEvent);
                                    if (exportEvent) {
                                        v.setExportEventAddCustomVariables(exportEventAddFieldsNormalized);
                                    }
                                } else if ("datetime".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_DATETIME);
                                    v.setDateTime(XLSUtils.getDateValue(row, 4));
                                    v.setExportEvent(exportEvent);
                                    if (exportEvent) {
                                        v.setExportEventAddCustomVariables(exportEventAddFieldsNormalized);
                                    }
                                } else if ("time".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_TIME);
                                    v.setTime(XLSUtils.getTimeValue(row, 4));
                                    v.setExportEvent(exportEvent);
                                    if (exportEvent) {
                                        v.setExportEventAddCustomVariables(exportEventAddFieldsNormalized);
                                    }
                                } else if ("boolean".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_BOOLEAN);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("set".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_SET);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("file".equalsIgnoreCase(type)) {
                                    // The file and user types take no default value from column 4.
                                    v.setType(ProcessVariable.T_FILE);
                                } else if ("user".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_USER);
                                } else {
                                    // An unrecognized or empty type stops the import. The reported
                                    // line is the 1-based row number.
                                    throw new BPException("HPM_UNIVERSAL_001_VARIABLE_TYPE_NOT_FOUND",
                                            new BPException.WEP("type", type),
                                            new BPException.WEP("sheet", variablesSheet.getSheetName()),
                                            new BPException.WEP("line", i + 1)
                                    );
                                }
                            } catch (ParseException pe) {
                                // Any parse failure in the default value is reported with the
                                // variable's name.
                                throw new BPException("HPM_UNIVERSAL_001_VARIABLE_PARSE_ERROR",
                                        new BPException.WEP("variable", v.getName())
                                );
                            }

                            varlist.add(v);

                        }
                    }
                }
            }

            // Variable Values Templates
            final HSSFSheet variableTemplatesSheet = wb.getSheet("Variable Values Templates");
            // This sheet is optional. Its columns are variable name (0), value (1) and preset name
            // (2).
            if (variableTemplatesSheet != null) {
                for (int i = 1; i <= variableTemplatesSheet.getLastRowNum(); i++) {
                    final HSSFRow row = variableTemplatesSheet.getRow(i);
                    if (row != null) {
                        String variableName = XLSUtils.getStringValue(row, 0).trim();
                        if (!"".equals(variableName)) {
                            // Names not declared on the variables sheet are ignored silently; the
                            // match is case-insensitive.
                            if (variablesNames.contains(variableName.toLowerCase())) {
                                String varValue = XLSUtils.getStringValue(row, 1).trim();
                                String templatePreset = XLSUtils.getStringValue(row, 2).trim();
                                for (List<HPMVariable> varlist : variablesMap.values()) {
                                    for (HPMVariable variable : varlist) {
                                        if (variable.getName().trim().equalsIgnoreCase(variableName)) {
                                            if (variable.getTemplatePresets() == null) {
                                                // Presets accumulate in sheet order as "value",
                                                // character 1, "preset", with character 2 between
                                                // entries. For example, rows ("high","Urgent") and
                                                // ("low","Normal") give high\1Urgent\2low\1Normal.
                                                variable.setTemplatePresets(varValue + '\1' + templatePreset);
                                            } else {
                                                variable.setTemplatePresets(variable.getTemplatePresets() + '\2' + varValue + '\1' + templatePreset);
                                            }
                                            // The break leaves only the inner loop. Within one
                                            // activity only the first matching variable gets the
                                            // preset, while a same-named variable in another
                                            // activity gets it as well.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Activity Templates

            for (int i = 1; i <= sheet.getLastRowNum(); i++) {

                // Second pass: it resolves actors, start restrictions and actions for each
                // activity registered in the first pass.
                final HSSFRow row = sheet.getRow(i);

                if (row != null) {

                    // Read as in the first pass, so a row with an empty first cell is skipped.
                    String atname = XLSUtils.getStringValue(row, 0).trim();
                    if (!"".equals(atname)) {

                        // For a name used on several rows, every such row configures the single
                        // template kept in the map. Lists set by a later row replace those set by
                        // an earlier one, while owner and up flags only accumulate.
                        HPMActivityTemplate activityTemplate = activityTemplateMap.get(atname);

                        if (activityTemplate == null) {
                            throw new BPException("HPM_TEMPLATE_ACTIVITY_NOT_FOUND",
                                    new BPException.WEP("activity", atname),
                                    new BPException.WEP("sheet", sheet.getSheetName()),
                                    new BPException.WEP("row", i + 1));
                        }

                        // The variable lists are shared with variablesMap, and each variable gets
                        // a back-reference to its activity.
                        List<HPMVariable> variables = variablesMap.get(activityTemplate.getName());
                        if (variables != null && variables.size() > 0) {
                            for (HPMVariable v : variables) {
                                v.setActivityTemplate(activityTemplate);
                            }
                            activityTemplate.setVariables(variables);
                        }

                        final String permittedActors = XLSUtils.getStringValue(row, 2);

                        List<User> allowedUsers = new ArrayList<User>();
                        List<Position> allowedPositions = new ArrayList<Position>();
                        List<HPMActivityTemplateAttribute> attributes = new ArrayList<HPMActivityTemplateAttribute>();
                        
                        // Fresh lists are set before parsing, and the loop below fills them
                        // through these same references.
                        activityTemplate.setUsers(allowedUsers);
                        activityTemplate.setPositions(allowedPositions);
                        activityTemplate.setAttributes(attributes);

                        // The actor column is split on commas or semicolons. An empty cell yields
                        // one empty entry, which matches nothing and is ignored.
                        final String permittedRoles[] = permittedActors.split("[,;]");

                        for (String perm : permittedRoles) {

                            // Lowercasing means user logins, position codes and variable names
                            // from this column are all looked up in lowercase.
                            perm = perm.trim().toLowerCase();
                            if ("owner".equalsIgnoreCase(perm)) {
                                activityTemplate.setPermittedForOwner(true);
                                continue;
                            }

                            if ("up1".equalsIgnoreCase(perm)) {
                                activityTemplate.setPermittedForUp1(true);
                                continue;
                            }

                            if ("up2".equalsIgnoreCase(perm)) {
                                activityTemplate.setPermittedForUp2(true);
                                continue;
                            }

                            // A "var:" entry names a variable with an optional level count. For
                            // example, "var:manager:2" gives name "manager" and level 2, and
                            // "var:manager" gives level 0.
                            if (perm.startsWith("var:")){
                                String params[] = perm.split(":", -1);
                                String varName = params[1];
                                long upLevels = 0;
                                if (params.length>2){
                                    try{
                                        // A level that does not parse as a number leaves upLevels
                                        // at 0.
                                        upLevels = Long.parseLong(params[2]);
                                    } catch(Exception e){ };
                                }
                                
                                // Both this set and the entry are lowercase, so the check is
                                // case-insensitive, and the variable may belong to any activity.
                                if (!variablesNames.contains(varName)){
                                    throw new BPException("HPM_VARIABLE_NAME_NOT_FOUND",
                                            new BPException.WEP("variable", varName),
                                            new BPException.WEP("sheet", sheet.getSheetName()),
                                            new BPException.WEP("row", i + 1));
                                }
                                
                                HPMActivityTemplateAttribute att = new HPMActivityTemplateAttribute();
                                att.setActivityTemplate(activityTemplate);
                                // The entry is kept as an activity attribute with the variable
                                // name in its string value and the level in its long value.
                                att.setName("PERMITTED_USER_VARIABLE");
                                att.setsValue(varName);
                                att.setlValue(upLevels);
                                attributes.add(att);
                                continue;                               
                            }
                            
                            if (!perm.startsWith("u:")) {
                                String allowedPrefixes[] = new String[]{"tm", "rl", "tg", "pos"};
                                
                                boolean found = false;
                                
                                for (String prefix : allowedPrefixes) {
                                    if (perm.startsWith(prefix + ":")) {
                                        found = true;
                                        Position pos = positionRepository.findByCode(perm.substring(prefix.length() + 1));
                                        if (pos == null) {
                                            throw new BPException("HPM_TEMPLATE_POSITION_NOT_FOUND",
                                                    new BPException.WEP("position", perm),
                                                    new BPException.WEP("sheet", sheet.getSheetName()),
                                                    new BPException.WEP("row", i + 1));
                                        }
                                        allowedPositions.add(pos);
                                        break;
                                    }
                                }

                                // Only entries containing a colon must carry a known prefix. A
                                // plain word such as "manager" that is none of the keywords is
                                // skipped without error.
                                if (perm.contains(":") && !found) {
                                    throw new BPException("HPM_TEMPLATE_UNKNOWN_PREFIX",
                                            new BPException.WEP("prefix", perm),
                                            new BPException.WEP("sheet", sheet.getSheetName()),
                                            new BPException.WEP("row", i + 1));
                                }
                            } else {

                                // The login is the text after "u:", and an unknown login aborts
                                // the import.
                                User u = usersRepository.findByLogin(perm.substring(2));

                                if (u == null) {
                                    throw new BPException("HPM_TEMPLATE_USER_NOT_FOUND",
                                            new BPException.WEP("user", perm),
                                            new BPException.WEP("sheet", sheet.getSheetName()),
                                            new BPException.WEP("row", i + 1));
                                }
                                allowedUsers.add(u);
                            }
                        }

                        // The start row's actors, once parsed, restrict who may start the template.
                        if (activityTemplate.getPos() == 0 && (allowedUsers.size() > 0 || allowedPositions.size() > 0)) {
                            // Only row 1, the pos-0 activity, can restrict the start, and only
                            // through u: and prefixed position entries. Owner, up and var: entries
                            // do not count. The lists are copied, so the template's start lists
                            // are separate objects from the activity's.
                            t.setRestrictedStart(true);
                            t.setStartUsers(new ArrayList<User>(allowedUsers));
                            t.setStartPositions(new ArrayList<Position>(allowedPositions));
                        }

                        List<HPMAction> actions = new ArrayList<HPMAction>();
                        activityTemplate.setActions(actions);

                        // Columns from 3 onward are actions. getLastCellNum is one past the last
                        // cell index, so j runs through the last cell.
                        for (int j = 3; j < row.getLastCellNum(); j++) {

                            String nextActivities = XLSUtils.getStringValue(row, j);

                            if (!StringUtils.isEmpty(nextActivities)) {
                                HPMAction ar = new HPMAction();
                                // The action's name comes from the header cell in the same column.
                                // For example, a header "Approve" with a row cell "Review;
                                // Archive" gives action Approve leading to Review and Archive.
                                ar.setName(XLSUtils.getStringValue(headRow, j));
                                ar.setActivityTemplate(activityTemplate);
                                List<HPMActivityTemplate> nextActivitiesArray = new ArrayList<HPMActivityTemplate>();
                                ar.setNextActivities(nextActivitiesArray);
                                // Next-activity names are trimmed and matched against the
                                // first-sheet map, so "A, B" looks up "B".
                                for (String na : nextActivities.split("[,;]")) {

                                    HPMActivityTemplate nat = activityTemplateMap.get(na.trim());

                                    // An empty segment, as in "A,,B", looks up the empty name and
                                    // throws this exception.
                                    if (nat == null) {
                                        throw new BPException("HPM_TEMPLATE_NEXT_ACTIVITY_NOT_FOUND",
                                                new BPException.WEP("activity", na),
                                                new BPException.WEP("sheet", sheet.getSheetName()),
                                                new BPException.WEP("row", i + 1));
                                    }
                                    nextActivitiesArray.add(nat);
                                }
                                actions.add(ar);
                            }
                            
                        }
                    }
                }
            }

            // Each processor receives the whole workbook and the activity map after all passes, so
            // it can read its own sheets and fill in the activity templates it handles.
            for (HPMActivityProcessor processor : processEngine.getProcessors()) {
                processor.loadTemplateFromExcel(wb, activityTemplateMap);
            }

            // Persisting comes last, so the persisted templates carry all the variables, actors,
            // actions and processor changes made above.
            for (HPMActivityTemplate activityTemplate : activityTemplateMap.values()) {
                entityManager.persist(activityTemplate);
            }
        }
    }
    
    /**
     * Follows the same steps as saveHPMTemplateFromExcel. It also stores a notification template,
     * a sensitive-process flag and a list of positions allowed to view the template.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, BPException.class})
    public void saveHPMTemplateFromExcel2(Long templateId, 
            String title, String code, String shortDescription,
            NotificationTemplate notificationTemplate, 
            User user,
            String view,
            boolean showOnStartScreen,
            boolean cannotBeStartedDirectly,
            boolean sensitiveProcess,
            List<Position> viewAllowedPositions,
            BPSFile plan, 
            BPSFile flowchart, 
            BPSFile description, 
            BPSFile logo) 
            throws BPException {

        // As in the first save method, only an update may omit the plan, and such an update skips
        // workbook parsing.
        if (templateId == null && plan == null) {
            throw new BPException("HPM_PROCESS_TEMPLATE_FILE_MUST_BE_SPECIFIED");
        }

        Template t = new Template();
        t.setVersion(1);
        if (flowchart != null && flowchart.getContent() != null
                && flowchart.getContent().getBytes() != null
                && flowchart.getContent().getBytes().length > 0) {
            entityManager.persist(flowchart.getContent());
            entityManager.persist(flowchart);
        }

        if (description != null) {
            entityManager.persist(description.getContent());
            entityManager.persist(description);
        }

        if (plan != null) {
            entityManager.persist(plan.getContent());
            entityManager.persist(plan);
        }

        if (logo != null) {
            entityManager.persist(logo.getContent());
            entityManager.persist(logo);
        }
        
        Template existingTitle = commonRepository.find(Template.class,
                new Filter().where(Condition.equal("deleted", false), Condition.equal("title", title)));
        if (existingTitle != null && (templateId == null || !existingTitle.getId().equals(templateId))) {
            throw new BPException("HPM_TEMPLATE_TITLE_EXISTS",
                    new BPException.WEP("template", templateId));
        }

        if (templateId != null) {

            Template dbt = entityManager.find(Template.class, templateId, LockModeType.PESSIMISTIC_READ);
            if (dbt == null) {
                throw new BPException("HPM_TEMPLATE_NOT_FOUND", new BPException.WEP("template", templateId));
            }

            // A new plan again makes a new version and marks the old row deleted; without one the
            // stored template is edited in place.
            if (plan != null) {
                dbt.setDeleted(true);
                t.setVersion(dbt.getVersion() + 1);
            } else {
                t = dbt;
            }
            t.setCode(dbt.getCode());
            if (flowchart == null) {
                TemplateAttribute ta = dbt.getAttribute("flowchart");
                if (ta != null) {
                    flowchart = ta.getFile();
                }
            }
            if (description == null) {
                TemplateAttribute ta = dbt.getAttribute("description");
                if (ta != null) {
                    description = ta.getFile();
                }
            }
            if (logo == null) {
                TemplateAttribute ta = dbt.getAttribute("logo");
                if (ta != null) {
                    logo = ta.getFile();
                }
            }

        } else {
            if (StringUtils.isEmpty(code)) {
                throw new BPException("bp.exception.HPM_TEMPLATE_CODE_EMPTY");
            }
            Template existingCode = commonRepository.find(Template.class, 
                    new Filter().where(Condition.equal("deleted", false), Condition.equal("code", code)));
            if (existingCode != null){
                throw new BPException("HPM_TEMPLATE_CODE_EXISTS",
                    new BPException.WEP("code", code));
            }
        }
        
        t.setProcessEngineId(HPMProcessEngine.id);
        // The notification template is written on every call, so a null argument leaves the
        // template with none, even on an in-place edit.
        t.setNotificationTemplate(notificationTemplate);
        t.setTitle(title);
        t.setSensitiveProcess(sensitiveProcess);
        
        // A non-null list replaces the view-allowed positions with a copy of it. A null list
        // leaves the template's current list as it is.
        if (viewAllowedPositions!=null){
            t.setViewAllowedPositions(new ArrayList<>());
            t.getViewAllowedPositions().addAll(viewAllowedPositions);
        }
        
        t.setCannotBeStartedDirectly(cannotBeStartedDirectly);
        if (templateId == null) {
            t.setCode(code);
        }
        t.setDescription(shortDescription);
        TemplateAttribute taView = t.getAttribute("view");
        if (taView == null) {
            taView = new TemplateAttribute();
            taView.setTemplate(t);
            taView.setName("view");
            t.addAttribute(taView);
        }
        taView.setsValue(view);
        taView.setbValue(showOnStartScreen);

        final BPSFile[] files = new BPSFile[]{plan, flowchart, description, logo};
        final String[] attributeNames = new String[]{"plan", "flowchart", "description", "logo"};

        for (int i = 0; i < files.length; i++) {

            if (files[i] != null) {
                TemplateAttribute ta = t.getAttribute(attributeNames[i]);
                if (ta == null) {
                    ta = new TemplateAttribute();
                    ta.setName(attributeNames[i]);
                    ta.setTemplate(t);
                    t.addAttribute(ta);
                }
                ta.setFile(files[i]);
            }
        }

        // Saved before the workbook is read, so the activity templates below refer to the saved
        // template.
        commonRepository.save(t, user);


        // Parsing from here on matches the first save method, pass for pass.
        if (plan != null) {

            java.io.ByteArrayInputStream bais
                    = new ByteArrayInputStream(plan.getContent().getBytes());


            HSSFWorkbook wb;
            try {
                wb = new HSSFWorkbook(bais);
            } catch (IOException ex) {
                throw new BPException("HPM_TEMPLATE_FILE_READ_EXCEPTION",
                        new BPException.WEP("source", ex.getMessage()));
            }

            org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.getSheetAt(0);
            org.apache.poi.hssf.usermodel.HSSFRow headRow = sheet.getRow(0);

            Map<String, HPMActivityTemplate> activityTemplateMap = new HashMap<String, HPMActivityTemplate>();

            for (int i = 1; i <= sheet.getLastRowNum(); i++) {

                final org.apache.poi.hssf.usermodel.HSSFRow row = sheet.getRow(i);
                if (row != null) {
                    String name = XLSUtils.getStringValue(row, 0);
                    if (!"".equals(name.trim())) {
                        HPMActivityTemplate activityTemplate = new HPMActivityTemplate();
                        activityTemplate.setName(name.trim());
                        final String activityType = XLSUtils.getStringValue(row, 1).trim();
                        if (!StringUtils.isEmpty(activityType)) {
                            if (processEngine.getProcessor(activityType) == null) {
                                throw new BPException("HPM_ACTIVITY_PROCESSOR_NOT_FOUND",
                                        new BPException.WEP("atp", activityType));
                            }
                        }
                        activityTemplate.setActivityType(activityType);
                        activityTemplate.setPos(i - 1);
                        activityTemplate.setTemplate(t);
                        // A duplicate activity name replaces the earlier entry, so only the last
                        // row with that name is kept.
                        activityTemplateMap.put(activityTemplate.getName(), activityTemplate);
                    }
                }
            }

            // variables

            final HSSFSheet variablesSheet = wb.getSheet("variables");
            Map<String, List<HPMVariable>> variablesMap = new HashMap<String, List<HPMVariable>>();

            Set<String> variablesNames = new HashSet<String>();

            if (variablesSheet != null) {

                for (int i = 1; i <= variablesSheet.getLastRowNum(); i++) {
                    final HSSFRow row = variablesSheet.getRow(i);
                    if (row != null) {
                        String activity = XLSUtils.getStringValue(row, 0).trim();

                        if (!"".equals(activity)) {

                            List<HPMVariable> varlist = variablesMap.get(activity);

                            if (varlist == null) {
                                varlist = new ArrayList<HPMVariable>();
                                variablesMap.put(activity, varlist);
                            }

                            HPMVariable v = new HPMVariable();
                            v.setName(XLSUtils.getStringValue(row, 1));

                            String type = XLSUtils.getStringValue(row, 2);
                            v.setMandatory("*".equals(XLSUtils.getStringValue(row, 3)));
                            String defaultValue = XLSUtils.getStringValue(row, 4);
                            v.setTitle(XLSUtils.getStringValue(row, 5));

                            // Lowercased names serve later for preset matching and "var:" actor
                            // checks.
                            variablesNames.add(v.getName().trim().toLowerCase());
                            
                            final boolean exportEvent = "*".equals(XLSUtils.getStringValue(row, 7));
                            final String exportEventAddFields = XLSUtils.getStringValue(row, 8);

                            String exportEventAddFieldsNormalized = null;
                            
                            if (exportEvent && !StringUtils.isEmpty(exportEventAddFields)) {
                                exportEventAddFieldsNormalized = normalizeExportEventFieldsList(exportEventAddFields);
                            }
                            
                            final String permittedVisibleForRoles = XLSUtils.getStringValue(row, 9);
                            
                            v.setPositionsVisibleFor(
                                    normalizePositionsVisibleForList(
                                    variablesSheet.getSheetName(), row.getRowNum(), 
                                    permittedVisibleForRoles));

                            HSSFCell cell = row.getCell(6);

                            // A formula in column 6 is read as a cell range, and its values are
                            // joined with semicolons.
                            if (cell != null && cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
                                // range
                                String rangeFormula = cell.getCellFormula();
                                if (rangeFormula != null) {
                                    HSSFSheet refSheet = sheet;
                                    if (rangeFormula.contains("!")) {
                                        final String sheetName = rangeFormula.substring(0, rangeFormula.indexOf("!")).replace("'", "");
                                        final HSSFSheet tmpSheet = wb.getSheet(sheetName);
                                        if (tmpSheet != null) {
                                            refSheet = tmpSheet;
                                        }
                                    }
                                    CellWalk cw = new CellWalk(refSheet, CellRangeAddress.valueOf(cell.getCellFormula()));
                                    final StringBuilder sb = new StringBuilder();
                                    cw.traverse(new CellHandler() {
                                        @Override
                                        public void onCell(Cell cell, CellWalkContext cellWalkContext) {
                                            String value = "";
                                            if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                                                value = cell.getStringCellValue();
                                            } else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                                                value = cell.getNumericCellValue() + "";
                                            }
                                            if (!StringUtils.isEmpty(value)) {
                                                if (sb.length() > 0) {
                                                    sb.append(";");
                                                }
                                                sb.append(value);
                                            }
                                        }
                                    });
                                    v.setRestrictions(sb.toString());
                                }
                            } else {
                                v.setRestrictions(XLSUtils.getStringValue(row, 6));
                            }

                            try {
                                if ("string".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_STRING);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("password".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_PASSWORD);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("long".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_LONG);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("double".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_DOUBLE);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("date".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_DATE);
                                    v.setDate(XLSUtils.getDateValue(row, 4));
                                    v.setExportEvent(exportEvent);
                                    if (exportEvent) {
                                        v.setExportEventAddCustomVariables(exportEventAddFieldsNormalized);
                                    }
                                } else if ("datetime".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_DATETIME);
                                    v.setDateTime(XLSUtils.getDateValue(row, 4));
                                    v.setExportEvent(exportEvent);
                                    if (exportEvent) {
                                        v.setExportEventAddCustomVariables(exportEventAddFieldsNormalized);
                                    }
                                } else if ("time".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_TIME);
                                    v.setTime(XLSUtils.getTimeValue(row, 4));
                                    v.setExportEvent(exportEvent);
                                    if (exportEvent) {
                                        v.setExportEventAddCustomVariables(exportEventAddFieldsNormalized);
                                    }
                                } else if ("boolean".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_BOOLEAN);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("set".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_SET);
                                    v.setTypedValue(defaultValue, null, null, null);
                                } else if ("file".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_FILE);
                                } else if ("user".equalsIgnoreCase(type)) {
                                    v.setType(ProcessVariable.T_USER);
                                } else {
                                    throw new BPException("HPM_UNIVERSAL_001_VARIABLE_TYPE_NOT_FOUND",
                                            new BPException.WEP("type", type),
                                            new BPException.WEP("sheet", variablesSheet.getSheetName()),
                                            new BPException.WEP("line", i + 1)
                                    );
                                }
                            } catch (ParseException pe) {
                                throw new BPException("HPM_UNIVERSAL_001_VARIABLE_PARSE_ERROR",
                                        new BPException.WEP("variable", v.getName())
                                );
                            }

                            varlist.add(v);

                        }
                    }
                }
            }

            // Variable Values Templates
            final HSSFSheet variableTemplatesSheet = wb.getSheet("Variable Values Templates");
            if (variableTemplatesSheet != null) {
                for (int i = 1; i <= variableTemplatesSheet.getLastRowNum(); i++) {
                    final HSSFRow row = variableTemplatesSheet.getRow(i);
                    if (row != null) {
                        String variableName = XLSUtils.getStringValue(row, 0).trim();
                        if (!"".equals(variableName)) {
                            // Presets for names missing from the variables sheet are dropped.
                            if (variablesNames.contains(variableName.toLowerCase())) {
                                String varValue = XLSUtils.getStringValue(row, 1).trim();
                                String templatePreset = XLSUtils.getStringValue(row, 2).trim();
                                for (List<HPMVariable> varlist : variablesMap.values()) {
                                    for (HPMVariable variable : varlist) {
                                        if (variable.getName().trim().equalsIgnoreCase(variableName)) {
                                            if (variable.getTemplatePresets() == null) {
                                                variable.setTemplatePresets(varValue + '\1' + templatePreset);
                                            } else {
                                                variable.setTemplatePresets(variable.getTemplatePresets() + '\2' + varValue + '\1' + templatePreset);
                                            }
                                            // Stops at the first match per activity only, so
                                            // same-named variables in other activities also
                                            // receive the preset.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Activity Templates

            for (int i = 1; i <= sheet.getLastRowNum(); i++) {

                final HSSFRow row = sheet.getRow(i);

                if (row != null) {

                    String atname = XLSUtils.getStringValue(row, 0).trim();
                    if (!"".equals(atname)) {

                        // Every non-empty trimmed name was registered in the first pass, so
                        // duplicated names resolve to the one last-registered template.
                        HPMActivityTemplate activityTemplate = activityTemplateMap.get(atname);

                        if (activityTemplate == null) {
                            throw new BPException("HPM_TEMPLATE_ACTIVITY_NOT_FOUND",
                                    new BPException.WEP("activity", atname),
                                    new BPException.WEP("sheet", sheet.getSheetName()),
                                    new BPException.WEP("row", i + 1));
                        }

                        List<HPMVariable> variables = variablesMap.get(activityTemplate.getName());
                        if (variables != null && variables.size() > 0) {
                            for (HPMVariable v : variables) {
                                v.setActivityTemplate(activityTemplate);
                            }
                            activityTemplate.setVariables(variables);
                        }

                        final String permittedActors = XLSUtils.getStringValue(row, 2);

                        List<User> allowedUsers = new ArrayList<User>();
                        List<Position> allowedPositions = new ArrayList<Position>();
                        List<HPMActivityTemplateAttribute> attributes = new ArrayList<HPMActivityTemplateAttribute>();
                        
                        activityTemplate.setUsers(allowedUsers);
                        activityTemplate.setPositions(allowedPositions);
                        activityTemplate.setAttributes(attributes);

                        final String permittedRoles[] = permittedActors.split("[,;]");

                        for (String perm : permittedRoles) {

                            perm = perm.trim().toLowerCase();
                            if ("owner".equalsIgnoreCase(perm)) {
                                activityTemplate.setPermittedForOwner(true);
                                continue;
                            }

                            if ("up1".equalsIgnoreCase(perm)) {
                                activityTemplate.setPermittedForUp1(true);
                                continue;
                            }

                            if ("up2".equalsIgnoreCase(perm)) {
                                activityTemplate.setPermittedForUp2(true);
                                continue;
                            }

                            // A "var:name:levels" entry becomes a PERMITTED_USER_VARIABLE
                            // attribute, and unparsable levels stay 0.
                            if (perm.startsWith("var:")){
                                String params[] = perm.split(":", -1);
                                String varName = params[1];
                                long upLevels = 0;
                                if (params.length>2){
                                    try{
                                        upLevels = Long.parseLong(params[2]);
                                    } catch(Exception e){ };
                                }
                                
                                if (!variablesNames.contains(varName)){
                                    throw new BPException("HPM_VARIABLE_NAME_NOT_FOUND",
                                            new BPException.WEP("variable", varName),
                                            new BPException.WEP("sheet", sheet.getSheetName()),
                                            new BPException.WEP("row", i + 1));
                                }
                                    
                                HPMActivityTemplateAttribute att = new HPMActivityTemplateAttribute();
                                att.setActivityTemplate(activityTemplate);
                                att.setName("PERMITTED_USER_VARIABLE");
                                att.setsValue(varName);
                                att.setlValue(upLevels);
                                attributes.add(att);
                                continue;                               
                            }

                            if (!perm.startsWith("u:")) {
                                String allowedPrefixes[] = new String[]{"tm", "rl", "tg", "pos"};

                                boolean found = false;

                                for (String prefix : allowedPrefixes) {
                                    if (perm.startsWith(prefix + ":")) {
                                        found = true;
                                        Position pos = positionRepository.findByCode(perm.substring(prefix.length() + 1));
                                        if (pos == null) {
                                            throw new BPException("HPM_TEMPLATE_POSITION_NOT_FOUND",
                                                    new BPException.WEP("position", perm),
                                                    new BPException.WEP("sheet", sheet.getSheetName()),
                                                    new BPException.WEP("row", i + 1));
                                        }
                                        allowedPositions.add(pos);
                                        break;
                                    }
                                }

                                // Colon-free entries that are not owner, up1 or up2 are skipped
                                // without error.
                                if (perm.contains(":") && !found) {
                                    throw new BPException("HPM_TEMPLATE_UNKNOWN_PREFIX",
                                            new BPException.WEP("prefix", perm),
                                            new BPException.WEP("sheet", sheet.getSheetName()),
                                            new BPException.WEP("row", i + 1));
                                }
                            } else {

                                User u = usersRepository.findByLogin(perm.substring(2));

                                if (u == null) {
                                    throw new BPException("HPM_TEMPLATE_USER_NOT_FOUND",
                                            new BPException.WEP("user", perm),
                                            new BPException.WEP("sheet", sheet.getSheetName()),
                                            new BPException.WEP("row", i + 1));
                                }
                                allowedUsers.add(u);
                            }
                        }

                        // Only the pos-0 activity sets the start restriction, and only when it
                        // names users or positions.
                        if (activityTemplate.getPos() == 0 && (allowedUsers.size() > 0 || allowedPositions.size() > 0)) {
                            t.setRestrictedStart(true);
                            t.setStartUsers(new ArrayList<User>(allowedUsers));
                            t.setStartPositions(new ArrayList<Position>(allowedPositions));
                        }

                        List<HPMAction> actions = new ArrayList<HPMAction>();
                        
                        activityTemplate.setActions(actions);

                        // Each non-empty cell from column 3 becomes an action named by its header
                        // cell.
                        for (int j = 3; j < row.getLastCellNum(); j++) {

                            String nextActivities = XLSUtils.getStringValue(row, j);

                            if (!StringUtils.isEmpty(nextActivities)) {
                                HPMAction ar = new HPMAction();
                                ar.setName(XLSUtils.getStringValue(headRow, j));
                                ar.setActivityTemplate(activityTemplate);
                                
                                List<HPMActivityTemplate> nextActivitiesArray = new ArrayList<HPMActivityTemplate>();

                                ar.setNextActivities(nextActivitiesArray);
                                for (String na : nextActivities.split("[,;]")) {

                                    HPMActivityTemplate nat = activityTemplateMap.get(na.trim());

                                    if (nat == null) {
                                        throw new BPException("HPM_TEMPLATE_NEXT_ACTIVITY_NOT_FOUND",
                                                new BPException.WEP("activity", na),
                                                new BPException.WEP("sheet", sheet.getSheetName()),
                                                new BPException.WEP("row", i + 1));
                                    }
                                    nextActivitiesArray.add(nat);
                                }
                                actions.add(ar);
                            }
                            
                        }
                    }
                }
            }

            // Processors run after every pass, so they see the fully linked activity templates.
            for (HPMActivityProcessor processor : processEngine.getProcessors()) {
                processor.loadTemplateFromExcel(wb, activityTemplateMap);
            }

            // Persisted last, so all changes made during parsing are included.
            for (HPMActivityTemplate activityTemplate : activityTemplateMap.values()) {
                entityManager.persist(activityTemplate);
            }
        }
    }

    /**
     * Lists the HPM templates that are not deleted and whose "view" attribute has its boolean set,
     * which the save methods take from showOnStartScreen.
     */
    @Override
    public List<Template> getStartScreenTemplates() {
        // The fetch joins load attributes and their files in the same query. distinct removes the
        // repeated template rows the joins produce, and deleted=false leaves out versions replaced
        // by a newer plan.
        Query q = entityManager.createQuery(
                "select distinct t from " + Template.class.getName() + " t "
                + "left join fetch t.attributes ta "
                + "left join fetch ta.file "
                + "where ta.name=:attrname "
                + "and ta.bValue = true "
                + "and t.processEngineId=:processEngineId "
                + "and t.deleted=false");
        // "view" is the attribute name under which both save methods store the start-screen flag.
        q.setParameter("attrname", "view");
        q.setParameter("processEngineId", HPMProcessEngine.id);
        return q.getResultList();
    }
    
}
