/*
 * Shows and handles the instructions_001 activity: a description, attachments, a comment and a
 * list of check options the user ticks. The view request calls prepareView with a null check list,
 * so the comment and the tick states come from what is stored on the activity. The action handler
 * collects the ticked options from parameters named HPMCHKOPT_<id> and passes them with the
 * comment to performAction. On error it redraws the page with the submitted check list, so the
 * user's ticks and comment are kept.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/bp/processes/bp_hpm/instructions_001")
public class HPMATPInstructions001Controller extends HPMATPCommon {

  /**
   * Holds the posted action name and comment. The action "save" is cleared in onAction before it
   * is used.
   */
  public static class Form {
    String action;
    String comment;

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

  }

  @ModelAttribute("form")
  public Form prepareForm() {
    return new Form();
  }
  

  /**
   * Готовит страницу действия: описание, вложения и отметки пунктов проверки
   * (из атрибутов действия, если checkList не задан)
   */
  private String prepareView(Long activityId, Model model, RedirectAttributes ra, Set<Long> checkList) {
    // The "form" model entry comes from prepareForm, so it already holds the posted values after a
    // failed action.
    String forward = super.viewActivity(activityId, "instructions_001", model, ra);
    if(!forward.startsWith("redirect")) {
      // On the first view the form shows the stored comment; after a failed action it keeps the
      // submitted one.
      Form form = (Form) model.asMap().get("form");
      if (checkList == null && form != null) {
        form.setComment(((Activity) model.asMap().get("activity")).getComment());
      }
      HPMActivityTemplate activityTemplate = (HPMActivityTemplate) model.asMap().get("activityTemplate");
      if (activityTemplate != null && activityTemplate.getAttributes() != null) {
        HPMActivityTemplateAttribute descriptionAttribute = activityTemplate.getAttribute("description");
        if (descriptionAttribute != null && !StringUtils.isEmpty(descriptionAttribute.getsValue())) {
          model.addAttribute("description", descriptionAttribute.getsValue());
        }
        model.addAttribute("attachments", activityTemplate.getAttributes("attachment"));
        // Check options are template attributes whose lValue identifies the option and whose
        // bValue is set here to the tick state shown on the page.
        List<HPMActivityTemplateAttribute> checkOptions = activityTemplate.getAttributes("CHECK OPTION");
        if (checkOptions.size() > 0) {
          model.addAttribute("checkOptions", checkOptions);
          Activity activity = (Activity) model.asMap().get("activity");
          List<ActivityAttribute> activityAttributes = activity.getActivityAttributes("CHECK OPTION");
          for (HPMActivityTemplateAttribute ata : checkOptions) {
            // With no check list, an option takes the bValue of the activity attribute that has
            // the same lValue, and options with no match keep their current value. With a list, an
            // option is ticked only if its lValue is in the set: for the set {5}, the option with
            // lValue 5 is true and all others are false.
            if (checkList == null) {
              for (ActivityAttribute pa : activityAttributes) {
                if (pa.getlValue() != null && pa.getlValue().equals(ata.getlValue())) {
                  ata.setbValue(pa.getbValue());
                }
              }
            } else {
              ata.setbValue(checkList.contains(ata.getlValue()));
            }
          }
        }
      }
    }
    return forward;
  }


  @RequestMapping(value = "/{activityId}")
  public String viewActivity(@PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request) throws Exception {
    // Requests without the "forwarded" attribute get null and are not handled.
    if(request.getAttribute("forwarded") == null) {
      return null;
    }
    return prepareView(activityId, model, ra, null);
  }

  @RequestMapping(params = {"action"}, value = {"/{activityId}"})
  public String onAction(@ModelAttribute Form form, BindingResult errors, @PathVariable Long activityId, HttpServletRequest request, Model model, User user, RedirectAttributes ra)
      throws BPException {
    if(request.getAttribute("forwarded") == null) {
      return null;
    }


    // The "save" button reaches performAction as a null action.
    if ("save".equals(form.getAction())) {
      form.setAction(null);
    }

    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("comment", form.getComment());
    Map<String, String[]> requestParameters = request.getParameterMap();
    Set<Long> checkList = new HashSet<Long>();
    // Only the presence of a parameter counts, because unticked boxes send nothing. "HPMCHKOPT_42"
    // adds 42, since the prefix is ten characters long. A suffix that is not a number is skipped.
    for (String param : requestParameters.keySet()) {
      if (param.startsWith("HPMCHKOPT_")) {
        String[] values = requestParameters.get(param);
        if (values != null) {
          try {
            checkList.add(Long.valueOf(param.substring(10)));
          } catch (Exception e) {
          }
        }
      }
    }
    // The set is passed even when it is empty, meaning no option is ticked.
    parameters.put("HPM_CHECK_LIST", checkList);
    if (!errors.hasErrors()) {
      try {
        processService.performAction(activityId, form.getAction(), parameters, user);
      } catch (BPException we) {
        hpmProcessEngine.describeException(we, errors);
      }
    }
    if (errors.hasErrors()) {
      // The submitted set is passed so prepareView shows the user's ticks instead of the stored
      // ones.
      return prepareView(activityId, model, ra, checkList);

    }
    return "redirect:/bp/processes";
  }
}
