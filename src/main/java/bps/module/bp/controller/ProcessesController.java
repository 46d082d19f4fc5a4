/*
 * Serves the pages and JSON endpoints for browsing and managing business processes. The process
 * list keeps its filter in the HTTP session under "bp_StartedProcessesFilter", so paging and
 * sorting reuse the last criteria until the reset request clears them. Opening a process or its
 * form resolves the process's template to a process engine and forwards to an engine-specific URL
 * under /bp/processes. Admin-only actions cover takeover, status changes, deletion, notification
 * history and manual notifications. Lookup failures end in a redirect to the list with a
 * "flasherror" flash message.
 */
package bps.module.bp.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.IdLabel;
import bps.core.util.JSONUtils;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.admin.repository.filter.UsersFilter;
import bps.module.admin.service.UserService;
import bps.module.bp.ProcessesModule;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityNotification;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.service.ProcessNotificationService;
import bps.module.bp.service.ProcessService;
import bps.module.bp.service.filter.ProcessFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/bp/processes")
@SessionAttributes("bp_StartedProcessesFilter")
public class ProcessesController {
	private Logger logger = LoggerFactory.getLogger(ProcessesController.class);
	@Autowired
	private ProcessService processService;
	@Autowired
	private UserService userService;
	@Autowired
	private ProcessNotificationService notificationService;
	@Autowired
	private CommonRepository commonRepository;

	/**
	 * Supplies a fresh filter whenever the session holds none, either on first use or after
	 * reset() has cleared the session attributes.
	 */
	@ModelAttribute("bp_StartedProcessesFilter")
	public ProcessFilter filter() {
		return new ProcessFilter();
	}

	/**
	 * Builds the lookup lists the list page needs, then fills the table through processService.
	 */
	@RequestMapping(value = "")
	public String list(
			@Valid
			@ModelAttribute("bp_StartedProcessesFilter")
			ProcessFilter filter,
			BindingResult errors,
			@DefaultOrder(order = "id", asc = false, name = "bp_processes_table")
			Table<bps.module.bp.model.Process> table,
			User user,
			Model model) {
		// Notification statuses are the fixed ids 0 to 3, each labelled by its
		// "bp.process.notification_status.<i>" message; for example, id "2" reads
		// "bp.process.notification_status.2".
		List<IdLabel> notificationStatuses = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			notificationStatuses.add(new IdLabel(i + "",
					MessageUtils.getMessage("bp.process.notification_status." + i)));
		model.addAttribute("notificationStatuses", notificationStatuses);
		// Status options are gathered from every engine in turn with no de-duplication, so a
		// status shared by two engines appears twice.
		List<IdLabel> statuses = new ArrayList<>();
		for (ProcessEngine engine : processService.getProcessEngines()) {
			for (String status : engine.getProcessStatuses())
				statuses.add(new IdLabel(status,
						MessageUtils.getMessage("bp.process.status." + status)));
		}
		model.addAttribute("processStatuses", statuses);
		model.addAttribute("form", new MyProcessesController.ProcessStartForm());
		model.addAttribute("templates", processService.getTemplatesAllowedForUser(user.getId()));
		model.addAttribute("admin", user.hasRight(ProcessesModule.PROCESSES_ADMIN));
		// Forces unfinished processes only, whatever was bound from the request; because the
		// filter lives in the session, the stored filter keeps this value too.
		filter.setFinished(false);
		processService.list(filter, table, user.getId(), true, "template", "initiator", "attributes");
		return "/bp/processes";
	}

