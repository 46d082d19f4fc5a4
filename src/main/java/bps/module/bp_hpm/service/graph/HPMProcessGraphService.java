/*
 * Declares one operation: building a Graph for a process by id.
 */
package bps.module.bp_hpm.service.graph;

import bps.core.util.BPException;

public interface HPMProcessGraphService {
    Graph getGraph(Long processId) throws BPException;
}
