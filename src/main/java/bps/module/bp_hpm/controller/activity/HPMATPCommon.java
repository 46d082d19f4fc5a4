/*
 * Base class for the HPM activity controllers: it holds the injected repositories and services
 * that subclasses use directly, and it offers two helpers. readBPSFile turns an upload into a
 * BPSFile. viewActivity loads an activity, checks it against the processor the caller serves, and
 * fills the model. viewActivity returns either the processor's view path with the model filled, or
 * "redirect:/bp/processes" with a "flasherror" flash attribute. Subclasses tell the two apart by
 * the "redirect" prefix before adding their own data.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.repository.CommonRepository;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;
import bps.module.bp.model.Activity;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.component.HPMActivityProcessor;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;
import bps.module.bp_hpm.service.HPMProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class HPMATPCommon {

  @Autowired
  public HPMActivityTemplateRepository hpmActivityTemplateRepository;
  @Autowired
  public ProcessService processService;
  @Autowired
  public HPMProcessEngine hpmProcessEngine;
  @Autowired
  public HPMProcessService hpmProcessService;
  @Autowired
  public CommonRepository commonRepository;
  
  

  /**
   * Считывает файл из формы и формирует объект BPSFile
   */
  protected BPSFile readBPSFile(MultipartFile file, BindingResult errors) {
    // Returns null for an empty upload. It also returns null when reading the bytes fails, and in
    // that case it rejects an upload error as well, so a caller can tell the two cases apart
    // through errors.
    BPSFile bd = null;
    if (!file.isEmpty()) {
      bd = new BPSFile();
      bd.setRestricted(false);
      bd.setName(file.getOriginalFilename());
      bd.setMimeType(file.getContentType());
      bd.setSize((int) file.getSize());
      try {
        BPSFileContent content = new BPSFileContent();
        content.setBytes(file.getBytes());
        bd.setContent(content);
      } catch (Exception e) {
        errors.reject("bp.exception.HPM_FILE_UPLOAD_ERROR");
        // Reset so that a half-filled file without content is never returned.
        bd = null;
      }
    }
    return bd;
  }

  /**
   * Стандартное представление действия. Добавляет в модель общие данные
   */
  protected String viewActivity(Long activityId, String processorId, Model model, RedirectAttributes redirectAttrs) {
    if (activityId != null) {
      // The listed associations are loaded with the activity because the model and the steps below
      // read the process, its variables, its template and the template attributes.
      Activity activity = commonRepository.getStateful(Activity.class, activityId,
          new String[] { "process", "attributes", "process.variables", "process.template", "process.template.attributes" });
      if (activity == null) {
        redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.activity_not_found"));
      } else {
        // The activity's stored type, trimmed, must equal the caller's processorId. For example,
        // an activity of type "attachments_001" opened through the instructions_001 URL gets the
        // invalid_action_type error.
        if (!processorId.equals(activity.getType().trim())) {
          redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.invalid_action_type"));
        } else {
          HPMActivityTemplate activityTemplate = hpmActivityTemplateRepository
              .findActivityTemplate(activity.getProcess().getTemplate().getId(), activity.getBlock());
          HPMActivityProcessor processor = hpmProcessEngine.getProcessor(processorId);
          // A virtual processor can show its page with no template, so "activityTemplate" may be
          // null in the model; subclasses check for that.
          if (activityTemplate != null || processor.isVirtual()) {
            if(activityTemplate != null && activityTemplate.getId() != null) {
              // The template is reloaded with its attributes, variables and attached document
              // files so the page can read them.
              activityTemplate = hpmActivityTemplateRepository.getStatefull(activityTemplate.getId(),
                  new String[] { "template", "attributes", "variables", "attributes.document.file" });
            }
            model.addAttribute("activity", activity);
            model.addAttribute("activityTemplate", activityTemplate);
            model.addAttribute("process", activity.getProcess());
            model.addAttribute("view", activity.getProcess().getTemplate().getStringAttribute("view"));
            model.addAttribute("actions",
                hpmActivityTemplateRepository.getActivityTemplateActions(activity.getBlock(), activity.getProcess().getTemplate().getId()));
            // For example, module "bp_hpm" and processorId "instructions_001" give
            // "/bp_hpm/activity/instructions_001".
            return "/" + processor.getModule() + "/activity/" + processorId;
          } else {
            redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.HPM_ACTIVITY_TEMPLATE_NOT_FOUND",
                new Object[] { activityId, processorId, null }));
          }
        }
      }
    } else {
      redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.activity_not_found"));
    }
    // Every failure branch above ends here after setting its flash message.
    return "redirect:/bp/processes";
  }
}