	/**
	 * Dispatches to the handler of the process's engine; for example, process 42 whose template
	 * names engine "simple" forwards to /bp/processes/simple/42.
	 */
	@RequestMapping(value = "/{id}")
	public String view(@PathVariable Long id, HttpServletRequest request,
			RedirectAttributes ra) {
		boolean found = false;
		if (id != null) {
			bps.module.bp.model.Process process = commonRepository.get(bps.module.bp.model.Process.class, id);
			if (process != null) {
				found = true;
				// A process without a template still counts as found, so only the template message
				// is flashed and not the generic not-found one.
				if (process.getTemplate() == null) {
					ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found",
							MessageUtils.getMessage("bp.pages.processes.template"), null));
				} else {
					ProcessEngine processEngine = processService
							.getProcessEngine(process.getTemplate().getProcessEngineId());
					if (processEngine != null) {
						// Marks the request as forwarded before handing it to the engine-specific
						// handler.
						request.setAttribute("forwarded", "true");
						return "forward:/bp/processes/" + processEngine.getId() + "/" + id;
					} else {
						ra.addFlashAttribute("flasherror",
								MessageUtils.getMessage("errors.not_found", MessageUtils
										.getMessage("bp.pages.processes.process_engine"),
										process.getTemplate().getProcessEngineId()));
					}
				}
			}
		}
		if (!found) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found",
					MessageUtils.getMessage("bp.pages.processes.process"),
					id));
		}
		return "redirect:/bp/processes";
	}

	/**
	 * Reads the process with its template, attributes, initiator and activities, including
	 * activity permissions with their user and position. Deleted processes are treated like
	 * missing ones.
	 */
	@RequestMapping(value = "/{id}/history")
	public String history(@PathVariable Long id,
			Model model,
			RedirectAttributes ra) {
		boolean found = false;
		if (id != null) {
			try {
				bps.module.bp.model.Process process = commonRepository.getStateful(bps.module.bp.model.Process.class,
						id,
						new String[]{"template", "attributes", "activities", "initiator",
								"activities.permissions",
								"activities.permissions.user",
								"activities.permissions.position"});
				if (process != null && !process.isDeleted()) {
					found = true;
					model.addAttribute("process", process);
				}
			} catch (Exception ex) {
				logger.error("Unable to load process " + id, ex);
			}
		}
		if (!found) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found",
					MessageUtils.getMessage("bp.pages.processes.process"),
					id));
			return "redirect:/bp/processes";
		} else {
			return "bp/history";
		}
	}

	/**
	 * The forwarded request carries takeOver=true as a parameter; view() then forwards again to
	 * the engine path, and the parameter travels with it.
	 */
	@PreAuthorize("hasRole('PROCESSES_ADMIN')")
	@RequestMapping(value = "/{processId}/takeover")
	public String takeover(@PathVariable Long processId,
			Model model,
			RedirectAttributes ra,
			HttpServletRequest request) {
		return "forward:/bp/processes/" + processId + "?takeOver=true";
	}

	/**
	 * Exceptions from setProcessStatus propagate to the caller; on success the JSON reply tells
	 * the client to navigate to the list.
	 */
	@PreAuthorize("hasRole('PROCESSES_ADMIN')")
	@RequestMapping(value = "/{id}/set_status")
	public ResponseEntity<Object> setStatus(@PathVariable Long id,
			@ModelAttribute("form")
			StatusForm form, BindingResult errors,
			User user)
			throws BPException {
		processService.setProcessStatus(id, form.getStatus(), form.isCancelActions(), user);
		return ResponseEntity.ok(JSONUtils.redirect("bp/processes"));
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN')")
	@RequestMapping(value = "/{id}/notifications")
	public String notificationsHistory(@PathVariable Long id, Model model, RedirectAttributes ra) {
		bps.module.bp.model.Process process = null;
		if (id != null)
			process = commonRepository.getStateful(bps.module.bp.model.Process.class, id, new String[]{"activities", "activities.notifications"});
		if (process == null || process.isDeleted()) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found",
					MessageUtils.getMessage("bp.pages.processes.process"),
					id));
			return "redirect:/bp/processes";
		} else {
			model.addAttribute("process", process);
			// Flattens the notifications of all activities into one list for the page.
			List<ActivityNotification> notifications = new ArrayList<>();
			for (Activity a : process.getActivities())
				notifications.addAll(a.getNotifications());
			// Sorts newest first, counting a missing date as the epoch, so undated notifications
			// fall to the end; a dated one and an undated one compare as that date against the
			// epoch.
			notifications.sort((an1, an2) -> {
				Date d1 = an1.getDate();
				Date d2 = an2.getDate();
				if (d1 == null)
					d1 = new Date(0);
				if (d2 == null)
					d2 = new Date(0);
				return d2.compareTo(d1);
			});
			model.addAttribute("notifications", notifications);
			return "bp/notifications_history";
		}
	}


	@PreAuthorize("hasRole('PROCESSES_ADMIN')")
	@RequestMapping(value = "/{id}/delete")
	public String delete(@PathVariable Long id, Model model, RedirectAttributes ra,
			User user) {
		// The current user is passed along with the id to the repository delete.
		if (id != null)
			commonRepository.delete(bps.module.bp.model.Process.class, id, user);
		else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found",
					MessageUtils.getMessage("bp.pages.processes.process"),
					id));
		}
		return "redirect:/bp/processes";
	}

	/**
	 * Matches the list URL only when a "reset" parameter is present; ending the session status
	 * drops the stored filter, so the redirected list starts from filter().
	 */
	@RequestMapping(value = "", params = "reset")
	public String reset(SessionStatus ss) {
		ss.setComplete();
		return "redirect:/bp/processes";
	}

	@RequestMapping(value = "/{id}/history", params = "back")
	public String back(RedirectAttributes ra) {
		return "redirect:/bp/processes";
	}

	/**
	 * Autocomplete source: the "term" parameter becomes the name hint, and users come back in the
	 * order set by the "name" and true arguments.
	 */
	@RequestMapping(value = "/usernames.json")
	public ResponseEntity<List<IdLabel>> usernames(HttpServletRequest request) {
		String term = request.getParameter("term");
		bps.module.admin.repository.filter.UsersFilter filter = new bps.module.admin.repository.filter.UsersFilter();
		filter.setNameHint(term);
		List<IdLabel> result = new ArrayList<>();
		for (User u : userService.list(filter, "name", true)) {
			// Each entry pairs the user's id, as text, with the full name.
			result.add(new IdLabel(u.getId().toString(), u.getFullName()));
		}
		return ResponseEntity.ok(result);
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN')")
	@RequestMapping(value = "/{id}/recipients", method = RequestMethod.GET)
	public String showNotificationRecipients(@PathVariable Long id, Model model) {
		model.addAttribute("recipients", processService.getProcessNotificationRecipients(id));
		model.addAttribute("processId", id);
		return "bp/dialog/process_notification_recipients";
	}

	/**
	 * Always answers HTTP 200; the "result" flag tells the client whether sending succeeded.
	 */
	@PreAuthorize("hasRole('PROCESSES_ADMIN')")
	@RequestMapping(value = "/{id}/notify", method = RequestMethod.POST)
	public ResponseEntity<Object> sendNotification(@PathVariable Long id, @ModelAttribute("notificationForm") NotificationForm form) {
		Map<String, Object> result = new HashMap<>();
		try {
			notificationService.sendManualNotifications(id, form.getRecipients(), form.getMessage());
			result.put("result", true);
			result.put("message", MessageUtils.getMessage("bp.pages.processes.messages.users_notified"));
		} catch (BPException ex) {
			result.put("result", false);
			Map<String, Object> error = new HashMap<>();
			error.put("type", ex.getCode());
			error.put("message", ex.getLocalizedMessage());
			result.put("error", error);
		}
		return ResponseEntity.ok(result);
	}

	/**
	 * Bound from the "status" and "cancelActions" request parameters for setStatus().
	 */
	@SuppressWarnings("unused")
	private static class StatusForm {
		String status;
		boolean cancelActions;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public boolean isCancelActions() {
			return cancelActions;
		}

		public void setCancelActions(boolean cancelActions) {
			this.cancelActions = cancelActions;
		}
	}

	/**
	 * Bound as "notificationForm" for sendNotification(), holding the chosen recipients and the
	 * message text.
	 */
	static class NotificationForm {
		private List<User> recipients;
		private String message;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public List<User> getRecipients() {
			return recipients;
		}

		public void setRecipients(List<User> recipients) {
			this.recipients = recipients;
		}
	}

}
