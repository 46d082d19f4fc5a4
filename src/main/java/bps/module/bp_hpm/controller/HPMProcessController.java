/*
 * Handles the web side of HPM processes: starting a process from a template, viewing active and
 * archived processes, sending a user to the right activity, reassigning an activity, exporting an
 * iCalendar event, and adding comments or files. Starting and viewing pick an activity and forward
 * to a URL built from the activity type, so a type-specific handler does the real work. Before
 * forwarding, startView sets the "forwarded" request attribute. viewActiveProcess,
 * prepareViewProcess and processActivity return null when that attribute is absent, so they render
 * only when reached by a forward. Errors are passed as flash attributes on a redirect to the
 * process list or the archive.
 */
package bps.module.bp_hpm.controller;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.DateUtils;
import bps.core.util.IdLabel;
import bps.core.util.JSONUtils;
import bps.core.util.MessageUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Permission;
import bps.module.bp.service.ProcessNotificationService;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.component.HPMActivityProcessor;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;
import bps.module.bp_hpm.service.HPMProcessService;
import bps.module.org.model.Position;
import bps.module.org.model.PositionLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for HPM process's functionality
 * 
 */
@Controller
public class HPMProcessController {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private HPMActivityTemplateRepository hpmActivityTemplateRepository;
	
	@Autowired
	private HPMProcessEngine hpmProcessEngine;
	
	@Autowired
	private HPMProcessService hpmProcessService;
	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private CommonRepository commonRepository;
	
	@Autowired
	private ProcessNotificationService processNotificationService;
	
