/*
 * Shows the KPI report at /bp/kpis to callers with the role REPORTING, which matches the right and
 * menu entry defined in ProcessesModule. The KPIs come from ProcessService and reach the view as
 * "kpis".
 */
package bps.module.bp.controller;

import bps.module.bp.service.ProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@PreAuthorize("hasRole('REPORTING')")
public class KPIController {

    @Autowired ProcessService processService;

    /**
     * Binds an empty placeholder object as "form" for the view.
     */
    @ModelAttribute(value = "form")
    public Object form() {
        return new Object();
    }

    @RequestMapping("/bp/kpis")
    public String view(Model  model) {
        model.addAttribute("kpis", processService.getKPIs());
        return "bp/kpis";
    }
}
