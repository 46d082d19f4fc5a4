/*
 * Serves the admin pages for HPMDocument records under /bp_hpm/documents: a list of documents not
 * marked deleted, filtered by name, plus an add form, a view page, deletion, an AJAX save and a
 * download. Cancel and reset requests redirect back to the list. Download loads the document with
 * its file and forwards the request to the shared /files/{guid} handler, marking it as forwarded.
 * Save delegates to HPMDocumentService and answers with a JSON redirect to the list. Listing,
 * viewing, deleting and saving require PROCESSES_ADMIN or ADMIN_BPS; add and download carry no
 * role check here.
 */
package bps.module.bp_hpm.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.JSONUtils;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.admin.repository.BPSFileRepository;
import bps.module.bp.service.filter.DocumentsFilter;
import bps.module.bp_hpm.model.HPMDocument;
import bps.module.bp_hpm.service.HPMDocumentService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bp_hpm/documents")
public class HPMDocumentsController {
	/**
	 * Serves as both the URL segment and the view folder name. The path variables named id in
	 * delete and view shadow this field, which is why those methods refer to it as
	 * HPMDocumentsController.id.
	 */
	public final static String id = "documents";

	@Autowired
	CommonRepository commonRepository;

	@Autowired
	BPSFileRepository fileRepository;

	@Autowired
	HPMDocumentService hpmDocumentService;

	/**
	 * The default sort is by name, descending, because asc is false.
	 */
	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('ADMIN_BPS')")
	@RequestMapping("")
	public String list(@Valid @ModelAttribute("filter") DocumentsFilter filter, BindingResult result,
			@DefaultOrder(order = "name", asc = false) Table table, Model model) {
		model.addAttribute("table", table);
		// Only records with deleted=false are listed, and the filter value is matched anywhere in
		// the name. The return value of list is unused, so results reach the view only through the
		// table object added above.
		commonRepository.list(HPMDocument.class, table,
				new Filter()
				.where(Condition.equal("deleted", false),
						Condition.anywhere("name", filter.getName()).ifNotEmpty()));
		return "bp_hpm/" + id + "/list";
	}

	@RequestMapping("/add")
	public String add(Model model) {
		model.addAttribute("form", new HPMDocument());
		return "bp_hpm/" + id + "/add";
	}

	/**
	 * This handler matches only when a cancel parameter is present, so on the add and view paths
	 * it wins over the handlers without params.
	 */
	@RequestMapping(value = { "/add", "/{id}"}, params = { "cancel" })
	public String back(Model model) 
	{
		return "redirect:/bp_hpm/"+id;
	}

	@RequestMapping(value = "", params = { "reset" })
	public String reset(Model model) 
	{
		return "redirect:/bp_hpm/"+id;
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('ADMIN_BPS')")
	@RequestMapping("/{id}/delete")
	public String delete(@PathVariable Long id, User user)
	{
		commonRepository.delete(HPMDocument.class, id, user);
		return "redirect:/bp_hpm/" + HPMDocumentsController.id;
	}

	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('ADMIN_BPS')")
	@RequestMapping("/{id}")
	public String view(@PathVariable Long id, Model model, RedirectAttributes redirectAttributes) {
		HPMDocument document= commonRepository.get(HPMDocument.class, id);
		// An unknown id raises no error; it flashes a not-found message built from the localized
		// document label and returns to the list.
		if(document!=null) {
			model.addAttribute("form", document);
			return "bp_hpm/" + HPMDocumentsController.id + "/view";
		}
		else {
			redirectAttributes.addFlashAttribute("flasherror",MessageUtils.getMessage("errors.not_found",MessageUtils.getMessage("bp.pages.documents.document"),null));
			return "redirect:/bp_hpm/" + HPMDocumentsController.id;
		}
	}

	@RequestMapping("/{id}/download")
	public String download(@PathVariable Long id, HttpServletRequest req, HttpServletResponse res) throws BPException {

		HPMDocument document= commonRepository.getStateful(HPMDocument.class, id, "file");
		// A missing document and a document with no attached file both end in the same NOT_FOUND
		// exception.
		if(document==null || document.getFile()==null)
			throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP[0]); 
		
		// The forward targets the file's GUID, not the document id, and carries the forwarded
		// attribute set just before it.
		req.setAttribute("forwarded", "true");
		return "forward:/files/" + document.getFile().getGuid();
	}
	
	@PreAuthorize("hasRole('PROCESSES_ADMIN') or hasRole('ADMIN_BPS')")
	@RequestMapping(value = { "/{id}.ajax", "/add.ajax" }, params = { "save" })
	public ResponseEntity<Object> save(@ModelAttribute HPMDocument document,User authUser) throws BPException {
		hpmDocumentService.save(document,authUser);
		return ResponseEntity.ok(JSONUtils.redirect("/bp_hpm/documents"));
	}
	
}
