/*
 * Lists, opens, adds and deletes process templates, handing engine-specific work to URLs under
 * /bp/templates/<engineId>. Opening, viewing, adding and saving first resolve a process engine,
 * either from the template's stored engine id or from the "processEngineId" request parameter.
 * They then forward with a "forwarded" request attribute set. A missing template or engine ends in
 * a redirect to the list, with a "flasherror" message when an id was involved. Requests carrying
 * "save", "back" or "cancel" parameters are routed to their own handlers by parameter matching.
 */
package bps.module.bp.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.IdLabel;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp.service.TemplateService;
import bps.module.bp.service.filter.TemplateFilter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/bp/templates")
public class TemplatesController {

	@Autowired
	private TemplateService templateService;
	@Autowired
	private ProcessService processService;
	@Autowired
	private CommonRepository commonRepository;

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping(value = "")
	public String list(
			@Valid
			@ModelAttribute("filter")
			TemplateFilter filter,
			BindingResult errors,
			@DefaultOrder(
					order = "title", asc = true)
			Table<Template> table,
			Model model) {
		// Exposes the table to the view before templateService.list fills it.
		model.addAttribute("table", table);
		List<IdLabel> engines = new ArrayList<>();
		// Each engine option uses the engine id as its value and the "<engineId>.title" message as
		// its label.
		for (ProcessEngine engine : processService.getProcessEngines())
			engines.add(new IdLabel(engine.getId(), MessageUtils.getMessage(engine.getId() + ".title")));
		model.addAttribute("processEngines", engines);
		templateService.list(filter, table);
		return "/bp/templates";
	}

	/**
	 * Loads the template through getStateful and forwards to its engine's edit URL; for example,
	 * template 7 on engine "simple" goes to /bp/templates/simple/7.
	 */
	@RequestMapping(value = "/{id}")
	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	public String edit(@PathVariable Long id, RedirectAttributes ra, HttpServletRequest request) {
		if (id != null) {
			Template t = commonRepository.getStateful(Template.class, id);
			if (t == null) {
				ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.template_not_found",
						id));
			} else {
				ProcessEngine pe = processService.getProcessEngine(t.getProcessEngineId());
				if (pe != null) {
					request.setAttribute("forwarded", "true");
					return "forward:/bp/templates/" + pe.getId() + "/" + id;
				} else {
					ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.process_engine_not_found",
							t.getProcessEngineId()));
				}
			}
		} else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.template_not_found",
					"null"));
		}
		return "redirect:/bp/templates";
	}

	/**
	 * Read-only variant of edit(): it loads with get() and appends "/view" to the engine URL.
	 */
	@RequestMapping(value = "/{id}/view")
	public String view(@PathVariable Long id, RedirectAttributes ra, HttpServletRequest request) {
		if (id != null) {
			Template t = commonRepository.get(Template.class, id);
			if (t == null) {
				ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors" +
								".template_not_found",
						id));
			} else {
				ProcessEngine pe = processService.getProcessEngine(t.getProcessEngineId());
				if (pe != null) {
					request.setAttribute("forwarded", "true");
					return "forward:/bp/templates/" + pe.getId() + "/" + id + "/view";
				} else {
					ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.process_engine_not_found",
							t.getProcessEngineId()));
				}
			}
		} else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.template_not_found",
					"null"));
		}
		return "redirect:/bp/templates";
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping(value = "/{id}/delete")
	public String delete(@PathVariable Long id, User user, RedirectAttributes ra) {
		// The existence check comes first so an unknown id yields a flash message instead of a
		// delete call.
		if (id != null) {
			Template t = commonRepository.get(Template.class, id);
			if (t == null) {
				ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.template_not_found",
						id));
			} else {
				commonRepository.delete(Template.class, id, user);
			}
		} else {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("bp.pages.template.errors.template_not_found",
					"null"));
		}
		return "redirect:/bp/templates";
	}

	/**
	 * The filter here is not a session attribute, so the redirect alone drops it.
	 */
	@RequestMapping(value = "", params = "reset")
	public String reset(RedirectAttributes ra) {
		return "redirect:/bp/templates";
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping(value = {"/add"})
	public String add(HttpServletRequest request) {
		// An empty or unknown engine id falls through to the list redirect, with no message.
		String processEngineId = request.getParameter("processEngineId");
		if (!StringUtils.isEmpty(processEngineId)) {
			ProcessEngine pe = processService.getProcessEngine(processEngineId);
			if (pe != null) {
				request.setAttribute("forwarded", "true");
				return "forward:/bp/templates/" + pe.getId() + "/add";
			}
		}
		return "redirect:/bp/templates";
	}

	/**
	 * Matches both an existing id and /add when "save" is present, and forwards to the engine's
	 * add URL in both cases.
	 */
	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping(value = {"/{id}", "/add"}, params = "save")
	public String save(HttpServletRequest request) {
		String processEngineId = request.getParameter("processEngineId");
		if (!StringUtils.isEmpty(processEngineId)) {
			ProcessEngine pe = processService.getProcessEngine(processEngineId);
			if (pe != null) {
				request.setAttribute("forwarded", "true");
				return "forward:/bp/templates/" + pe.getId() + "/add";
			}
		}
		return "redirect:/bp/templates";
	}

	/**
	 * The "back" and "cancel" handlers both leave the editor and return to the list.
	 */
	@RequestMapping(value = {"/{id}", "/add"}, params = "back")
	public String back(RedirectAttributes ra) {
		return "redirect:/bp/templates";
	}

	@RequestMapping(value = {"/{id}", "/add"}, params = "cancel")
	public String cancel(RedirectAttributes ra) {
		return "redirect:/bp/templates";
	}

}
