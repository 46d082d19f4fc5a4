/*
 * Serves the HPM start screen, listing the templates chosen by the template service. It also
 * serves a template's "logo" file attribute by forwarding the request to the file URL for that
 * file's guid, and returns null when the template has no logo.
 */
package bps.module.bp_hpm.controller;

import bps.module.admin.model.BPSFile;
import bps.module.bp_hpm.service.HPMTemplateService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller class to handle start screen of HPM module
 * 
 */
@Controller
@RequestMapping("/bp/bp_hpm/start_screen")
public class HPMStartProcessScreenController {

	@Autowired
	HPMTemplateService hpmTemplateService;
	
	@RequestMapping("")
	public String viewProcesses(Model model) throws Exception {
		
		model.addAttribute("templates", hpmTemplateService.getStartScreenTemplates());
		
		return "/bp_hpm/template/start_screen";
	}
	
	@RequestMapping("/{templateId}/logo")
	public String file(@PathVariable Long templateId, HttpServletResponse response, HttpServletRequest request) {
		
		// Marked as forwarded before the lookup. A forward keeps the same request, so the /files
		// handler receives the attribute.
		request.setAttribute("forwarded", "true");
		
		BPSFile file = hpmTemplateService.getFileTemplateAttribute(templateId, "logo");
		
		if (file != null) {
			// The file is not streamed here. The request is forwarded to /files/ followed by the
			// file's guid.
			return "forward:/files/" + file.getGuid();
		} else {
			return null;
		}
		
	}

}
