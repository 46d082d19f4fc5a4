/*
 * Serves a generic HPM activity page: it shows the activity, accepts user actions, suggests user
 * names and exports process variables to Excel. The view handler and the action handler both
 * finish in prepareView, which adds description, attachments, check options and template variables
 * to the model the base class builds. On a first view these values come from the stored activity
 * and process. After a failed or saved action they come from the submitted request. onAction
 * gathers the comment, files, HPMVAR_ and HPMCHKOPT_ fields into one parameter map for
 * processService.performAction, and redirects to the process list only on a real, error-free
 * action.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.DateUtils;
import bps.core.util.IdLabel;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.admin.repository.filter.UsersFilter;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.model.HPMVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bp/processes/bp_hpm/universal_001")
public class HPMATPUniversal001Controller extends HPMATPCommon {

    @Autowired
    private UsersRepository usersRepository;

    /**
     * Bound from the action request; onAction handles action "back" itself, turns "save" into a
     * null action and passes any other value on to processService.performAction.
     */
    public static class Form {
        List<BPSFile> files;
        String comment;
        String action;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public List<BPSFile> getFiles() {
            return files;
        }

        public void setFiles(List<BPSFile> files) {
            this.files = files;
        }
    }

    /**
     * Autocomplete source that returns at most one Table page of ten users matching the term
     * parameter, ordered by name, as id and full-name pairs.
     */
    @RequestMapping("/usernames.json")
    public ResponseEntity<List<IdLabel>> usernames(HttpServletRequest request) {
        String term = request.getParameter("term");
        UsersFilter filter = new UsersFilter();
        filter.setNameHint(term);
        Table<User> t = usersRepository.list(filter, new Table(1, 10, "name", true));
        List<IdLabel> result = new ArrayList<>();
        for (User u : t.getItems()) {
            result.add(new IdLabel(u.getId().toString(), u.getFullName()));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Gives each request a fresh Form under "form", which onAction binds into and prepareView
     * fills with the stored comment on a first view.
     */
    @ModelAttribute("form")
    public Form prepareForm() {
        return new Form();
    }

    /**
     * Null variableValues and checkList mark a first view, where values are read from the stored
     * process and activity; non-null ones mark a redisplay after an action, where submitted values
     * win. When the base view returns a redirect, the model is left untouched and that redirect is
     * returned.
     */
    private String prepareView(Long activityId, Model model, RedirectAttributes ra,
                               Map<String, Object> variableValues, Set<Long> checkList, Set<String> errorVariables) {
        String forward = super.viewActivity(activityId, "universal_001", model, ra);
        if (!forward.startsWith("redirect")) {
            // The base viewActivity is relied on to leave activityTemplate, process and activity
            // in the model; they are read back by cast here and below.
            HPMActivityTemplate activityTemplate = (HPMActivityTemplate) model.asMap().get("activityTemplate");
            if (activityTemplate != null) {
                // The DISPLAY_FILE_VAR attribute names a process variable; that variable's file,
                // if any, is shown as displayFile.
                HPMActivityTemplateAttribute displayFileAttribute = activityTemplate.getAttribute("DISPLAY_FILE_VAR");
                if (displayFileAttribute != null) {
                    Process process = (Process) model.asMap().get("process");

                    if (displayFileAttribute.getsValue() != null) {
                        ProcessVariable pv = process.getVariable(displayFileAttribute.getsValue());
                        if (pv != null && pv.getFileValue() != null) {
                            model.addAttribute("displayFile", pv.getFileValue());
                        }
                    }
                }

                // Description and attachments are only added when the template has an attributes
                // list; an empty description is left out.
                if (activityTemplate.getAttributes() != null) {
                    HPMActivityTemplateAttribute descriptionAttribute = activityTemplate.getAttribute("description");
                    if (descriptionAttribute != null && !StringUtils.isEmpty(descriptionAttribute.getsValue())) {
                        model.addAttribute("description", descriptionAttribute.getsValue());
                    }

                    model.addAttribute("attachments", activityTemplate.getAttributes("attachment"));
                }

                // Each option's lValue is its id. The ticked state is copied into the template
                // attribute objects themselves: on a first view from the activity attribute with
                // the same lValue, otherwise from whether the id was submitted. For example, with
                // submitted ids {5}, options 5 and 7 become true and false.
                List<HPMActivityTemplateAttribute> checkOptions = activityTemplate.getAttributes("CHECK OPTION");
                if (checkOptions.size() > 0) {
                    model.addAttribute("checkOptions", checkOptions);
                    Activity activity = (Activity) model.asMap().get("activity");
                    List<ActivityAttribute> activityAttributes = activity.getActivityAttributes("CHECK OPTION");
                    for (HPMActivityTemplateAttribute ata : checkOptions) {
                        if (checkList == null) {
                            for (ActivityAttribute pa : activityAttributes) {
                                // Options with no matching stored attribute keep the bValue the
                                // template already has.
                                if (pa.getlValue() != null && pa.getlValue().equals(ata.getlValue())) {
                                    ata.setbValue(pa.getbValue());
                                }
                            }
                        } else {
                            ata.setbValue(checkList.contains(ata.getlValue()));
                        }
                    }
                }

                if (activityTemplate.getVariables() != null) {
                    for (HPMVariable v : activityTemplate.getVariables()) {
                        // A first view reads each variable from the process. A variable the
                        // process lacks keeps its template value, with dates rendered as text.
                        if (variableValues == null) {
                            Process process = (Process) model.asMap().get("process");

                            ProcessVariable pv = process.getVariable(v.getName());
                            if (pv != null) {
                                // A user variable carries the user object rather than a text
                                // value. Dates are formatted without time, date-times with time,
                                // and every other type is copied as its raw value.
                                if (pv.getType() == ProcessVariable.T_USER) {
                                    v.setUser(pv.getUser());
                                    continue;
                                }
                                else
                                if (pv.getType() == ProcessVariable.T_DATE) {
                                    v.setValue(DateUtils.formatDate(pv.getDate(), false));
                                }
                                else
                                if (pv.getType() == ProcessVariable.T_DATETIME) {
                                    v.setValue(DateUtils.formatDate(pv.getDateTime(), true));
                                } else v.setValue(pv.getValue());
                                continue;
                            } else {
                                if (v.getType() == ProcessVariable.T_DATE) {
                                    v.setValue(DateUtils.formatDate(v.getDate(), false));
                                } else
                                if (v.getType() == ProcessVariable.T_DATETIME) {
                                    v.setValue(DateUtils.formatDate(v.getDateTime(), true));
                                }
                            }
                        } else {
                            // Values from the submitted map are used as entered, so a redisplay
                            // shows what the user typed rather than what is stored.
                            Object value = variableValues.get(v.getName());
                            if (v.getType() == ProcessVariable.T_USER) {
                                try {
                                    // The submitted value must be a numeric user id string; a
                                    // non-numeric, missing or non-string value throws and the
                                    // variable stays without a user.
                                    v.setUser(usersRepository.get(Long.parseLong((String) value)));
                                } catch (Exception e) {
                                    // an invalid user id leaves the variable unset
                                }
                                continue;
                            } else if (v.getType() == ProcessVariable.T_BOOLEAN) {
                                // Checkbox semantics: "1" or "on" in any case give true; "0", any
                                // other text or an absent field give false.
                                v.setBoolean(value != null && ("1".equals(value) ||
                                        "on".equalsIgnoreCase(value.toString())));
                                continue;
                            }
                            // Remaining types, including a BPSFile from an upload, are set as
                            // submitted.
                            v.setValue(value);
                        }
                    }
                    // errorVariables comes from the HPM_ERROR_VARIABLES entry that onAction reads
                    // back from its parameter map.
                    if (errorVariables != null) {
                        model.addAttribute("errorVariables", errorVariables);
                    }
                    model.addAttribute("variables", activityTemplate.getVariables());
                }
            }
            // The activity is loaded again with its process and template associations so its
            // stored comment can be read. A null id or a missing activity only adds a flash error;
            // the forward is still returned.
            if (activityId != null) {
                Activity activity = commonRepository.getStateful(Activity.class, activityId,
                        new String[]{"process", "attributes", "process.template", "process.template.attributes"});
                if (activity == null) {
                    ra.addFlashAttribute("flasherror", MessageUtils.getMessage(
                            "bp.pages.processes.errors.activity_not_found"));
                } else {
                    // On the first view the form shows the stored comment; after a failed action
                    // it keeps the submitted one.
                    Form form = (Form) model.asMap().get("form");
                    if (form != null && checkList == null) {
                        form.setComment(activity.getComment());
                    }
                }
            } else {
                ra.addFlashAttribute("flasherror", MessageUtils.getMessage(
                        "bp.pages.processes.errors.activity_not_found"));
            }
        }
        return forward;
    }

    @RequestMapping("/{activityId}")
    public String viewActivity(@PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request) {
        // Only requests carrying the "forwarded" attribute are handled; any other request gets a
        // null view name.
        if (request.getAttribute("forwarded") == null) {
            return null;
        }
        return prepareView(activityId, model, ra, null, null, null);
    }

    /**
     * Shares the view path but is chosen by the excel parameter; the path value is used here as a
     * process id.
     */
    @RequestMapping(value = "/{processId}", params = "excel")
    public ResponseEntity<byte[]> excel(@PathVariable Long processId, User user) throws BPException {
        Process p = commonRepository.get(Process.class, processId);
        byte[] data = hpmProcessService.variablesToExcel(processId, user);
        return ResponseEntity
                .ok()
                .header("Content-Disposition", "attachment; filename=\"" + attachmentFileName(p.getTitle()) + ".xlsx\"")
                .contentLength(data.length)
                .contentType(MediaType.parseMediaType("application/excel"))
                .body(data);
    }

    /**
     * Replaces control characters, DEL, double quotes and backslashes with underscores so the
     * title fits inside the quoted filename. For example, Plan "A" becomes Plan _A_. A null title
     * yields "null" through String.valueOf.
     */
    private static String attachmentFileName(String title) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(title).toCharArray()) {
            sb.append(c < 0x20 || c == 0x7f || c == '"' || c == '\\' ? '_' : c);
        }
        return sb.toString();
    }

    @RequestMapping(value = "/{activityId}", params = "action")
    public String onAction(@ModelAttribute("form") Form form, BindingResult errors,
                           @PathVariable Long activityId,
                           MultipartHttpServletRequest request, Model model, User user,
                           RedirectAttributes ra) throws BPException {
        if (request.getAttribute("forwarded") == null) {
            return null;
        }
        // "back" is matched in any case and skips all processing. "save" must match exactly and
        // becomes a null action, so the data is sent on but the page is shown again afterwards.
        if ("back".equalsIgnoreCase(form.getAction())) {
            return "redirect:/bp/processes";
        }
        if ("save".equals(form.getAction())) {
            form.setAction(null);
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("comment", form.getComment());
        if (form.getFiles() != null) {
            // More than ten files records an error, and performAction is then skipped below.
            if (form.getFiles().size() > 10) {
                errors.reject("bp_hpm.pages.universal_001.errors.files_limit");
            } else {
                parameters.put("files", form.getFiles());
            }
        }
        Map<String, String[]> requestParameters = request.getParameterMap();
        Map<String, Object> variableValues = new HashMap<>();
        Set<Long> checkList = new HashSet<>();
        // Uploads for variables arrive as HPMVAR_<name> file fields; the 7-character prefix is
        // stripped to get the variable name. Empty uploads are skipped, and readBPSFile returns
        // null after recording its own error.
        for (String param : request.getFileMap().keySet()) {
            if (param.startsWith("HPMVAR_")) {
                MultipartFile multipartFile = request.getFileMap().get(param);
                if (!multipartFile.isEmpty()) {
                    BPSFile bpsFile = readBPSFile(multipartFile, errors);
                    if (bpsFile != null) {
                        variableValues.put(param.substring(7), bpsFile);
                    }
                }
            }
        }
        for (String param : requestParameters.keySet()) {
            if (param.startsWith("HPMVAR_")) {
                String[] values = requestParameters.get(param);
                if (values != null) {
                    // Only the first value of a repeated field is kept.
                    variableValues.put(param.substring(7), values[0]);
                }
            }
            // The option id follows the 10-character HPMCHKOPT_ prefix, e.g. HPMCHKOPT_42 gives
            // 42; the field's presence alone counts as ticked.
            if (param.startsWith("HPMCHKOPT_")) {
                String[] values = requestParameters.get(param);
                if (values != null) {
                    try {
                        checkList.add(Long.valueOf(param.substring(10)));
                    } catch (Exception e) {
                        // non-numeric option ids are ignored
                    }
                }
            }
        }
        parameters.put("HPM_VARIABLES", variableValues);
        parameters.put("HPM_CHECK_LIST", checkList);
        parameters.put("HPM_DATE_FORMAT", MessageUtils.getMessage("date-format"));
        parameters.put("HPM_DATETIME_FORMAT", MessageUtils.getMessage("date-time-format"));
        if (!errors.hasErrors()) {
            try {
                // A BPException becomes binding errors, which keeps the user on the page with the
                // submitted values.
                processService.performAction(activityId, form.getAction(), parameters, user);
            } catch (BPException we) {
                hpmProcessEngine.describeException(we, errors);
            }
        }
        // Redirect only when the call succeeded with a real action. Errors, or a null action from
        // "save", fall through to a redisplay.
        if (!errors.hasErrors() && form.getAction() != null) {
            return "redirect:/bp/processes";
        }

        // When no HPM_ERROR_VARIABLES entry was put into the map, this is null and no error
        // highlighting is added.
        return prepareView(activityId, model, ra, variableValues, checkList,
                (Set<String>) parameters.get("HPM_ERROR_VARIABLES"));
    }
}
