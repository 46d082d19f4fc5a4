/*
 * Tests the HPM process dialogs and exports. eventPlan imports a Start, Review, End plan whose
 * Review carries a datetime meeting, a date day and a string place, with both dates marked for
 * export. review and finish locate Review and let mark fill it in. The tests cover reassigning
 * Review, adding a comment and a file, exporting the variables to Excel and iCalendar, and keeping
 * an iCalendar time across a daylight-saving change. All helpers share the static
 * commonRepository.
 */
package bps.module.bp_hpm.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.download;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static bps.module.TestPlatform.post;
import static bps.module.bp.controller.ProcessesControllerTest.importPlan;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.service.HPMTemplateService;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

public class HPMProcessDialogsTest {

    static CommonRepository commonRepository = bean(CommonRepository.class);

    /** Imports a plan: Start, then Review for the initiator's manager with an exportable datetime and date, then End. */
    public static Template eventPlan(String title, boolean sensitive) throws Exception {
        // The code is the title uppercased with spaces turned into underscores, so "Meeting plan"
        // becomes MEETING_PLAN; the Fields column gives meeting the field place and day the field
        // meeting, which is why the iCalendar descriptions below carry those values.
        bean(HPMTemplateService.class).saveHPMTemplateFromExcel2(null, title, title.toUpperCase().replace(' ', '_'), "", null,
                bean(UsersRepository.class).findByLogin("admin"), "general", false, false, sensitive, null,
                Plans.plan(new String[]{"Activity", "Type", "Actors", "Done"}, new String[]{"Start", "start_001", "owner", "Review"},
                        new String[]{"Review", "universal_001", "up1", "End"}, new String[]{"End"})
                        .sheet("variables", new String[]{"Activity", "Name", "Type", "", "Default", "Title", "", "Export", "Fields"},
                                new String[]{"Review", "meeting", "datetime", "", "", "Meeting", "", "*", "place"},
                                new String[]{"Review", "day", "date", "", "", "Day", "", "*", "meeting"},
                                new String[]{"Review", "place", "string", "", "", "Place"}).file(), null, null, null);
        // The template is found again by title, so every title passed in must be unique in the
        // database.
        return commonRepository.find(Template.class, new Filter().where(Condition.equal("title", title)));
    }

    public static Activity review(Process p) {
        // Returns the second activity in the process's list, the one right after Start.
        return commonRepository.getStateful(Process.class, p.getId(), "activities").getActivities().get(1);
    }

    /** The manager fills in Review's variables and performs Done, which ends the process. */
    public static void finish(Process p) throws Exception {
        // mark posts Review's form with values in the HPMVAR_ fields' formats, yyyy-MM-dd HH:mm
        // for the datetime and yyyy-MM-dd for the date, plus action Done; 302 means the form was
        // accepted.
        String id = review(p).getId().toString();
        assertEquals(302, multipart("mark", "/bp/processes/activity/" + id, "activityId", id, "HPMVAR_meeting", "2024-03-15 14:30",
                "HPMVAR_day", "2024-04-01", "HPMVAR_place", "Room 5", "action", "Done").statusCode());
    }

    @Test
    void reassignMovesTheActivityToTheChosenUser() throws Exception {
        Activity review = review(start("anna", importPlan("Reassigned", "owner", "Review", false, null), "Reassigned 1"));
        String path = "/bp/processes/bp_hpm/activity/" + review.getId();
        // admin's view of the process offers the reassign dialog for Review.
        assertTrue(get("admin", "/bp/processes/" + review.getProcess().getId()).body().contains(path + "/reassign_dialog.ajax"));
        String dialog = get("mark", path + "/reassign_dialog.ajax").body();
        assertTrue(dialog.contains("Sales manager</option>") && dialog.contains(">Bob Other</option>"), dialog);
        Long bob = bean(UsersRepository.class).findByLogin("bob").getId();
        // Reassigning to bob with a comment returns JSON with no errors, after which bob can
        // perform Review and mark no longer can.
        assertEquals("{\"result\":true,\"errors\":[],\"fieldErrors\":{}}",
                post("mark", path + "?reassign", "json", "true", "users", bob.toString(), "comment", "Bob knows").body());
        ProcessService processService = bean(ProcessService.class);
        Long mark = bean(UsersRepository.class).findByLogin("mark").getId();
        assertTrue(processService.userCanPerformActivity(review.getId(), bob));
        assertFalse(processService.userCanPerformActivity(review.getId(), mark));

        // A reassignment that names no users is refused with 400 and result false, and bob keeps
        // the activity.
        HttpResponse<String> none = post("bob", path + "?reassign", "json", "true", "comment", "Nobody");
        assertEquals(400, none.statusCode());
        assertTrue(none.body().contains("\"result\":false"), none.body());
        assertTrue(processService.userCanPerformActivity(review.getId(), bob));
    }

