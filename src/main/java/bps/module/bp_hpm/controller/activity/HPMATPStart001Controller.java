/*
 * Starts a process whose starting activity is of the start_001 type. Unlike the activity
 * controllers, it does not extend HPMATPCommon and keeps its own injected fields. startView checks
 * that the template has a start activity template of this type and that the user may perform it,
 * then shows an empty form. onStart validates the form and asks processService to start a process
 * built from the template id. It redraws the page when validation or the start fails.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.repository.CommonRepository;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.component.activity.HPMProcessorStart001;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;
import bps.module.bp_hpm.service.HPMProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Контроллер старта процесса в связке с HPM
 */
@Controller
@RequestMapping(value = {"/bp/processes/bp_hpm/start_001"})
public class HPMATPStart001Controller {

  @Autowired
  private HPMActivityTemplateRepository hpmActivityTemplateRepository;
  @Autowired
  private ProcessService processService;
  @Autowired
  private HPMProcessEngine hpmProcessEngine;
  @Autowired
  private HPMProcessService hpmProcessService;
  @Autowired
  private CommonRepository commonRepository;

  /**
   * Форма запуска start_001
   */
  public static class Form {

    /**
     * Files uploaded with the start form and passed to startProcess under "files".
     */
    List<BPSFile> files;

    @NotEmpty
    String title;

    String description;

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public List<BPSFile> getFiles() {
      return files;
    }

    public void setFiles(List<BPSFile> files) {
      this.files = files;
    }
  }

  /**
   * Отображает страницу ввода данных перед стартом процесса
   */
  @RequestMapping(value = { "/{templateId}" })
  public String startView(@PathVariable Long templateId, Model model, RedirectAttributes redirectAttributes, User cu, HttpServletRequest request)
      throws Exception {
    // Requests without the "forwarded" attribute get null and are not handled.
    if (request.getAttribute("forwarded") == null) {
      return null;
    }
    HPMActivityTemplate activityTemplate = hpmActivityTemplateRepository.findStartActivityTemplate(templateId);
    if (activityTemplate == null) {
      redirectAttributes.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.HPM_STARTING_ACTIVITY_TEMPLATE_NOT_FOUND", new Object[] { templateId }));
    } else {
      // The activity type is compared with the start_001 processor id, ignoring case.
      if (!HPMProcessorStart001.id.equalsIgnoreCase(activityTemplate.getActivityType())) {
        redirectAttributes.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.invalid_action_type"));
      } else {
        if (hpmProcessService.checkUserCanPerformActivityTemplate(cu.getId(), activityTemplate.getId())) {
          model.addAttribute("template", commonRepository.get(Template.class, templateId));
          // The form is stored as "start_001", the same name onStart binds, so the page and the
          // post share one model key.
          model.addAttribute("start_001", new Form());
          return "/bp_hpm/activity/start_001";
        } else {
          redirectAttributes.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.NO_RIGHTS"));
        }
      }
    }
    return "redirect:/bp/processes";
  }

  /**
   * Собственно действие: запуск процесса
   */
  @RequestMapping(params = { "Done" }, value = { "/{templateId}" })
  public String onStart(@Valid @ModelAttribute("start_001") Form form, BindingResult errors, @PathVariable Long templateId, Model model, User cu,
      HttpServletRequest request) {
    if (request.getAttribute("forwarded") == null) {
      return null;
    }
    if (!errors.hasErrors()) {
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("title", form.getTitle());
      parameters.put("description", form.getDescription());
      parameters.put("files", form.getFiles());
      try {
        // The new process carries only the HPM engine id and a Template holding just the requested
        // id; all form data goes in parameters.
        bps.module.bp.model.Process process = new bps.module.bp.model.Process();
        process.setProcessEngineId(HPMProcessEngine.id);
        Template t = new Template();
        t.setId(templateId);
        process.setTemplate(t);
        // "Done" is passed as the action name, matching the request parameter that selects this
        // handler.
        processService.startProcess(process, cu, parameters, "Done");
      } catch (BPException e) {
        // describeException reports whether it could map the exception. If it could not, a generic
        // ACTION_ERROR carrying the exception message is added, so every failure leads to the
        // redraw below.
        if (!hpmProcessEngine.describeException(e, errors)) {
          errors.reject("bp.exception.ACTION_ERROR", new Object[] { e.getMessage() }, null);
        }
      }
      if (!errors.hasErrors()) {
        return "redirect:/bp/processes";
      }
    }
    // After validation or start errors the page is shown again with the template. The bound form
    // stays in the model as "start_001" with the user's input.
    model.addAttribute("templateId", templateId);
    model.addAttribute("template", commonRepository.get(Template.class, templateId));
    return "/bp_hpm/activity/start_001";
  }

}
