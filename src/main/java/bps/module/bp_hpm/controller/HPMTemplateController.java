/*
 * Serves the add, edit, view, cancel and save pages for HPM process templates, and the download of
 * their stored plan, logo, flowchart and description files. Edit, view and save only proceed when
 * the request carries a "forwarded" attribute, and return null otherwise. Add, edit and view build
 * a TemplateForm, edit and view copy the scalar Template fields into it, and each then calls
 * prepareModel. prepareModel adds the selection lists and, for an existing template, the
 * positions, file names, view and start-screen flag held on the template. Saving hands the form
 * values and uploads to HPMTemplateService, then redirects to the template list on success or
 * re-renders the form with errors.
 */
package bps.module.bp_hpm.controller;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.IdLabel;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.bp.model.Template;
import bps.module.bp.model.TemplateAttribute;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.service.HPMTemplateService;
import bps.module.org.model.Position;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/bp/templates/bp_hpm")
public class HPMTemplateController {

	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Reads a single file attribute for downloads and performs the save with uploads.
	 */
	@Autowired
	private HPMTemplateService hpmTemplateService;
	/**
	 * Supplies the view names offered in the form.
	 */
	@Autowired
	private HPMProcessEngine hpmProcessEngine;
	/**
	 * Loads templates, notification templates and positions for the pages.
	 */
	@Autowired
	private CommonRepository commonRepository;

	/**
	 * Form-backing bean bound as the "template" model attribute. The four BPSFile fields carry new
	 * uploads for save, while the four *FileName fields only show names of files already stored,
	 * which prepareModel fills in. Only title is checked by annotation; save adds a code check for
	 * new templates.
	 */
	public static class TemplateForm {
		
		BPSFile plan;
		BPSFile flowchart;
		BPSFile description;
		BPSFile logo;
		@NotEmpty
		String title;
		String code;
		String shortDescription;
		String view;
		/**
		 * The four name fields are not passed to the service by save.
		 */
		String planFileName;
		String descriptionFileName;
		String flowchartFileName;
		String logoFileName;
		int flowchartPagesCount;
		boolean showOnStartScreen;
		boolean cannotBeStartedDirectly;
		boolean sensitiveProcess;
		List<Position> viewAllowedPositions;
		Long id;
		NotificationTemplate notificationTemplate;
		
		public boolean isSensitiveProcess() {
			return sensitiveProcess;
		}
		public void setSensitiveProcess(boolean sensitiveProcess) {
			this.sensitiveProcess = sensitiveProcess;
		}
		public List<Position> getViewAllowedPositions() {
			return viewAllowedPositions;
		}
		public void setViewAllowedPositions(List<Position> allowedRoles) {
			this.viewAllowedPositions = allowedRoles;
		}
		public BPSFile getPlan() {
			return plan;
		}
		public void setPlan(BPSFile plan) {
			this.plan = plan;
		}
		public BPSFile getFlowchart() {
			return flowchart;
		}
		public void setFlowchart(BPSFile flowchart) {
			this.flowchart = flowchart;
		}
		public BPSFile getDescription() {
			return description;
		}
		public void setDescription(BPSFile description) {
			this.description = description;
		}
		public BPSFile getLogo() {
			return logo;
		}
		public void setLogo(BPSFile logo) {
			this.logo = logo;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getShortDescription() {
			return shortDescription;
		}
		public void setShortDescription(String shortDescription) {
			this.shortDescription = shortDescription;
		}
		public String getView() {
			return view;
		}
		public void setView(String view) {
			this.view = view;
		}
		public String getPlanFileName() {
			return planFileName;
		}
		public void setPlanFileName(String planFileName) {
			this.planFileName = planFileName;
		}
		public String getDescriptionFileName() {
			return descriptionFileName;
		}
		public void setDescriptionFileName(String descriptionFileName) {
			this.descriptionFileName = descriptionFileName;
		}
		public String getFlowchartFileName() {
			return flowchartFileName;
		}
		public void setFlowchartFileName(String flowchartFileName) {
			this.flowchartFileName = flowchartFileName;
		}
		public String getLogoFileName() {
			return logoFileName;
		}
		public void setLogoFileName(String logoFileName) {
			this.logoFileName = logoFileName;
		}
		public int getFlowchartPagesCount() {
			return flowchartPagesCount;
		}
		public void setFlowchartPagesCount(int flowchartPagesCount) {
			this.flowchartPagesCount = flowchartPagesCount;
		}
		public boolean isShowOnStartScreen() {
			return showOnStartScreen;
		}
		public void setShowOnStartScreen(boolean showOnStartScreen) {
			this.showOnStartScreen = showOnStartScreen;
		}
		public boolean isCannotBeStartedDirectly() {
			return cannotBeStartedDirectly;
		}
		public void setCannotBeStartedDirectly(boolean cannotBeStartedDirectly) {
			this.cannotBeStartedDirectly = cannotBeStartedDirectly;
		}
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public NotificationTemplate getNotificationTemplate() {
			return notificationTemplate;
		}
		public void setNotificationTemplate(NotificationTemplate notificationTemplate) {
			this.notificationTemplate = notificationTemplate;
		}
	}

