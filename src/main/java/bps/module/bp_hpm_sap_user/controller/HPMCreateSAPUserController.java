/*
 * Spring MVC controller for an HPM process activity that collects the details of a new SAP user. A
 * GET to the activity URL shows the form, prefilled from activity template attributes and process
 * variables. A request that carries an action parameter validates the form, copies its fields into
 * HPM_SAP_USER_* parameters and passes them to processService.performAction. Both handlers share
 * prepareView to build the page model, and both act only on requests that have a "forwarded"
 * request attribute.
 */
package bps.module.bp_hpm_sap_user.controller;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.controller.activity.HPMATPCommon;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.sap.model.SAPServer;
import bps.module.sap.repository.SAPServersRepository;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bp/processes/bp_hpm/create_sap_user")
public class HPMCreateSAPUserController extends HPMATPCommon {

	Logger logger = LoggerFactory.getLogger(HPMCreateSAPUserController.class);

	@Autowired
	private SAPServersRepository sapServersRepository;

	public static class Form {
		String action;
		
        @NotEmpty
        String firstName;
        
        @NotEmpty
        String lastName;
        
        @NotEmpty
        String login;
        
        @NotEmpty
        String password;

        String email;
        String phone;
        
        /**
         * Can be prefilled from the template attribute DEFAULT_REFERENCE_USER when the page is
         * first shown.
         */
        String refUser;

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getRefUser() {
			return refUser;
		}

		public void setRefUser(String refUser) {
			this.refUser = refUser;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

        public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getLogin() {
			return login;
		}

		public void setLogin(String login) {
			this.login = login;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
	
	/**
	 * Gives each request a new, empty Form under the name create_sap_user, which the handlers then
	 * bind request parameters into.
	 */
	@ModelAttribute("create_sap_user")
	public Form prepareForm() {
		return new Form();
	}
	
	/**
	 * Calls super.viewActivity first, then reads the activityTemplate and process it left in the
	 * model; the extra setup runs only when the result is a view name rather than a redirect.
	 */
	private String prepareView(Long activityId, Form form, Model model, RedirectAttributes ra) {
		String forward = super.viewActivity(activityId, "create_sap_user", model, ra);
		if (!forward.startsWith("redirect")) {
            HPMActivityTemplate activityTemplate = (HPMActivityTemplate)model.asMap().get("activityTemplate");
            if (activityTemplate != null && activityTemplate.getAttributes() != null) {
            	HPMActivityTemplateAttribute attribute = activityTemplate.getAttribute("description");
                if (attribute != null && !StringUtils.isEmpty(attribute.getsValue())) {
                    model.addAttribute("description", attribute.getsValue());
                }
                attribute = activityTemplate.getAttribute("DEFAULT_REFERENCE_USER");
                // The form != null check means a redisplay after errors, which passes null, keeps
                // the user's submitted values instead of resetting them to template and process
                // values.
                if (attribute != null && !StringUtils.isEmpty(attribute.getsValue()) && (form != null)) {
                	form.setRefUser(attribute.getsValue());
                }
            }
            if (form != null) {
    			// Each prefill step is skipped when its process variable is absent, leaving that
    			// form field as bound.
    			bps.module.bp.model.Process process = (bps.module.bp.model.Process)(model.asMap().get("process"));
            	ProcessVariable pv = process.getVariable("HPM_USER_FIRST_NAME");
    			if (pv != null) {
    				form.setFirstName((String)(pv.getValue()));
    			}
            	pv = process.getVariable("HPM_USER_LAST_NAME");
    			if (pv != null) {
    				form.setLastName((String)(pv.getValue()));
    			}
            	pv = process.getVariable("HPM_USER_EMAIL");
    			if (pv != null) {
    				form.setEmail((String)(pv.getValue()));
    			}
            	pv = process.getVariable("HPM_USER_PHONE");
    			if (pv != null) {
    				form.setPhone((String)(pv.getValue()));
    			}
            	pv = process.getVariable("HPM_USER_ACRONYM");
    			if (pv != null) {
    				// The login is built from the acronym with a prefix, e.g. acronym "ABC" gives
    				// login "ERP_ABC".
    				form.setLogin("ERP_" + pv.getValue());
    			}
            }
		}
		// This runs for redirects too; e.g. sid "PRD" and client "100" give the label "SAP
		// PRD/100", and no default server gives "Undefined".
		SAPServer sapServer = sapServersRepository.getDefaultServer();
		if (sapServer == null) {
			model.addAttribute("sapSystem", "Undefined");
		} else {
            model.addAttribute("sapSystem", "SAP " + sapServer.getSid() + "/" + sapServer.getClient());
		}
		return forward;
	}

	@RequestMapping("/{activityId}")
    public String viewActivity(@ModelAttribute("create_sap_user") Form form, @PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request) {
        // Requests without the "forwarded" attribute get a null view name and no model setup.
        if (request.getAttribute("forwarded") == null) {
            return null;
        }
		return prepareView(activityId, form, model, ra);
	}
	
	/**
	 * The params = "action" condition sends form submissions here and plain views to viewActivity.
	 */
	@RequestMapping(params = "action", value = "/{activityId}")
    public String onAction(@Valid @ModelAttribute("create_sap_user") Form form, BindingResult errors,
                           @PathVariable Long activityId, HttpServletRequest request, Model model, User user, RedirectAttributes ra) throws BPException {
        if (request.getAttribute("forwarded") == null) {
            return null;
        }
        // "back" returns before the validation result is read, so an incomplete form can still be
        // left.
        if ("back".equalsIgnoreCase(form.getAction())) {
            return "redirect:/bp/processes";
        }
        // The map is filled before the error check but is used only when validation passed.
        Map<String ,Object> parameters = new HashMap<>();
        parameters.put("HPM_SAP_USER_FIRST_NAME", form.getFirstName());
        parameters.put("HPM_SAP_USER_LAST_NAME", form.getLastName());
        parameters.put("HPM_SAP_USER_LOGIN", form.getLogin());
        parameters.put("HPM_SAP_USER_PASSWORD", form.getPassword());
        parameters.put("HPM_SAP_USER_EMAIL", form.getEmail());
        parameters.put("HPM_SAP_USER_PHONE", form.getPhone());
        parameters.put("HPM_SAP_USER_REF_USER", form.getRefUser());
        if (!errors.hasErrors()) {
            try {
                processService.performAction(activityId, form.getAction(), parameters, user);
            } catch (BPException we) {
                // describeException turns the engine's failure into binding errors, so the check
                // below redisplays the form instead of redirecting.
                hpmProcessEngine.describeException(we, errors);
            }
        }
        if (errors.hasErrors()) {
            // A null form skips all prefilling, so the page shows the values the user submitted
            // together with the errors.
            return prepareView(activityId, null, model, ra);
        }
        return "redirect:/bp/processes";
	}

}
