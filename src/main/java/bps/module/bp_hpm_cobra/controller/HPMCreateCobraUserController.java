/*
 * Serves the create_cobra_user activity. The view fills a Form bean from the process variables
 * already stored, and a post copies the Form back into a parameter map for
 * processService.performAction. FIELDS is the single mapping between Form properties and variable
 * names, read both ways through a Spring BeanWrapper, so a new field needs both a Form property
 * and a FIELDS pair. A null action, a binding error or a process error shows the page again; only
 * a completed action redirects to the process list.
 */
package bps.module.bp_hpm_cobra.controller;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.controller.activity.HPMATPCommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The create_cobra_user activity form: its fields are the process variables HPMProcessorCreateCobraUser
 * reads; "save" only stores them, any other action also adds the contact to Cobra.
 */
@Controller
@RequestMapping("/bp/processes/bp_hpm/create_cobra_user")
public class HPMCreateCobraUserController extends HPMATPCommon {

	/** Form property and the parameter (process variable) it is passed as. */
	private static final String[][] FIELDS = {{"salutation", "HPM_COBRA_SALUTATION"}, {"firstName", "HPM_USER_FIRST_NAME"},
			{"lastName", "HPM_USER_LAST_NAME"}, {"acronym", "HPM_USER_ACRONYM"}, {"directPhone", "HPM_COBRA_DIRECT_PHONE"},
			{"mobilePhone", "HPM_USER_PHONE"}, {"email", "HPM_USER_EMAIL"}, {"birthday", "HPM_COBRA_BIRTHDAY"},
			{"street", "HPM_COBRA_STREET"}, {"zip", "HPM_COBRA_ZIP"}, {"city", "HPM_COBRA_CITY"}, {"note", "HPM_COBRA_NOTE"}};

	/**
	 * Spring binds posted fields by property name, action included, so property names must match
	 * the form's field names and FIELDS.
	 */
	public static class Form {
		private String action;
		private String salutation;
		private String firstName;
		private String lastName;
		private String acronym;
		private String directPhone;
		private String mobilePhone;
		private String email;
		private String street;
		private String zip;
		private String city;
		private String note;
		/**
		 * A birthday that fails to convert leaves an error in the BindingResult, which makes
		 * onAction skip performAction.
		 */
		private Date birthday;

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getSalutation() {
			return salutation;
		}

		public void setSalutation(String salutation) {
			this.salutation = salutation;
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

		public String getAcronym() {
			return acronym;
		}

		public void setAcronym(String acronym) {
			this.acronym = acronym;
		}

		public String getDirectPhone() {
			return directPhone;
		}

		public void setDirectPhone(String directPhone) {
			this.directPhone = directPhone;
		}

		public String getMobilePhone() {
			return mobilePhone;
		}

		public void setMobilePhone(String mobilePhone) {
			this.mobilePhone = mobilePhone;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public Date getBirthday() {
			return birthday;
		}

		public void setBirthday(Date birthday) {
			this.birthday = birthday;
		}

		public String getStreet() {
			return street;
		}

		public void setStreet(String street) {
			this.street = street;
		}

		public String getZip() {
			return zip;
		}

		public void setZip(String zip) {
			this.zip = zip;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}
	}

	/**
	 * A new Form for each request, so values survive between requests only as process variables.
	 */
	@ModelAttribute("create_cobra_user")
	public Form prepareForm() {
		return new Form();
	}

	@RequestMapping("/{activityId}")
	public String viewActivity(@ModelAttribute("create_cobra_user") Form form, @PathVariable Long activityId, Model model, RedirectAttributes ra, HttpServletRequest request) {
		if (request.getAttribute("forwarded") == null) {
			return null;
		}
		// Only a non-redirect result has the process in the model to read from; after a redirect
		// the form is left empty.
		String forward = super.viewActivity(activityId, "create_cobra_user", model, ra);
		if (!forward.startsWith("redirect")) {
			// The form shows the variables stored so far (the processor keeps the birthday as dd-MM-yyyy).
			bps.module.bp.model.Process process = (bps.module.bp.model.Process) model.asMap().get("process");
			BeanWrapper bw = new BeanWrapperImpl(form);
			// With allowEmpty true an empty string becomes null instead of a conversion error.
			bw.registerCustomEditor(Date.class, new CustomDateEditor(new SimpleDateFormat("dd-MM-yyyy"), true));
			for (String[] field : FIELDS) {
				// A variable never stored is skipped, so its property keeps the null default.
				ProcessVariable pv = process.getVariable(field[1]);
				if (pv != null) {
					// The BeanWrapper converts the stored value to the property type, Date for
					// birthday through the editor above.
					bw.setPropertyValue(field[0], pv.getValue());
				}
			}
		}
		return forward;
	}

	@RequestMapping(params = "action", value = "/{activityId}")
	public String onAction(@ModelAttribute("create_cobra_user") Form form, BindingResult errors, @PathVariable Long activityId,
						   HttpServletRequest request, Model model, User user, RedirectAttributes ra) throws BPException {
		if (request.getAttribute("forwarded") == null) {
			return null;
		}
		// Back is matched ignoring case; save below is matched exactly, so only lower-case "save"
		// becomes null.
		if ("back".equalsIgnoreCase(form.getAction())) {
			return "redirect:/bp/processes";
		}
		// "save" is no action of the template: as null it leaves the activity open and only stores the variables.
		if ("save".equals(form.getAction())) {
			form.setAction(null);
		}
		Map<String, Object> parameters = new HashMap<>();
		BeanWrapper bw = new BeanWrapperImpl(form);
		// Every FIELDS entry is put, including null ones; birthday goes in as a Date object, not
		// as text.
		for (String[] field : FIELDS) {
			parameters.put(field[1], bw.getPropertyValue(field[0]));
		}
		// With binding errors performAction is not called at all, and the page is shown with those
		// errors.
		if (!errors.hasErrors()) {
			try {
				processService.performAction(activityId, form.getAction(), parameters, user);
			} catch (BPException we) {
				hpmProcessEngine.describeException(we, errors);
			}
		}
		// Example: "save" became null, so the variables are stored and the page shows them again;
		// "Done" without errors redirects.
		if (errors.hasErrors() || form.getAction() == null) {
			return super.viewActivity(activityId, "create_cobra_user", model, ra);
		}
		return "redirect:/bp/processes";
	}
}
