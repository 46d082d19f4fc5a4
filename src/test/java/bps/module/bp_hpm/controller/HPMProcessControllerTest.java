/*
 * Checks what opening a process shows. The initiator anna gets the process view with a graph link,
 * mark with one open activity lands directly on its form, and with two open activities mark gets a
 * list of links, one of which is followed to the form. A second test reads the history, the
 * general view, the error page for an unknown process and the graph's state for each block.
 */
package bps.module.bp_hpm.controller;

import static bps.module.TestPlatform.get;
import static bps.module.bp.controller.ProcessesControllerTest.importPlan;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.module.bp.model.Process;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HPMProcessControllerTest {

    /** The activity form: universal_001's page. */
    static void assertActivityForm(HttpResponse<String> r) {
        // The form is recognised by a field named activityId in a 200 response.
        assertTrue(r.statusCode() == 200 && r.body().contains("name=\"activityId\""), r.body());
    }

    @Test
    void openingAProcessGivesTheActivityTheChoiceOrTheView() throws Exception {
        Process one = start("anna", importPlan("Opened", "owner", "Review", false, null), "Opened 1");
        HttpResponse<String> view = get("anna", "/bp/processes/" + one.getId());
        assertEquals(200, view.statusCode());
        assertTrue(view.body().contains("/bp/processes/" + one.getId() + "/process_graph"));
        assertActivityForm(get("mark", "/bp/processes/" + one.getId()));

        // Importing with "Review,Second" leaves two open activities, so mark gets a choice page
        // instead of a form.
        Process two = start("anna", importPlan("Opened twice", "owner", "Review,Second", false, null), "Opened 2");
        String choice = get("mark", "/bp/processes/" + two.getId()).body();
        assertTrue(choice.contains(">Review</a>") && choice.contains(">Second</a>"), choice);
        // The link is cut from the first address carrying this process and activityId up to the
        // next double quote, giving the href of the first listed activity.
        String link = choice.substring(choice.indexOf("/bp/processes/" + two.getId() + "?activityId="));
        assertActivityForm(get("mark", link.substring(0, link.indexOf('"'))));
    }

    @Test
    void historyGeneralViewAndGraphShowTheActivities() throws Exception {
        Process p = start("anna", importPlan("Shown", "owner", "Review", false, null), "Shown 1");
        String history = get("mark", "/bp/processes/" + p.getId() + "/history").body();
        assertTrue(history.contains("<td>Review</td>") && history.contains("Sales manager"), history);
        String general = get("mark", "/bp_hpm/view/general/" + p.getId()).body();
        assertTrue(general.contains("<ol><li>Start: start_001</li><li>Review: universal_001</li><li>Second: universal_001</li><li>End</li></ol>"), general);
        assertTrue(general.contains("Check the dates") && general.contains("files.bin"));
        // Process id 0 is expected to render a page with an error element.
        assertTrue(get("mark", "/bp_hpm/view/general/0").body().contains("class=\"error\""));
        String graph = get("mark", "/bp/processes/" + p.getId() + "/process_graph").body();
        // Each block's name is followed by a newline, six spaces and its state, so the expected
        // text has to match that layout exactly: Start done and Review open.
        assertTrue(graph.contains("<strong>Start</strong>\n      (done)") && graph.contains("<strong>Review</strong>\n      (open)"), graph);
    }
}