	/**
	 * Adds the views list (each view name used as both id and label), all notification templates
	 * and the selectable positions. With a non-null templateId it also copies stored values into
	 * the given form, so it must run after the scalar fields are set and before the page renders.
	 */
	private void prepareModel(Model model, TemplateForm form, Long templateId) {
		List<IdLabel> views = new ArrayList<IdLabel>();
		for (String v : hpmProcessEngine.getViews()) {
			views.add(new IdLabel(v, v));
		}
		model.addAttribute("views", views);
		model.addAttribute("notificationTemplates", commonRepository.all(NotificationTemplate.class));
		// Only positions not marked deleted and with level 20 are offered as viewing positions.
		model.addAttribute("allowedRoles", commonRepository.all(Position.class, new Filter().where(new ConditionValue[] { Condition.equal("deleted", false), Condition
				.equal("level", 20) })));

		if (templateId != null) {
			// Loads attributes, their files and allowed positions together, because the block
			// below reads all three.
			Template template = commonRepository.getStateful(Template.class, templateId, new String[] { "attributes", "attributes.file","viewAllowedPositions" });
			if (template != null) {
				if (template.getViewAllowedPositions() != null) {
					// The form gets its own list filled from the template; when the template has
					// none, the form's current list is left as it was.
					form.setViewAllowedPositions(new ArrayList<Position>());
					form.getViewAllowedPositions().addAll(template.getViewAllowedPositions());
				}
				// Each file name is set only when both the attribute and its file exist; for
				// example, a template with a plan attribute but no file leaves planFileName null.
				TemplateAttribute taPlan = template.getAttribute("plan");
				if (taPlan != null && taPlan.getFile() != null) {
					form.setPlanFileName(taPlan.getFile().getName());
				}
				TemplateAttribute taLogo = template.getAttribute("logo");
				if (taLogo != null && taLogo.getFile() != null) {
					form.setLogoFileName(taLogo.getFile().getName());
				}
				TemplateAttribute taFlowchart = template.getAttribute("flowchart");
				if (taFlowchart != null && taFlowchart.getFile() != null) {
					form.setFlowchartFileName(taFlowchart.getFile().getName());
				}
				TemplateAttribute taDescription = template.getAttribute("description");
				if (taDescription != null && taDescription.getFile() != null) {
					form.setDescriptionFileName(taDescription.getFile().getName());
				}
				// The view attribute holds the view name as its string value and the start-screen
				// flag as its Boolean value; a null Boolean counts as false.
				TemplateAttribute ta = template.getAttribute("view");
				if (ta != null) {
					form.setView(ta.getsValue());
					form.setShowOnStartScreen(ta.getbValue()!=null && ta.getbValue());
				}
			}
		}
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping("/add")
	public String add(Model model) {
		// New form with no id, so prepareModel adds only the lists.
		TemplateForm form = new TemplateForm();
		prepareModel(model, form, null);
		model.addAttribute("template", form);
		return "/bp_hpm/template/add";
	}
	
	/**
	 * Only the names plan, logo, flowchart and description are looked up; any other name, or a
	 * template without that file, returns null. A found file is forwarded to /files/ plus its guid
	 * with the forwarded attribute set on the request.
	 */
	@RequestMapping(value = { "/{id}/file/{filename}"})
	public String file(@PathVariable Long id, @PathVariable String filename, HttpServletRequest request) throws Exception {
		BPSFile file = null;
		if ("flowchart".equals(filename) || "logo".equals(filename) || "plan".equals(filename) || "description".equals(filename)) {
			file = hpmTemplateService.getFileTemplateAttribute(id, filename);
		}
		
		if (file != null) {
			request.setAttribute("forwarded", "true");
			return "forward:/files/" + file.getGuid();
		} else {
			return null;
		}
	}


	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping("/{id}")
	public String edit(@PathVariable Long id, Model model, RedirectAttributes redirectAttrs, HttpServletRequest request) {
		// Without the forwarded request attribute the handler returns null and builds no model.
		if (request.getAttribute("forwarded") == null) {
			return null;
		}
		try {
			TemplateForm form = new TemplateForm();
			// Fetches the notification template along with the template, since the form keeps that
			// reference for the page.
			Template template = commonRepository.getStateful(Template.class, id, new String[] { "notificationTemplate" });
			if (template != null) {
				form.setId(template.getId());
				form.setTitle(template.getTitle());
				form.setCode(template.getCode());
				form.setCannotBeStartedDirectly(template.isCannotBeStartedDirectly());
				form.setSensitiveProcess(template.isSensitiveProcess());
				form.setShortDescription(template.getDescription());
				form.setNotificationTemplate(template.getNotificationTemplate());
				// The form is put in the model before prepareModel, which still fills the same
				// object afterwards.
				model.addAttribute("template", form);
				prepareModel(model, form, id);
				return "/bp_hpm/template/edit";
			} else {
				// Missing template: flash a not-found error naming the page and id, then return to
				// the list.
				redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found", new Object[] { MessageUtils.getMessage("bp.pages.template"), id }));
				return "redirect:/bp/templates";
			}
		} catch (Exception e) {
			// Any exception in loading or preparing ends at the list with the exception message
			// and id as a flash error.
			redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.internal_server_error", new Object[] { e.getMessage(), id }));
			return "redirect:/bp/templates";
		} 
	}

	@RequestMapping(value = { "/{id}/view" })
	public String view(@PathVariable Long id, Model model, RedirectAttributes redirectAttrs, HttpServletRequest request) {
		if (request.getAttribute("forwarded") == null) {
			return null;
		}
		try {
			TemplateForm form = new TemplateForm();
			// Unlike edit, this uses a plain get with no fetch list; otherwise it fills the form
			// the same way and renders the view page.
			Template template = commonRepository.get(Template.class, id);
			if (template != null) {
				form.setId(template.getId());
				form.setTitle(template.getTitle());
				form.setCode(template.getCode());
				form.setCannotBeStartedDirectly(template.isCannotBeStartedDirectly());
				form.setShortDescription(template.getDescription());
				form.setSensitiveProcess(template.isSensitiveProcess());
				form.setNotificationTemplate(template.getNotificationTemplate());
				model.addAttribute("template", form);
				prepareModel(model, form, id);
				return "/bp_hpm/template/view";
			} else {
				redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found", new Object[] { MessageUtils.getMessage("bp.pages.template"), id }));
				return "redirect:/bp/templates";
			}
		} catch (Exception e) {
			redirectAttrs.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.internal_server_error", new Object[] { e.getMessage(), id }));
			return "redirect:/bp/templates";
		} 
	}

	/**
	 * Either form path with a cancel parameter returns to the list without saving.
	 */
	@RequestMapping(params = { "cancel" }, value = { "/{id}", "/add" })
	public String cancel(HttpServletRequest request, RedirectAttributes ra) {
		return "redirect:/bp/templates";
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('PROCESSES_TEMPLATE_EDITOR')")
	@RequestMapping(params = { "save" }, value = { "/{id}", "/add" })
	public String save(@Valid @ModelAttribute("template") TemplateForm form, BindingResult errors, Model model, User user, RedirectAttributes redirectAttrs, HttpServletRequest request) {

		if (request.getAttribute("forwarded") == null) {
			return null;
		}
		
		// Code is required only when the form has no id; with an id an empty code passes this
		// check.
		if (form.getId() == null) {
			if (StringUtils.isEmpty(form.getCode())) {
				errors.rejectValue("code", "NotEmpty", new Object[] { new DefaultMessageSourceResolvable("code") }, null);
			}
		}
		
		if (!errors.hasErrors()) {
			try {
				// Passes the id, scalar fields, positions and the four uploads in the order the
				// trailing comments name.
				hpmTemplateService.saveHPMTemplateFromExcel2(form.getId(),  	//Long id
						form.getTitle(), 									//String title
						form.getCode(), 									//String code
						form.getShortDescription(), 						//String shortDescription
						form.getNotificationTemplate(), 					//NotificationTemplate notificationTemplate
						user, 												//User user
						form.getView(), 									//String view
						form.isShowOnStartScreen(), 						//boolean showOnStartScreen
						form.isCannotBeStartedDirectly(), 					//boolean cannotBeStartedDirectly
						form.isSensitiveProcess(),							//boolean sensitiveProcess
						form.getViewAllowedPositions(),
						form.getPlan(), 									//BPSFile planToUpload
						form.getFlowchart(),								//BPSFile flowchartToUpload
						form.getDescription(), 								//BPSFile descriptionToUpload
						form.getLogo());									//BPSFile logoToUpload
				
				// Success flashes a saved message with the title and redirects, so this request's
				// model is not rendered.
				redirectAttrs.addFlashAttribute("flashmessage", MessageUtils.getMessage("messages.saved", new Object[] { MessageUtils.getMessage("bp.pages.templates.template"), form.getTitle() }));
				return "redirect:/bp/templates";
			} catch (BPException pe) {
				// A BPException becomes a global error whose code is "bp.exception." plus its own
				// code, so a code of 12 gives bp.exception.12, with its params as message
				// arguments.
				errors.reject("bp.exception."+pe.getCode(), pe.getParams(), null);
			} catch (Exception e) {
				// Any other exception shows the import error with its message and is logged with
				// the stack trace.
				errors.reject("bp_hpm.pages.template.errors.import", new Object[] {e.getMessage()}, null);
				logger.error("import HPM template from Excel", e);
			}
		}
		// On validation or save failure the reference lists and stored file names are rebuilt,
		// because the model for this request does not yet hold them; the submitted positions,
		// view and start-screen flag are kept. The page is the add view when there is no id and
		// the edit view otherwise.
		List<Position> viewAllowedPositions = form.getViewAllowedPositions();
		String view = form.getView();
		boolean showOnStartScreen = form.isShowOnStartScreen();
		// With an id set, prepareModel overwrites positions, view and start-screen flag from the
		// stored template, so the values taken above are put back after it.
		prepareModel(model, form, form.getId());
		form.setViewAllowedPositions(viewAllowedPositions);
		form.setView(view);
		form.setShowOnStartScreen(showOnStartScreen);
		return "/bp_hpm/template/" + (form.getId() == null ? "/add" : "/edit");
	}

	
}
