/*
 * Serves and deletes files attached to HPM processes and their activities. Download asks
 * HPMProcessService for the file as the calling user. A BPException there becomes a localized
 * flash error and sends the user back to the process page, while success forwards to the shared
 * /files/{guid} handler. The two delete endpoints pass the process id, the activity id where
 * given, and the GUID to the service. They return void, so any BPException propagates to the
 * caller.
 */
package bps.module.bp_hpm.controller;

import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.service.HPMProcessService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bp_hpm")
public class HPMFilesController {

	@Autowired
	private HPMProcessService hpmProcessService;
	
	@Autowired
	private HPMProcessEngine hpmProcessEngine;
	
	@RequestMapping("/files/{processId}/{guid}")
	public String download(@PathVariable Long processId, @PathVariable String guid, @RequestParam(required = false) String embed, HttpServletRequest req, HttpServletResponse response, User authUser, RedirectAttributes ra)
	{

		// This binding result exists only for describeException to fill. Its error state, together
		// with whether a file was obtained, decides between the forward and the redirect.
		BindingResult bindingResult = new BeanPropertyBindingResult("","");
		BPSFile file=null;
		try {
			file =hpmProcessService.getFile(processId, guid, authUser);
			
		} catch(BPException pe)
		{
			hpmProcessEngine.describeException(pe, bindingResult);
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception." + pe.getCode(), pe.getParams()));
		}
		
		// The redirect also happens when the service returns null without throwing, in which case
		// no flash message is set.
		if(!bindingResult.hasErrors() && file!=null) {
			req.setAttribute("forwarded", "true");
			return "forward:/files/" + file.getGuid();
		}
		else
			return "redirect:/bp/processes/"+processId;
	}
	
	@RequestMapping("/files/{processId}/{guid}/delete")
	public void deleteFile(@PathVariable Long processId, @PathVariable String guid, HttpServletResponse response, User authUser) throws BPException
	{
		hpmProcessService.deleteProcessFile(processId,guid,authUser);
	}
	
	@RequestMapping("/files/{processId}/{activityId}/{guid}/delete")
	public void deleteFile(@PathVariable Long processId, @PathVariable Long activityId, @PathVariable String guid, HttpServletResponse response, User authUser) throws BPException
	{
		hpmProcessService.deleteActivityFile(processId,activityId,guid,authUser);
	}
	
	
}
