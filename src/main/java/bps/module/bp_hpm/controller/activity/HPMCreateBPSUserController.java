/*
 * Handles the create_bps_user activity page. A plain request renders it through the shared
 * viewActivity. A post with an action collects the seven user fields and the chosen primary
 * position into a parameter map for processService.performAction. Both handlers return null unless
 * the request carries the forwarded attribute. On a BPException the error goes into the binding
 * result and the page is shown again; otherwise the user returns to the process list.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The form of create_bps_user: the new platform user's data, posted under the keys that
 * HPMProcessorCreateBPSUser reads; an action other than "save" creates the user.
 */
@Controller
@RequestMapping("/bp/processes/bp_hpm/create_bps_user")
public class HPMCreateBPSUserController extends HPMATPCommon {

  /**
   * Read as raw request parameters, not bound to a bean, so a key missing from the post is put
   * into the map as null.
   */
  static final String[] KEYS = { "HPM_USER_FIRST_NAME", "HPM_USER_LAST_NAME", "HPM_USER_ACRONYM", "HPM_USER_LOGIN",
      "HPM_USER_PASSWORD", "HPM_USER_EMAIL", "HPM_USER_PHONE" };

  @ModelAttribute("positions")
  public List<Position> positions() {
    // Spring runs this before each handler of the controller and fills the position choices with
    // those not flagged deleted.
    return commonRepository.all(Position.class, new Filter().where(Condition.equal("deleted", false)));
  }

  @RequestMapping("/{activityId}")
  public String viewActivity(@PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request) {
    // A request that was not forwarded here stops at once and never reaches the activity.
    if (request.getAttribute("forwarded") == null) {
      return null;
    }
    return super.viewActivity(activityId, "create_bps_user", model, ra);
  }

  @RequestMapping(params = "action", value = "/{activityId}")
  public String onAction(@ModelAttribute("create_bps_user") Object form, BindingResult errors, @RequestParam String action,
      @RequestParam(name = "HPM_USER_PRIMARY_POSITION", required = false) Position position, @PathVariable Long activityId,
      HttpServletRequest request, Model model, User user, RedirectAttributes ra) {
    if (request.getAttribute("forwarded") == null) {
      return null;
    }
    // Matched ignoring case; nothing is stored on back.
    if ("back".equalsIgnoreCase(action)) {
      return "redirect:/bp/processes";
    }
    Map<String, Object> parameters = new HashMap<>();
    for (String key : KEYS) {
      parameters.put(key, request.getParameter(key));
    }
    // Spring converts the parameter into a Position; it is null when the field was not posted,
    // since required is false.
    parameters.put("HPM_USER_PRIMARY_POSITION", position);
    try {
      // "save" only stores the values as process variables and leaves the activity open.
      processService.performAction(activityId, "save".equals(action) ? null : action, parameters, user);
    } catch (BPException we) {
      hpmProcessEngine.describeException(we, errors);
      // errors is the form's BindingResult, so the described problem shows on the page rendered
      // again.
      return super.viewActivity(activityId, "create_bps_user", model, ra);
    }
    return "redirect:/bp/processes";
  }
}
