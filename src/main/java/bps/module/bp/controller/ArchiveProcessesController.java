/*
 * Lists and opens finished processes. The filter is kept in the session through
 * @SessionAttributes, so it persists across list requests until reset completes the session
 * status; filter() creates a fresh ProcessFilter only when none is stored. Opening a process
 * forwards to a URL that carries its template's engine id. Back requests and failed lookups
 * redirect to the archive list.
 */
package bps.module.bp.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.IdLabel;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.service.ProcessService;
import bps.module.bp.service.filter.ProcessFilter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/bp/archive")
@SessionAttributes(value = {"filter"})
public class ArchiveProcessesController {


    @Autowired
    private ProcessService processService;
    @Autowired
    private CommonRepository commonRepository;

    // A request with a "back" parameter on a process or activity URL returns to the list instead
    // of showing the view.
    @RequestMapping(value = {"/{processId}", "/activity/{activityId}"}, params = "back")
    public String back() {
        return "redirect:/bp/archive";
    }


    @ModelAttribute(value = "filter")
    public ProcessFilter filter() {
        return new ProcessFilter();
    }


    @RequestMapping("")
    public String list(@Valid @ModelAttribute(value = "filter") ProcessFilter filter, BindingResult errors, User user, @DefaultOrder(order = "id", asc = false) Table<Process> table, Model model) {
        // Collects every status of every engine for the status choice, each labelled with the
        // message "bp.process.status." plus the status. Statuses are added without deduplication,
        // so a status that two engines share appears twice.
        List<IdLabel> statuses = new ArrayList<>();
        for (ProcessEngine engine : processService.getProcessEngines()) {
            for (String status : engine.getProcessStatuses()) {
                statuses.add(new IdLabel(status, MessageUtils.getMessage("bp.process.status." + status)));
            }
        }
        model.addAttribute("processStatuses", statuses);



        // This is set after binding, so any finished value bound from the request is replaced and
        // the archive always lists finished processes.
        filter.setFinished(true);

        processService.list(filter, table, user.getId(), false);
        return "bp/archive";
    }


    @RequestMapping(value = "", params = "reset")
    public String reset(SessionStatus status) {
        // Completing the session status drops the stored filter, so the next list request gets a
        // new one from filter().
        status.setComplete();
        return "redirect:/bp/archive";
    }


    @RequestMapping("/{process}")
    public String view(@PathVariable Process process, RedirectAttributes ra, HttpServletRequest request) {
        // found only records that the process resolved. A process with no template or an unknown
        // engine still sets it and gets its own, more specific error instead of the generic one
        // below.
        boolean found = false;
        if (process != null) {
            found = true;
            if (process.getTemplate() == null) {
                ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found", new Object[]{MessageUtils.getMessage("bp.pages.processes.template"), null}));
            } else {
                ProcessEngine pe = processService.getProcessEngine(process.getTemplate().getProcessEngineId());
                if (pe != null) {
                    // The "forwarded" attribute travels with the forward. Example: engine "x" and
                    // process 7 give /bp/archive/x/7.
                    request.setAttribute("forwarded", "true");
                    return "forward:/bp/archive/" + pe.getId() + "/" + process.getId();
                } else {
                    ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found", new Object[]{MessageUtils.getMessage("bp.pages.processes.process_engine"), process.getTemplate().getProcessEngineId(), null}));
                }
            }
        }
        if (!found) {
            ra.addFlashAttribute("flasherror", MessageUtils.getMessage("errors.not_found", MessageUtils.getMessage("bp.pages.processes.process")));
        }
        return "redirect:/bp/archive";
    }

    @RequestMapping("/{id}/notifications")
    public String notificationsHistory(@PathVariable Long id) {
        return "forward:/bp/processes/" + id + "/notifications";
    }


}
