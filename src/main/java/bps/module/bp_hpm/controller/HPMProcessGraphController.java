/*
 * Renders the process graph tab. It asks the graph service for the Graph of the process id in the
 * path and puts its lanes, rows and blocks into the model as three separate attributes for the
 * graph view.
 */
package bps.module.bp_hpm.controller;

import bps.core.util.BPException;
import bps.module.bp_hpm.service.graph.Graph;
import bps.module.bp_hpm.service.graph.HPMProcessGraphService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for process graph tab
 * 
 */
@Controller
@RequestMapping("/bp/processes")
public class HPMProcessGraphController {

    @Autowired
    HPMProcessGraphService hpmProcessGraphService;
    
    @RequestMapping("/{id}/process_graph")
    public String view(@PathVariable Long id, Model model) throws BPException {
        
    	// Exceptions from the graph service are not caught here, so they propagate out of the
    	// method.
    	Graph graph = hpmProcessGraphService.getGraph(id);
    	
    	model.addAttribute("lanes", graph.getLanes());
    	model.addAttribute("rows", graph.getRows());
    	model.addAttribute("blocks", graph.getBlocks());
        
        return "/bp_hpm/process/graph";
    }
}
