/*
 * Shows and saves the business-process module settings; the class-level role check covers both
 * handlers. A GET renders the settings page with the current settings and the notification
 * template labels. A POST validates the bound settings and replies with JSON, either a redirect
 * back to the page or the binding errors.
 */
package bps.module.bp.controller;

import bps.core.util.JSONUtils;
import bps.module.admin.service.NotificationTemplateService;
import bps.module.bp.model.ModuleSettings;
import bps.module.bp.service.BPSettingsService;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@PreAuthorize("hasRole('PROCESSES_ADMIN')")
@RequestMapping("/bp/settings")
public class SettingsController {

	@Autowired
	private BPSettingsService settingsService;
	@Autowired
	private NotificationTemplateService notificationTemplateService;

	@RequestMapping(method = RequestMethod.GET)
	public String showSettings(Model model) {
		model.addAttribute("settings", settingsService.getSettings());
		model.addAttribute("templates", notificationTemplateService.getNotificationTemplateTitleLabels(null));
		return "bp/settings";
	}

	/**
	 * Both outcomes return HTTP 200, so the client must tell a redirect reply from an error reply
	 * by its content.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<Object> saveSettings(@ModelAttribute @Valid ModuleSettings settings,
			BindingResult bindingResult) {
		// Settings are saved only when validation found no errors.
		if (!bindingResult.hasErrors()) {
			settingsService.saveSettings(settings);
			return ResponseEntity.ok(JSONUtils.redirect("bp/settings"));
		} else return ResponseEntity.ok(JSONUtils.jsonResponse(bindingResult));
	}

}
