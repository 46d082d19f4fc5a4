/*
 * Helpers that other tests share, plus tests of the process list, the start form, the filters, the
 * visibility of sensitive processes and the activity center. importPlan and start create a
 * template and a process. list fetches the list page with a title filter, and row cuts out the
 * table row of one title, so assertions can look at one process. Each test takes titles of its
 * own, because processes are found by title across the shared database.
 */
package bps.module.bp.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static bps.module.TestPlatform.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.service.HPMTemplateService;
import bps.module.org.model.Position;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ProcessesControllerTest {

    static CommonRepository commonRepository = bean(CommonRepository.class);

    /** Imports a plan as a new template: Start, then Review (and Second, if next names it) for the initiator's manager. */
    public static Template importPlan(String title, String startActors, String next, boolean sensitive, List<Position> viewers)
            throws Exception {
        // The code is the title upper-cased, with spaces turned into underscores. next sets what
        // follows Start, either "Review" or "Review,Second". The instructions sheet gives Review
        // the check "Dates ok", which the approval forms in other tests tick as HPMCHKOPT_0.
        bean(HPMTemplateService.class).saveHPMTemplateFromExcel2(null, title, title.toUpperCase().replace(' ', '_'), "", null,
                bean(UsersRepository.class).findByLogin("admin"), "general", false, false, sensitive, viewers,
                Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "approve"}, new String[]{"Start", "start_001", startActors, next},
                        new String[]{"Review", "universal_001", "up1", "", "End"}, new String[]{"Second", "universal_001", "up1", "", "End"},
                        new String[]{"End"}).sheet("instructions", new String[]{"Activity", "Description", "Documents", "Check"},
                        new String[]{"Review", "Check the dates", "", "Dates ok"}).file(), null, null, null);
        // The template is looked up by title, so every caller must use a title of its own.
        return commonRepository.find(Template.class, new Filter().where(Condition.equal("title", title)));
    }

    /** Starts a process through the start_001 form, as its "Done" button posts it. */
    public static Process start(String user, Template t, String title) throws Exception {
        // The form uploads the bytes of "note" as a file, and the Done field selects the submit
        // button.
        HttpResponse<String> done = multipart(user, "/bp/processes/start/" + t.getId(), "title", title, "description", "Two weeks",
                "files", "note".getBytes(), "Done", "");
        // A redirect means that the start was accepted. On failure, the response body is shown in
        // the assertion message.
        assertEquals(302, done.statusCode(), done.body());
        return commonRepository.find(Process.class, new Filter().where(Condition.equal("title", title)));
    }

    static String list(String user, String title, String... more) throws Exception {
        // The title is URL-encoded, so "Listed 1" becomes "Listed+1". Each entry in more is
        // appended as it is and must begin with &.
        return get(user, "/bp/processes?page=1&_statuses=1&_onlyActionRequired=on&template=&item.title="
                + URLEncoder.encode(title, StandardCharsets.UTF_8) + String.join("", more)).body();
    }

    static String row(String page, String title) {
        // The title is searched for as cell text, between > and <.
        int i = page.indexOf(">" + title + "<");
        // The row runs from the last <tr> before the title up to the next </tr>, which is
        // excluded. If the title is absent, the result is null.
        return i < 0 ? null : page.substring(page.lastIndexOf("<tr>", i), page.indexOf("</tr>", i));
    }

    @Test
    void startsFromTheListThroughTheStartForm() throws Exception {
        Template t = importPlan("Form start", "owner", "Review", false, null);
        // An imported template is offered in the start dropdown of the list page.
        assertTrue(get("anna", "/bp/processes").body().contains("<option value=\"" + t.getId() + "\">Form start</option>"));
        // Choosing a template returns the start form, which posts to start/{id}.
        HttpResponse<String> form = post("anna", "/bp/processes/start", "templateId", t.getId().toString(), "processEngineId", "bp_hpm");
        assertEquals(200, form.statusCode());
        assertTrue(form.body().contains("action=\"/bp/processes/start/" + t.getId() + "\""), form.body());
        // An empty title makes the form come back with an error in place of a redirect.
        assertTrue(multipart("anna", "/bp/processes/start/" + t.getId(), "title", "", "Done", "").body().contains("class=\"error\""));

        Process p = start("anna", t, "Form start 1");
        Process stored = commonRepository.getStateful(Process.class, p.getId(), "activities", "activities.permissions", "activities.attributes");
        assertEquals("Two weeks", stored.getDescription());
        // The uploaded file is stored as the FILE attribute of the Start activity.
        assertEquals("FILE", stored.getActivities().get(0).getAttributes().get(0).getName());
        assertEquals("MGR", stored.getActivities().get(1).getPermissions().get(0).getPosition().getCode());
    }

    @Test
    void onlyTheStartActivitysActorsMayStart() throws Exception {
        // The actor u:dora lets only dora start this template.
        Template t = importPlan("Directors start", "u:dora", "Review", false, null);
        // anna is redirected to the list, which then shows the error.
        assertEquals(302, get("anna", "/bp/processes/start/" + t.getId()).statusCode());
        assertTrue(get("anna", "/bp/processes").body().contains("class=\"error\""));
        assertEquals(302, multipart("anna", "/bp/processes/start/" + t.getId(), "title", "Not allowed", "Done", "").statusCode());
        // The refused start created no process.
        assertNull(commonRepository.find(Process.class, new Filter().where(Condition.equal("title", "Not allowed"))));
        assertEquals(200, get("dora", "/bp/processes/start/" + t.getId()).statusCode());
    }

    @Test
    void listsTheProcessWithTheActionRequiredFlagForTheManager() throws Exception {
        Process p = start("anna", importPlan("Flagged list", "owner", "Review", false, null), "Listed 1");
        // Only the manager's row carries the Action required flag, and the onlyActionRequired
        // filter below follows the same rule.
        assertFalse(row(list("anna", "Listed 1"), "Listed 1").contains("Action required"));
        assertTrue(row(list("mark", "Listed 1"), "Listed 1").contains("Action required"));
        assertTrue(list("mark", "Listed 1", "&onlyActionRequired=true").contains(">Listed 1<"));
        assertFalse(list("anna", "Listed 1", "&onlyActionRequired=true").contains(">Listed 1<"));
        // The user lookup matches on part of the name and answers with full names in JSON.
        assertTrue(get("anna", "/bp/processes/usernames.json?term=Ordinary").body().contains("\"Anna Ordinary\""));
        Long review = commonRepository.getStateful(Process.class, p.getId(), "activities").getActivities().get(1).getId();
        // With ?back, opening the activity redirects to the process list.
        assertTrue(get("mark", "/bp/processes/activity/" + review + "?back").headers().firstValue("Location").orElse("").endsWith("/bp/processes"));
        // An activity id of 0 matches no activity and is redirected.
        assertEquals(302, get("mark", "/bp/processes/activity/0").statusCode());
    }

    @Test
    void filterNarrowsByStatusAndTitle() throws Exception {
        Template t = importPlan("Filtered", "owner", "Review", false, null);
        start("anna", t, "Filtered A");
        Process b = start("anna", t, "Filtered B");
        bean(ProcessService.class).setProcessStatus(b.getId(), "cancelled", false, bean(UsersRepository.class).findByLogin("admin"));
        // The trailing space makes "Filtered " match both titles, so the plain list shows A and B.
        String all = list("dora", "Filtered ");
        assertTrue(all.contains(">Filtered A<") && all.contains(">Filtered B<"));
        String cancelled = list("dora", "Filtered ", "&statuses=cancelled");
        assertTrue(cancelled.contains(">Filtered B<") && !cancelled.contains(">Filtered A<"));
        String a = list("dora", "Filtered A");
        assertTrue(a.contains(">Filtered A<") && !a.contains(">Filtered B<"));
        // reset redirects and clears the stored filter, so the next page shows an empty title
        // field.
        assertEquals(302, get("dora", "/bp/processes?reset").statusCode());
        assertTrue(get("dora", "/bp/processes").body().contains("name=\"item.title\" type=\"text\" value=\"\""));
    }

    @Test
    void sensitiveProcessIsListedOnlyForThoseAllowedToSeeIt() throws Exception {
        Position accountants = commonRepository.find(Position.class, new Filter().where(Condition.equal("code", "ACCOUNTANTS")));
        // The sensitive plan names the ACCOUNTANTS position as viewers. mark, carl and admin see
        // the process, and bob does not.
        start("anna", importPlan("Sensitive", "owner", "Review", true, List.of(accountants)), "Sensitive 1");
        assertTrue(list("mark", "Sensitive 1").contains(">Sensitive 1<"));
        assertTrue(list("carl", "Sensitive 1").contains(">Sensitive 1<"));
        assertTrue(list("admin", "Sensitive 1").contains(">Sensitive 1<"));
        assertFalse(list("bob", "Sensitive 1").contains(">Sensitive 1<"));
    }

    @Test
    void activityCenterShowsWhatWaitsForTheUser() throws Exception {
        start("anna", importPlan("Centered", "owner", "Review", false, null), "Centered 1");
        // The activity center and the home page both show the process that waits for mark, while
        // bob has nothing waiting.
        assertTrue(get("mark", "/bp/myActivityCenterProcesses").body().contains(">Centered 1<"));
        assertTrue(get("mark", "/").body().contains(">Centered 1<"));
        assertFalse(get("bob", "/bp/myActivityCenterProcesses").body().contains(">Centered 1<"));
    }
}
