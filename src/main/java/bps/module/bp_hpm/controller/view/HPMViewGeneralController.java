/*
 * Renders the read-only general view of a process. The handler loads the process with its related
 * collections and adds it, its activity templates, its attachment files and its variables to the
 * model. When no process is found, an error view with a localized message is shown instead.
 */
package bps.module.bp_hpm.controller.view;

import bps.core.repository.CommonRepository;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessAttribute;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class HPMViewGeneralController extends HPMViewDefault {

    /**
     * Matches the "general" segment in this controller's URL and view name.
     */
    public static final String id = "general";

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private HPMActivityTemplateRepository hpmActivityTemplateRepository;

    @Override
    public String getId() {
        return id;
    }

    @RequestMapping("bp_hpm/view/general/{processId}")
    public String viewProcess(@PathVariable Long processId, Model model, RedirectAttributes ra, User user)
            throws Exception {
        // The listed association paths are requested together with the process so that the view
        // can walk activities, permissions, attributes and variables.
        Process process = commonRepository.getStateful(Process.class, processId,
            new String[]{"activities", "attributes", "template", "template.attributes", "activities.permissions",
                "activities.attributes", "variables"});
        if (process != null) {
            model.addAttribute("process", process);
            model.addAttribute("activityTemplates", hpmActivityTemplateRepository.getActivityTemplates(process.getTemplate().getId()));

            List<BPSFile> files = new ArrayList<>();
            // Only process attributes that carry a file are listed as attachments.
            for (ProcessAttribute attribute : process.getAttributes()) {
                if (attribute.getFile() != null) {
                    files.add(attribute.getFile());
                }
            }
            model.addAttribute("attachments", files);
            model.addAttribute("variables", process.getVariables());
            return "bp_hpm/view/general";
        } else {
            // The missing process id is passed as the argument of the localized message.
            model.addAttribute("error", MessageUtils.getMessage("bp.exception.PROCESS_NOT_FOUND", new Object[]{processId}));
            return "bp_hpm/view/error";
        }
    }
}