    @Test
    void addInformationAttachesFilesAndCommentsTheOpenActivity() throws Exception {
        Process p = start("anna", importPlan("Informed", "owner", "Review", false, null), "Informed 1");
        String path = "/bp/processes/bp_hpm/" + p.getId() + "/add_information_dialog.ajax";
        assertTrue(get("anna", "/bp/processes/" + p.getId()).body().contains(path));
        assertTrue(get("anna", path).body().contains("enctype=\"multipart/form-data\""));
        // Saving a comment with a file stores the file as the process's FILE attribute, and the
        // comment appears in the general view after its author's name.
        assertTrue(multipart("anna", path, "comment", "See the plan", "files", "plan".getBytes(), "save", "").body().contains("\"result\":true"));
        Process stored = commonRepository.getStateful(Process.class, p.getId(), "attributes", "activities", "activities.attributes");
        assertEquals("plan", new String(stored.getAttribute("FILE").getFile().getContent().getBytes()));
        assertTrue(get("anna", "/bp_hpm/view/general/" + p.getId()).body().contains("Anna Ordinary: See the plan"));
        // bob is refused the dialog on a process from a sensitive plan.
        assertEquals(403, get("bob", "/bp/processes/bp_hpm/" + eventProcess("Informed secret").getId() + "/add_information_dialog.ajax").statusCode());
    }

    static Process eventProcess(String title) throws Exception {
        // " plan" is appended to the title, so each event process gets a template of its own.
        return start("anna", eventPlan(title + " plan", true), title);
    }

    @Test
    void exportsHoldTheValuesEntered() throws Exception {
        Process p = eventProcess("Meeting");
        finish(p);
        byte[] xlsx = download("anna", "/bp/processes/bp_hpm/universal_001/" + p.getId() + "?excel").body();
        // The export is read with POI, and every cell of the first sheet is joined with '|', so
        // each variable's title is followed by its value.
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0);
        StringBuilder cells = new StringBuilder();
        sheet.forEach(row -> row.forEach(c -> cells.append(c).append('|')));
        assertTrue(cells.toString().contains("Meeting|2024-03-15 14:30|Day|2024-04-01|Place|Room 5|"), cells.toString());

        Process stored = commonRepository.getStateful(Process.class, p.getId(), "variables");
        String path = "/bp/processes/bp_hpm/" + p.getId() + "/variable/";
        String general = get("anna", "/bp_hpm/view/general/" + p.getId()).body();
        // The general view shows the meeting value and an iCalendar link built from that
        // variable's id.
        assertTrue(general.contains("<td>2024-03-15 14:30") && general.contains(path + stored.getVariable("meeting").getId() + "?iCalendar"), general);
        HttpResponse<String> ics = get("anna", path + stored.getVariable("meeting").getId() + "?iCalendar");
        assertEquals("text/calendar", ics.headers().firstValue("Content-Type").get().split(";")[0]);
        // The expected DTSTART is the entered local time taken in the JVM default zone and written
        // as UTC with Z; in a UTC+1 zone, 2024-03-15 14:30 gives 20240315T133000Z.
        assertTrue(ics.body().contains("DTSTART:" + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                .format(LocalDateTime.of(2024, 3, 15, 14, 30).atZone(ZoneId.systemDefault()))) && ics.body().contains("DESCRIPTION:place : Room 5"), ics.body());
        ics = get("anna", path + stored.getVariable("day").getId() + "?iCalendar");
        // A date is exported as an all-day VALUE=DATE start, and its description shows the meeting
        // in dd.MM.yyyy HH:mm:ss form.
        assertTrue(ics.body().contains("DTSTART;VALUE=DATE:20240401") && ics.body().contains("meeting : 15.03.2024 14:30:00"), ics.body());
        // bob is refused the iCalendar of the sensitive process.
        assertEquals(403, get("bob", path + stored.getVariable("day").getId() + "?iCalendar").statusCode());
    }

    @Test
    void calendarEventKeepsItsLocalTimeOnTheOtherSideOfADaylightSavingChange() throws Exception {
        // The default zone is JVM-wide state, so it is saved here and restored in finally to leave
        // the other tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            Process p = eventProcess("Zurich meeting");
            // The month lands on the other side of a daylight-saving change: if Zurich is on
            // summer time now, the meeting is next year's January 15 at 14:30 (UTC+1), giving
            // 133000Z rather than the 123000Z the current summer offset would produce.
            LocalDateTime meeting = LocalDateTime.of(LocalDate.now().getYear() + 1,
                    ZoneId.systemDefault().getRules().isDaylightSavings(Instant.now()) ? 1 : 7, 15, 14, 30);
            String id = review(p).getId().toString();
            assertEquals(302, multipart("mark", "/bp/processes/activity/" + id, "activityId", id, "HPMVAR_meeting",
                    meeting.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "action", "Done").statusCode());
            Long variable = commonRepository.getStateful(Process.class, p.getId(), "variables").getVariable("meeting").getId();
            String ics = get("anna", "/bp/processes/bp_hpm/" + p.getId() + "/variable/" + variable + "?iCalendar").body();
            assertTrue(ics.contains("DTSTART:" + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                    .format(meeting.atZone(ZoneId.systemDefault()))), ics);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