	/**
	 * Start process form
	 * 
	 * @param templateId HPM template id
	 */
	@RequestMapping("/bp/processes/bp_hpm/start/{templateId}")
	public String startView(@PathVariable Long templateId, @ModelAttribute Object temp, 
							BindingResult errors, HttpServletRequest request, 
							RedirectAttributes ra, User user) 
					throws Exception
	{
		// Resolves the starting activity template of the given process template. A null result
		// skips the whole try block and leads to the not-found redirect in the else branch.
		HPMActivityTemplate activityTemplate = hpmActivityTemplateRepository.findStartActivityTemplate(templateId);
		if (activityTemplate != null) {
			try {
				// The rights check runs first, so a user without rights never reaches the
				// processor lookup.
				if (!hpmProcessService.checkUserCanPerformActivityTemplate(user.getId(), activityTemplate.getId())) {
					ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.NO_RIGHTS"));
					return "redirect:/bp/processes";
				} 
				HPMActivityProcessor activityProcessor = hpmProcessEngine.getProcessor(activityTemplate.getActivityType());
				// A missing processor and a processor that does not start processes are treated
				// alike and both produce the invalid-starting-template error.
				if (activityProcessor != null && activityProcessor.isStarting()) {
					// The attribute lives on the request, which a forward reuses, so the handler
					// reached by the forward can tell it was not called directly.
					request.setAttribute("forwarded", "true");
					// The URL is built from the activity type and the template id. For a type T
					// and template 5 it becomes /bp/processes/bp_hpm/T/5.
					return "forward:/bp/processes/bp_hpm/" + activityTemplate.getActivityType() + "/" + templateId;
				} else {
					ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.HPM_INVALID_STARTING_ACTIVITY_TEMPLATE", 
                                                                               activityTemplate.getActivityType()));
					return "redirect:/bp/processes";
				}
			} catch (BPException e) {
				// describeException may fill errors with specific messages. The generic
				// ACTION_ERROR rejection is added only when it reports that it did not.
				if (!hpmProcessEngine.describeException(e, errors)) {
					errors.reject("bp.exception.ACTION_ERROR", new Object[] {e.getMessage()}, null);
				}
				ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.START_PROCESS_ERROR", new Object[] {e.getMessage()}));
				// Stores the errors under Spring's BindingResult key prefix for a model attribute
				// named "form", so a form on the redirected page can show them after the redirect.
				ra.addFlashAttribute(org.springframework.validation.BindingResult.class.getName() + ".form", errors);
				return "redirect:/bp/processes";
			}
		} else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.HPM_STARTING_ACTIVITY_TEMPLATE_NOT_FOUND", templateId));
			return "redirect:/bp/processes";
		}
	}
	
	/**
	 * View process
	 */
	@RequestMapping("/bp/processes/bp_hpm/{processId}")
	public String viewActiveProcess(@PathVariable Long processId,
	                                @RequestParam(required = false) Boolean takeOver,
									@RequestParam(required = false) Long activityId,
									Model model, User user, RedirectAttributes ra, HttpServletRequest request)
					throws Exception
	{
		// Guards against direct requests by returning null when no earlier handler set the
		// "forwarded" attribute.
		if(request.getAttribute("forwarded") == null) return null; // if the request has not been forwarded to this method
		
		// Loads the template and its attributes together with the process, because the "view"
		// attribute is read from the template further down.
		bps.module.bp.model.Process process = commonRepository.getStateful(bps.module.bp.model.Process.class, processId, "template", "template.attributes");
		
		if (process != null && !process.isDeleted()) {
			
			// takeOver is optional and is passed through as-is, so it may be null.
			List<Activity> activities = processService.getActivitiesForUser(processId, user.getId(), takeOver);
			
			if (activities != null && activities.size() > 0) {
				
				// Defaults to the first activity. This choice stands when the list has one entry,
				// or when the given activityId matches none of the entries.
				Activity activity = activities.get(0);
				
				if (activities.size() > 1) {
					
					// With several activities and no activityId, the user must choose, so the
					// selection page is returned instead of forwarding.
					if (activityId == null) {
					
						model.addAttribute("process", process);
						model.addAttribute("block", "processes");
						model.addAttribute("activities", activities);
						model.addAttribute("takeOver", takeOver);
						
						return "/bp_hpm/process/choose_activity"; // activity selection form will be displayed
						
					} else {
						
						// trying to find provided activity id in the list of available activities
						for (Activity a : activities) {
							// Long.equals compares values, so the path variable matches the id
							// even when the two are different Long instances.
							if (a.getId().equals(activityId)) {
								activity = a;
								break;
							}
						}
						
					}
					
				}
				
				// Only the lookup result matters here. The forward target is built from the
				// activity id, and processActivity derives the type again.
				HPMActivityProcessor processor = hpmProcessEngine.getProcessor(activity.getType());
				
				if (processor == null) {
					
					ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.HPM_ACTIVITY_PROCESSOR_NOT_FOUND", activity.getType()));
				    return "redirect:/bp/processes";
				    
				}
				
				// if activity start date is in the future
				if (activity.getStartDate() != null && activity.getStartDate().compareTo(new Date()) > 0) {
					// show warning
					model.addAttribute("warning", MessageUtils.getMessage("bp.exception.ACTIVITY_CANNOT_BE_PROCESSED_BEFORE", DateUtils.formatDate(activity.getStartDate(), false)));
				} else {
					// Reached when the activity has no start date or a start date that is not in
					// the future. A future start date falls through to the process view with the
					// warning set.
					return "forward:/bp/processes/bp_hpm/activity/" + activity.getId();
				}
			}
			
			// Reached either when the user has no available activities or when the chosen activity
			// has not started yet.
			model.addAttribute("view", process.getTemplate().getStringAttribute("view")); // adding "view"-instruction
			model.addAttribute("process", process);
			model.addAttribute("block", "processes");
			model.addAttribute("canAddFilesAndComment", true);
			
			return "/bp_hpm/process/view";
		} else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.PROCESS_NOT_FOUND", processId));
			return "redirect:/bp/processes";
		}
		
	}

    /**
     * Shared by viewArchive and not routed directly. Unlike viewActiveProcess, it does not check
     * the deleted flag. The breadcrumbs value is stored as the "block" model attribute.
     */
    private String prepareViewProcess(Long processId, Model model, RedirectAttributes ra, HttpServletRequest request, String breadcrumbs) {
        if(request.getAttribute("forwarded") == null) return null; // if the request has not been forwarded to this method
        // проверка прав доступа осуществляется в viewArchive
        bps.module.bp.model.Process process = commonRepository.getStateful(bps.module.bp.model.Process.class, processId, "template", "template.attributes");

        if (process != null){
            model.addAttribute("view", process.getTemplate().getStringAttribute("view"));
            model.addAttribute("process", process);
            model.addAttribute("block", breadcrumbs);
            return "/bp_hpm/process/view";
        } else {
            ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.exception.PROCESS_NOT_FOUND", processId));
            // Failures here send the user back to the archive, not to the active process list.
            return "redirect:/bp/archive";
        }
    }
	
	/**
	 * View archived process
	 */
	@RequestMapping("/bp/archive/bp_hpm/{processId}")
	public String viewArchive(@PathVariable Long processId, Model model, RedirectAttributes ra, HttpServletRequest request, User user)
					throws BPException
	{

		if (!hpmProcessService.checkUserCanViewProcess(user.getId(), processId)) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.access_denied"));
			return "redirect:/bp/archive";
		}

		// The result still depends on the "forwarded" check inside prepareViewProcess, so a direct
		// request yields null even after the permission check passes.
		return prepareViewProcess(processId, model, ra, request, "archive");
	}
	
	/**
	 * Forward to the activity processor
	 */
	@RequestMapping("/bp/processes/bp_hpm/activity/{activityId}")
	public String processActivity(@PathVariable Long activityId, RedirectAttributes ra, HttpServletRequest request) throws Exception {
		if(request.getAttribute("forwarded") == null) return null; // if the request has not been forwarded to this method
		
		// A plain get is enough, since only the type and the id are read.
		Activity activity = commonRepository.get(Activity.class, activityId);
		if(activity == null) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.processes.errors.activity_not_found", activityId));
			return "redirect:/bp/processes";
		}
		
		// Uses the same URL pattern as startView, but the last segment here is an activity id
		// where startView puts a template id.
		return "forward:/bp/processes/bp_hpm/" + activity.getType() + "/" + activity.getId();
	}
	
	/**
	 * Reassign dialog representation
	 */
	@RequestMapping("/bp/processes/bp_hpm/activity/{activityId}/reassign_dialog.ajax")
	public String reassignActivity(@PathVariable Long activityId, Model model, User user) throws Exception {
		
		// Feeds the reassign dialog, which lists all positions and active users and marks those
		// already assigned to the activity.
		model.addAttribute("activityId", activityId);
		
		// levels 10 and 20 are reserved for tags and roles
		PositionLevel[] pl = new PositionLevel[21];
		
		// The array index is the level number, so it covers levels 0 to 20. Slots 10 and 20 get
		// fixed titles for tags and roles.
		pl[10] = new PositionLevel();
		Map<String, String> map = new HashMap<String, String>();
		// Titles are keyed by the upper-cased language code of the current locale, for example
		// "EN" for English.
		map.put(LocaleContextHolder.getLocale().getLanguage().toUpperCase(), MessageUtils.getMessage("org.pages.tags.tag"));
		pl[10].setTitles(map);
		
		pl[20] = new PositionLevel();
		map = new HashMap<String, String>();
		map.put(LocaleContextHolder.getLocale().getLanguage().toUpperCase(), MessageUtils.getMessage("org.pages.roles.role"));
		pl[20].setTitles(map);
		
		// Loaded levels are copied into their index in ascending order. A stored level numbered 10
		// or 20 replaces the reserved entry.
		List<PositionLevel> positionLevels = commonRepository.all(PositionLevel.class, new Filter(), "level", true);
		for (PositionLevel level : positionLevels) {
			pl[level.getLevel()] = level;
		}
		
		List<IdLabel> positionList = new ArrayList<IdLabel>();
		for (Position p : commonRepository.all(Position.class)) {
			if (!p.isDeleted()) {
				// The id is turned into a string, and the label joins the level title and the
				// position title. For level title "Manager" and position "Sales" the label is
				// "Manager: Sales".
				positionList.add(new IdLabel(p.getId() + "", pl[p.getLevel()].getTitle() + ": " + p.getTitle()));
			}
		}
		model.addAttribute("positions", positionList);
		
		// getting users
		model.addAttribute("users", commonRepository.all(User.class, new Filter().where(
                Condition.equal("deleted", false),
                Condition.equal("disabled", false))));
		
		// getting currently assigned positions and users
		Activity activity = commonRepository.getStateful(Activity.class, activityId, "permissions");
		// Throws instead of redirecting, so a missing activity surfaces as a BPException.
		if (activity == null) {
			throw new BPException("ACTIVITY_NOT_FOUND");
		}
		List<IdLabel> assignedPositions = new ArrayList<IdLabel>();
		List<User> assignedUsers = new ArrayList<User>();
		
		// A single permission can add a position, a user, both, or neither.
		for (Permission permission : activity.getPermissions()) { // activity should have list of permissions
			if (permission.getPosition() != null) {
				// Only the position id is needed to mark a position as assigned, so the label is
				// left empty.
				assignedPositions.add(new IdLabel(permission.getPosition().getId() + "", ""));
			}
			if (permission.getUser() != null) {
				assignedUsers.add(permission.getUser());
			}
		}
		
		model.addAttribute("assignedPositions", assignedPositions);
		model.addAttribute("assignedUsers", assignedUsers);
		
		return "bp_hpm/process/reassign_dialog";
	}
	
	/**
	 * Matches the activity URL only when a "reassign" request parameter is present, which keeps it
	 * apart from processActivity.
	 */
	@RequestMapping(value = "/bp/processes/bp_hpm/activity/{activityId}", params = "reassign")
	public ResponseEntity<Object> reassignActivity(@PathVariable Long activityId,
	                                  @RequestParam(value = "json", required = true) Boolean json,
                                      @RequestParam(value = "positions", required = false) List<Position> positions, 
                                      @RequestParam(value = "users", required = false) List<User> users,
                                      @RequestParam(value = "comment", required = false) String comment, User user)
                    throws BPException 
    {
    	// An empty binding result makes the JSON response report no errors. Failures come instead
    	// as a BPException thrown by reassignActivity.
    	BindingResult errors = new BeanPropertyBindingResult("", "");
    	
    	hpmProcessService.reassignActivity(activityId, user, positions, users, comment);
    	
    	return ResponseEntity.ok(JSONUtils.jsonResponse(errors));
    }
	
    @RequestMapping(value = "/bp/processes/bp_hpm/{processId}/variable/{variableId}", params = "iCalendar")
    public ResponseEntity<byte[]> exportEventICalendar(@PathVariable Long processId, @PathVariable Long variableId, User user) throws BPException {
        
        // Denied users get HTTP 403 with an empty body instead of a redirect, since the response
        // is a file download.
        if (!hpmProcessService.checkUserCanViewProcess(user.getId(), processId)) {
        	return ResponseEntity.status(403).body(new byte[0]);
        }
    	
        byte[] resultData = hpmProcessService.exportVariableToICalendar(processId, variableId, user);
        
        HttpHeaders headers = new HttpHeaders();
        // The content length is taken from the generated bytes.
        headers.setContentLength(resultData.length);
        headers.set("Content-Type", "text/calendar");
        // An expiry of 1 ms after the epoch is always in the past, which together with no-cache
        // keeps the download from being cached.
        headers.setExpires(1L);
        headers.setCacheControl("no-cache");
        headers.setPragma("");
        // The file name is built from the variable id, so variable 42 downloads as event42.ics.
        headers.add("Content-Disposition", "attachment; filename=\"event" + variableId  + ".ics\"");
        
        return new ResponseEntity<byte[]>(resultData, headers, HttpStatus.OK);
    }
    
    /**
     * Spring binds request data into this form. It carries the comment and the uploaded files for
     * addInformation.
     */
    public static class Form {

        List<BPSFile> files;
        String comment;
        
        public List<BPSFile> getFiles() {
            return files;
        }
        public void setFiles(List<BPSFile> files) {
            this.files = files;
        }
        public String getComment() {
            return comment;
        }
        public void setComment(String comment) {
            this.comment = comment;
        }

    }

    @RequestMapping(value = "/bp/processes/bp_hpm/{processId}/add_information_dialog.ajax", params = "save")
    public ResponseEntity<Object> addInformation(@ModelAttribute Form form,
            @PathVariable Long processId, User user) throws BPException {          
        
        Map<String, Object> params = new HashMap<String, Object>();
        // The service receives the form data as a map under the keys "comment" and "files".
        params.put("comment", form.getComment());
        params.put("files", form.getFiles());
        
        hpmProcessService.addInformation(processId, params, user);
        // Notifications are sent only when the recipient list is not empty, and they reuse the
        // same comment text.
        List<User> users = processService.getProcessNotificationRecipients(processId);
        
        if(users.size() > 0)
            processNotificationService.sendManualNotifications(processId, users, form.getComment());
        
        return ResponseEntity.ok(JSONUtils.jsonResponse(new BeanPropertyBindingResult("", "")));
    }
    
    @RequestMapping(value = "/bp/processes/bp_hpm/{processId}/add_information_dialog.ajax")
    public String addInformationDialog(@ModelAttribute Form form, 
                                       @PathVariable Long processId, User user)
                    throws BPException {

        // Only users who may view the process get the dialog. Others cause a BPException with the
        // access-denied message.
        if (!hpmProcessService.checkUserCanViewProcess(user.getId(), processId)) {
            throw new BPException("ACCESS_DENIED", "errors.access_denied");
        }

        return "bp_hpm/process/add_information_dialog";
    }
}
