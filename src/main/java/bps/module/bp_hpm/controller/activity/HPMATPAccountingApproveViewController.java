/*
 * Shows and handles the accounting approval step of an HPM process. The view request goes through
 * prepareView, which calls the shared viewActivity and, when that returns a page rather than a
 * redirect, adds the template's description and attachment attributes to the model. A posted
 * action passes the form comment to performAction. On binding or action errors the page is rebuilt
 * through the same prepareView, and on success the user is sent to the process list.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/bp/processes/bp_hpm/accounting_approve_view")
public class HPMATPAccountingApproveViewController extends HPMATPCommon {

  /**
   * Holds the posted action name and comment; the action value is passed unchanged as the action
   * id to performAction.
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

  /**
   * A new empty Form is put into the model as "form" for each request, so the page always has
   * something to bind and onAction receives the posted fields in it.
   */
  @ModelAttribute("form")
  public Form prepareForm() {
    return new Form();
  }
  

  /**
   * Готовит страницу действия: добавляет в модель описание и вложения шаблона
   */
  private String prepareView(Long activityId, Model model, RedirectAttributes ra) {
    String forward = super.viewActivity(activityId, "accounting_approve_view", model, ra);
    // viewActivity either returns a view path or returns "redirect:/bp/processes" with a flash
    // error, so the extra model data is added only on the view path.
    if(!forward.startsWith("redirect")) {
      HPMActivityTemplate activityTemplate = (HPMActivityTemplate) model.asMap().get("activityTemplate");
      if (activityTemplate != null && activityTemplate.getAttributes() != null) {
        HPMActivityTemplateAttribute descriptionAttribute = activityTemplate.getAttribute("description");
        // The description is added only when it is non-empty, so the view can test for the key
        // itself.
        if (descriptionAttribute != null && !StringUtils.isEmpty(descriptionAttribute.getsValue())) {
          model.addAttribute("description", descriptionAttribute.getsValue());
        }
        model.addAttribute("attachments", activityTemplate.getAttributes("attachment"));
      }
    }
    return forward;
  }


  @RequestMapping(value = "/{activityId}")
  public String viewActivity(@PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request) throws Exception {
    // The handler answers only requests that carry the "forwarded" attribute; any other request
    // gets null and no model data.
    if(request.getAttribute("forwarded") == null) {
      return null;
    }
    return prepareView(activityId, model, ra);
  }

  @RequestMapping(params = {"action"}, value = {"/{activityId}"})
  public String onAction(@ModelAttribute Form form, BindingResult errors, @PathVariable Long activityId, HttpServletRequest request, Model model, User user, RedirectAttributes ra)
      throws BPException {
    if(request.getAttribute("forwarded") == null) {
      return null;
    }


    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("comment", form.getComment());
    // Errors from binding skip the action, and describeException turns a BPException into entries
    // in errors, so both cases reach the re-render below.
    if (!errors.hasErrors()) {
      try {
        processService.performAction(activityId, form.getAction(), parameters, user);
      } catch (BPException we) {
        hpmProcessEngine.describeException(we, errors);
      }
    }
    if (errors.hasErrors()) {
      // The form is still in the model, so the page comes back with the comment the user
      // submitted.
      return prepareView(activityId, model, ra);

    }
    return "redirect:/bp/processes";
  }
}
