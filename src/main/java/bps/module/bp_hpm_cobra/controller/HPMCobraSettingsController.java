/*
 * Serves a settings page that stores a company id, a company name and an SQL connection id as
 * three keyed values in the settings repository. A GET request fills a fresh form from the stored
 * values and shows it. A POST that carries a "save" parameter validates the bound form, writes the
 * three values back when it is valid, and renders the same view. Both handlers go through
 * prepareForm, which reloads the stored values and puts the "sqlConnections" list on the model, so
 * the view always gets the list.
 */
package bps.module.bp_hpm_cobra.controller;

import bps.core.util.MessageUtils;
import bps.module.admin.repository.SettingsRepository;
import bps.module.sql.repository.SQLConnectionsRepository;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/bp_hpm_cobra/settings")
public class HPMCobraSettingsController {
	@Autowired
	SettingsRepository settingsRepository;
	@Autowired
	SQLConnectionsRepository sqlConnectionsRepository;
	
	
	/**
	 * Overwrites all three form fields with the stored values, so anything a caller set on the
	 * form beforehand is lost. The keys used here must stay identical to the ones save writes, or
	 * a save would not show up on the next view.
	 */
	private void prepareForm(SettingsForm form,Model model){
		form.setCompanyId(settingsRepository.getLong("bp_hpm_cobra_COMPANY_ID"));
		form.setCompanyName(settingsRepository.getString("bp_hpm_cobra_COMPANY_NAME"));
		form.setSqlConnectionId(settingsRepository.getLong("bp_hpm_cobra_SQL_CONNECTION_ID"));
		model.addAttribute("sqlConnections", sqlConnectionsRepository.all());		
	}
	
	
	@RequestMapping(value="", method = RequestMethod.GET)
	public String view(Model model){
		SettingsForm form = new SettingsForm();		
		prepareForm(form,model);		
		model.addAttribute("settings", form);
		return "/bp_hpm_cobra/settings";
	}
	
	
	/**
	 * The params attribute means a POST reaches this method only when the request has a "save"
	 * parameter. The form is bound under "settings", the same model name that view uses.
	 */
	@RequestMapping(params="save",value="", method = RequestMethod.POST)
	public String save(@Valid @ModelAttribute("settings") SettingsForm form, BindingResult errors, Model model){
		// When validation fails, nothing is written, and the view gets the submitted form together
		// with its binding errors.
		if (!errors.hasErrors()) {
			settingsRepository.setLong("bp_hpm_cobra_COMPANY_ID",form.getCompanyId());
			settingsRepository.setString("bp_hpm_cobra_COMPANY_NAME",form.getCompanyName());
			settingsRepository.setLong("bp_hpm_cobra_SQL_CONNECTION_ID",form.getSqlConnectionId());
			// The message text is looked up by key, so the flash message only appears after a
			// write.
			model.addAttribute("flashmessage", MessageUtils.getMessage("bp_hpm_cobra.pages.settings.message.saved"));
		}
		// This also runs after errors, so the connection list is still present when the page is
		// shown again. On a save it reloads the form from the repository, and the form then shows
		// what was stored; after errors the stored values go to a spare form, so the submitted
		// ones stay.
		prepareForm(errors.hasErrors() ? new SettingsForm() : form,model);
		return "/bp_hpm_cobra/settings";
	}
	
	
	
	/**
	 * Holds the fields bound from the settings page and filled from the repository. The fields are
	 * boxed Longs, so an id can be null rather than zero.
	 */
	public static class SettingsForm{
		Long sqlConnectionId;
		Long companyId;
		String companyName;
		public Long getSqlConnectionId() {
			return sqlConnectionId;
		}
		public void setSqlConnectionId(Long sqlConnectionId) {
			this.sqlConnectionId = sqlConnectionId;
		}
		public String getCompanyName() {
			return companyName;
		}
		public void setCompanyName(String companyName) {
			this.companyName = companyName;
		}
		public Long getCompanyId() {
			return companyId;
		}
		public void setCompanyId(Long companyId) {
			this.companyId = companyId;
		}
		
	}
}
