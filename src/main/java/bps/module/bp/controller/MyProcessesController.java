/*
 * Entry points for starting processes and opening activities. Each one finds the process engine
 * and forwards to an engine-specific URL under /bp/processes/{engine}/; each failure flashes one
 * error and redirects to the process list. A process can start from a form carrying both engine
 * and template ids, or from a template id alone, in which case the engine comes from the template.
 * Opening an activity first checks that the user may perform it.
 */
package bps.module.bp.controller;

import bps.core.repository.CommonRepository;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class MyProcessesController {


    @Autowired private ProcessService processService;
    @Autowired private CommonRepository commonRepository;

    @RequestMapping(value = {"/bp/processes/{processId}", "/bp/processes/activity/{activityId}"}, params = "back")
    public String back() {
        return "redirect:/bp/processes";
    }

    /**
     * Bound from the request parameters templateId and processEngineId. start checks the engine
     * first and the template second.
     */
    public static class ProcessStartForm {
        Long templateId;
        String processEngineId;

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public String getProcessEngineId() {
            return processEngineId;
        }

        public void setProcessEngineId(String processEngineId) {
            this.processEngineId = processEngineId;
        }
    }

    @RequestMapping("/bp/processes/start")
    public String start(@ModelAttribute(value = "form") ProcessStartForm form, RedirectAttributes ra) {
        // Because the engine is checked first, a request where both ids are bad shows only the
        // engine error.
        ProcessEngine engine = processService.getProcessEngine(form.getProcessEngineId());
        if(engine == null) {
            ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.process_engine_not_found", form.getProcessEngineId()));
            return "redirect:/bp/processes";
        }
        // An unknown or missing template id flashes an error; engine "x" and template 5 forward to
        // /bp/processes/x/start/5.
        if(form.getTemplateId() != null) {
            Template t = commonRepository.get(Template.class, form.getTemplateId());
            if(t != null) {
                return "forward:/bp/processes/" + engine.getId() + "/start/" + t.getId();
            }
        }
        // Reached both when the template id is null and when no template has that id. The message
        // receives the id, which may be null.
        ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.template_not_found", form.getTemplateId()));
        return "redirect:/bp/processes";
    }

    @RequestMapping("/bp/processes/start/{templateId}")
    public String start(@PathVariable Long templateId, RedirectAttributes ra) {
        Template t = commonRepository.get(Template.class, templateId);
        ProcessEngine engine = null;
        if(t != null) {
            engine = processService.getProcessEngine(t.getProcessEngineId());
        } else {
            ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.template_not_found", templateId));
        }
        // engine is still null both when the template is missing and when the template's engine id
        // matches no engine.
        if(engine == null) {
            // a missing template already has its own error message
            if(t != null) {
                ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.process_engine_not_found", t.getProcessEngineId()));
            }
            return "redirect:/bp/processes";
        }
        return "forward:/bp/processes/" + engine.getId() + "/start/" + templateId;
    }

    @RequestMapping("/bp/processes/activity/{activityId}")
    public String view(@PathVariable Long activityId, RedirectAttributes ra, HttpServletRequest request, User user) {
        // Permission is checked before the activity is loaded. When the check fails, the
        // access-denied message is shown and nothing is loaded.
        if(processService.userCanPerformActivity(activityId, user.getId())) {
            // The activity is fetched together with its "process" and "process.template" paths, so
            // the chain below can be walked. Every link must be non-null and the process not
            // deleted, otherwise the not-found message names the activity id.
            Activity a = commonRepository.getStateful(Activity.class, activityId, "process", "process.template");
            if (a != null && a.getProcess() != null && a.getProcess().getTemplate() != null && !a.getProcess().isDeleted()) {
                request.setAttribute("forwarded", "true");
                // The forward target uses the template's engine id. Example: engine "x" and
                // activity 9 give /bp/processes/x/activity/9.
                return "forward:/bp/processes/" + a.getProcess().getTemplate().getProcessEngineId() + "/activity/" + activityId;
            } else {
                ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found", MessageUtils.getMessage("bp.pages.processes.errors.activity_not_found", activityId)));
            }
        } else {
            ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.access_denied"));
        }
        return "redirect:/bp/processes";
    }

}
