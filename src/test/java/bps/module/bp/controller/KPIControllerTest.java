/*
 * Tests that the KPI report shows figures for a process once mark has approved its Review, and
 * that a user who is not an administrator receives 403. The report row pairs the template with its
 * version and a count of 1.
 */
package bps.module.bp.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static bps.module.bp.controller.ProcessesControllerTest.importPlan;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.module.bp.model.Process;

import org.junit.jupiter.api.Test;

class KPIControllerTest {

    @Test
    void reportingSeesTheFiguresOfFinishedProcesses() throws Exception {
        Process p = start("anna", importPlan("Kpi trip", "owner", "Review", false, null), "Kpi trip 1");
        Long review = bean(CommonRepository.class).getStateful(Process.class, p.getId(), "activities").getActivities().get(1).getId();
        // HPMCHKOPT_0 ticks the first check on the Review form, and the redirect shows that the
        // approval was accepted.
        assertEquals(302, multipart("mark", "/bp/processes/" + p.getId() + "?activityId=" + review, "action", "approve", "HPMCHKOPT_0", "on").statusCode());

        String kpis = get("admin", "/bp/kpis").body();
        assertTrue(kpis.contains("<tr><td>Kpi trip v1</td><td>1</td>"), kpis);
        assertTrue(kpis.contains("<td>Review: "), kpis);
        assertEquals(403, get("anna", "/bp/kpis").statusCode());
    }
}
