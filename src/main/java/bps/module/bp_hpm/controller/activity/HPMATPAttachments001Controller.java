/*
 * Shows and handles the attachments_001 activity, where the user submits a comment and up to ten
 * files. The view request uses the shared viewActivity as it is. The action handler checks the
 * file count, passes comment and files to performAction, and turns a BPException into form errors.
 * It redraws the page on error and otherwise goes back to the process list.
 */
package bps.module.bp_hpm.controller.activity;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;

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
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bp/processes/bp_hpm/attachments_001")
public class HPMATPAttachments001Controller extends HPMATPCommon {

  public static class Form {

    /**
     * Files bound from the posted form; onAction accepts at most ten.
     */
    List<BPSFile> files;

    String comment;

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

  @ModelAttribute("form")
  public Form prepareForm() {
    return new Form();
  }


  @RequestMapping(value = "/{activityId}")
  public String viewActivity(@PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request)
      throws Exception {
    // Requests without the "forwarded" attribute get null and are not handled.
    if (request.getAttribute("forwarded") == null) {
      return null;
    }
    return super.viewActivity(activityId, "attachments_001", model, ra);
  }

  @RequestMapping(params = { "action" }, value = { "/{activityId}" })
  private String onAction(@ModelAttribute Form form, BindingResult errors, @PathVariable Long activityId, HttpServletRequest request, Model model, String action,
      User user, RedirectAttributes ra) throws BPException {
    if (request.getAttribute("forwarded") == null) {
      return null;
    }


    Map<String, Object> parameters = new HashMap<String, Object>();

    // Eleven files add the files_limit error, leave parameters empty and skip performAction, while
    // exactly ten pass. A null list also passes and puts null under "files".
    if (form.getFiles() != null && form.getFiles().size() > 10) {
      errors.reject("bp_hpm.pages.attachments_001.errors.files_limit");
    } else {
      parameters.put("comment", form.getComment());
      parameters.put("files", form.getFiles());
    }
    if (!errors.hasErrors()) {
      try {
        processService.performAction(activityId, action, parameters, user);
      } catch (BPException we) {
        hpmProcessEngine.describeException(we, errors);
      }
    }
    if (errors.hasErrors()) {
      // On error the page is redrawn by the shared viewActivity only, because this activity adds
      // no page data of its own.
      return super.viewActivity(activityId, "attachments_001", model, ra);
    }
    return "redirect:/bp/processes";
  }

  // ========================== НАЗАД =================================

  @RequestMapping(params = { "back" }, value = { "" })
  public String back(RedirectAttributes ra) {
    // The back handler is selected by a "back" parameter at the controller's root path and returns
    // to the process list without checking anything.
    return "redirect:/bp/processes";
  }
}
