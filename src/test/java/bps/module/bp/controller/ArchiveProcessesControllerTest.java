/*
 * Tests the archive of processes over HTTP. A process appears in the archive list only after it
 * ends, the title filter and reset apply, and only admin sees the notifications link. For a
 * sensitive process, an outsider is redirected away from the process and from its files. Processes
 * whose template or engine cannot be resolved are reported with a readable error. Processes are
 * started and ended through helpers of the other controller tests, and eventPlan is given true for
 * the secret plan.
 */
package bps.module.bp.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static bps.module.bp_hpm.controller.HPMProcessDialogsTest.eventPlan;
import static bps.module.bp_hpm.controller.HPMProcessDialogsTest.finish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.module.admin.repository.UsersRepository;
import bps.module.admin.model.User;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ArchiveProcessesControllerTest {

    @Test
    void endedProcessIsInTheArchiveAndOpensThere() throws Exception {
        Process p = start("anna", eventPlan("Archived plan", false), "Archived 1");
        // While the process is still running, the archive does not list it.
        assertFalse(get("anna", "/bp/archive?item.title=Archived+1").body().contains(">Archived 1<"));
        finish(p);
        assertTrue(get("anna", "/bp/archive?item.title=Archived+1").body().contains(">Archived 1<"));
        // A filter on a different title leaves the ended process out.
        assertFalse(get("anna", "/bp/archive?item.title=Archived+2").body().contains(">Archived 1<"));
        // reset answers with a redirect, after which the title filter field is empty again.
        assertEquals(302, get("anna", "/bp/archive?reset").statusCode());
        assertTrue(get("anna", "/bp/archive").body().contains("name=\"item.title\" type=\"text\" value=\"\""));
        String view = get("anna", "/bp/archive/" + p.getId()).body();
        // A participant can view the ended process but gets no notifications link, which the next
        // line shows only admin receives.
        assertTrue(view.contains("<h1>Archived 1</h1>") && !view.contains("/bp/archive/" + p.getId() + "/notifications"), view);
        assertTrue(get("admin", "/bp/archive/" + p.getId()).body().contains("/bp/archive/" + p.getId() + "/notifications"));
    }

    @Test
    void nonParticipantCannotOpenASensitiveArchivedProcessOrItsFiles() throws Exception {
        start("anna", eventPlan("Archived open plan", false), "Open 1"); // bob may see some process
        Process p = start("anna", eventPlan("Archived secret plan", true), "Secret 1");
        finish(p);
        assertEquals(200, get("anna", "/bp/archive/" + p.getId()).statusCode());
        assertFalse(get("bob", "/bp/archive?item.title=Secret+1").body().contains(">Secret 1<"));
        HttpResponse<String> r = get("bob", "/bp/archive/" + p.getId());
        // The Location header may carry an absolute URL, so the scheme and host are stripped
        // before the path is compared.
        assertEquals("/bp/archive", r.headers().firstValue("Location").get().replaceFirst("^http://[^/]+", ""));
        // The refusal appears as a message on the next page of the archive list.
        assertTrue(get("bob", "/bp/archive").body().contains("Access denied"));
        // The file guid comes from the FILE attribute of the Start activity, which holds the bytes
        // that the start form uploaded.
        String guid = bean(CommonRepository.class).getStateful(Process.class, p.getId(), "activities", "activities.attributes")
                .getActivities().get(0).getActivityAttribute("FILE").getFile().getGuid();
        // bob is redirected away from the file, while the initiator can download it.
        assertEquals(302, get("bob", "/bp_hpm/files/" + p.getId() + "/" + guid).statusCode());
        assertEquals(200, get("anna", "/bp_hpm/files/" + p.getId() + "/" + guid).statusCode());
    }

    @Test
    void processThatCannotBeRoutedIsReportedReadably() throws Exception {
        CommonRepository repository = bean(CommonRepository.class);
        User admin = bean(UsersRepository.class).findByLogin("admin");
        // This template names a process engine, "other", that the check below expects to be
        // reported as not found.
        Template other = new Template();
        other.setTitle("Other engine");
        other.setCode("OTHER_ENGINE");
        other.setProcessEngineId("other");
        repository.save(other, admin);
        // The loop tries two broken cases: a process with no template, and a process whose
        // template names the unknown engine. Both processes are saved with engine bp_hpm.
        for (Template t : new Template[]{null, other}) {
            Process odd = new Process();
            odd.setProcessEngineId("bp_hpm");
            odd.setTemplate(t);
            repository.save(odd, admin);
            assertEquals(302, get("anna", "/bp/archive/" + odd.getId()).statusCode());
            String list = get("anna", "/bp/archive").body();
            // Each case needs its own message. The absence of "[L" checks that no raw Java array
            // text, such as "[Ljava.lang.String;@…", reaches the page.
            assertTrue(list.contains(t == null ? "<p class=\"error\">Template " : "Process engine other was not found") && !list.contains("[L"), list);
        }
    }
}
