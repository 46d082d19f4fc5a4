/*
 * Imports plans directly through Plans.save and checks the import rules of the bp_hpm template
 * service. Unknown names in a plan are refused with a distinct BPException code, and errors raised
 * from extra sheets carry the sheet name as their second parameter. A plan without a Start row
 * imports but cannot start. Actors named on the Start row limit who is offered the template.
 * Datetime variables, email attributes and trimmed activity names survive the import.
 */
package bps.module.bp_hpm.service;

import static bps.module.TestPlatform.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bps.core.util.BPException;
import bps.module.Plans;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;

import java.util.HashMap;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class HPMTemplateServiceImplTest {

    static final String[] HEAD = {"Activity", "Type", "Actors", "Done"};
    static final String[] END = {"End"};
    UsersRepository usersRepository = bean(UsersRepository.class);
    ProcessService processService = bean(ProcessService.class);

    /**
     * Uses the code both as template code and in the title, so each test gets its own template.
     */
    Template importPlan(String code, Plans plan) throws Exception {
        return plan.save("Rules " + code, code);
    }

    /**
     * Returns the thrown exception so callers can check its code and parameters.
     */
    BPException refused(String code, Plans plan) {
        return assertThrows(BPException.class, () -> importPlan(code, plan));
    }

    @Test
    void importRefusesUnknownNamesWithTheirSheetAndAPlanWithoutStartRowCannotStart() throws Exception {
        // One-step plan in which only the Start row's actors vary.
        Function<String, Plans> startBy = actors -> Plans.plan(HEAD, new String[]{"Start", "start_001", actors, "End"}, END);
        // start_002 is not a known activity type.
        assertEquals("HPM_ACTIVITY_PROCESSOR_NOT_FOUND",
                refused("RULES_TYPE", Plans.plan(HEAD, new String[]{"Start", "start_002", "owner", "End"}, END)).getCode());
        // The Done cell names Finish, for which no row exists.
        assertEquals("HPM_TEMPLATE_NEXT_ACTIVITY_NOT_FOUND",
                refused("RULES_NEXT", Plans.plan(HEAD, new String[]{"Start", "start_001", "owner", "Finish"}, END)).getCode());
        // pos: takes a position code and u: takes a login; neither NOPE nor nobody exists.
        assertEquals("HPM_TEMPLATE_POSITION_NOT_FOUND", refused("RULES_POS", startBy.apply("pos:NOPE")).getCode());
        assertEquals("HPM_TEMPLATE_USER_NOT_FOUND", refused("RULES_USER", startBy.apply("u:nobody")).getCode());

        // The row runs past its three-cell header. A position code in its tenth cell is checked
        // like an actor, and the error names the sheet.
        BPException visibleFor = refused("RULES_VISIBLE", startBy.apply("owner").sheet("variables",
                new String[]{"Activity", "Name", "Type"}, new String[]{"Start", "x", "string", "", "", "X", "", "", "", "pos:NOPE"}));
        assertEquals("HPM_TEMPLATE_POSITION_NOT_FOUND", visibleFor.getCode());
        assertEquals("variables", visibleFor.getParams()[1].toString());
        // A sheet spelled "Variables" is still read, and the error reports the sheet name as
        // written.
        BPException type = refused("RULES_VARTYPE", startBy.apply("owner").sheet("Variables",
                new String[]{"Activity", "Name", "Type"}, new String[]{"Start", "x", "money"}));
        assertEquals("HPM_UNIVERSAL_001_VARIABLE_TYPE_NOT_FOUND", type.getCode());
        assertEquals("Variables", type.getParams()[1].toString());

        // A plan with only a header row imports. The process refers to the template by id alone,
        // and starting it fails because there is no starting activity.
        Process process = new Process();
        process.setProcessEngineId("bp_hpm");
        process.setTemplate(new Template(importPlan("RULES_NOSTART", Plans.plan(HEAD)).getId()));
        assertEquals("HPM_STARTING_ACTIVITY_TEMPLATE_NOT_FOUND", assertThrows(BPException.class, () -> processService
                .startProcess(process, usersRepository.findByLogin("anna"), new HashMap<>(), "Done")).getCode());
    }

    @Test
    void templateWhoseStartRowNamesActorsIsOfferedOnlyToThem() throws Exception {
        // bob is allowed by login, and mark is expected through the MGR position; anna matches
        // neither.
        Long id = importPlan("RULES_RESTRICTED", Plans.plan(HEAD, new String[]{"Start", "start_001", "u:bob,pos:MGR", "End"}, END)).getId();
        for (String login : new String[]{"bob", "mark", "anna"}) {
            boolean offered = processService.getTemplatesAllowedForUser(usersRepository.findByLogin(login).getId())
                    .stream().anyMatch(t -> t.getId().equals(id));
            // Expected to be offered for every login except anna.
            assertEquals(!"anna".equals(login), offered, login);
        }
    }

    @Test
    void importKeepsDatetimeVariablesAndTheEmailOfSendEmailActivities() throws Exception {
        Long id = importPlan("RULES_KEPT", Plans.plan(HEAD,
                new String[]{"Start", "start_001", "owner", "Notify,End"},
                new String[]{"Notify", "send_email_001"}, END)
                .sheet("variables", new String[]{"Activity", "Name", "Type"}, new String[]{"Start", "when", "datetime"})
                .sheet("EMail", new String[]{"Activity", "Recipients", "Text"}, new String[]{"Notify", "all", "Done: $CRNUM"})).getId();
        HPMActivityTemplateRepository activityTemplates = bean(HPMActivityTemplateRepository.class);
        // The datetime type of the Start variable is kept as T_DATETIME.
        assertEquals(ProcessVariable.T_DATETIME, activityTemplates.findActivityTemplate(id, "Start").getVariables().get(0).getType());
        HPMActivityTemplate notify = activityTemplates.findActivityTemplate(id, "Notify");
        // The Recipients column is stored as the attribute "receipients", and the Text column as
        // "text" with its placeholder unexpanded.
        assertNotNull(notify.getAttribute("receipients"));
        assertEquals("Done: $CRNUM", notify.getAttribute("text").getsValue());
    }

    @Test
    void importTrimsActivityNamesAndSkipsRowsWithoutOne() throws Exception {
        // "Start " has a trailing space, and the second row has no activity name but a Done cell.
        // The import must trim the first and skip the second.
        Long id = importPlan("RULES_TRIMMED", Plans.plan(HEAD,
                new String[]{"Start ", "start_001", "owner", "Form"},
                new String[]{"", "", "", "Note"},
                new String[]{"Form", "universal_001", "owner", "End"}, END)
                .sheet("variables", new String[]{"Activity", "Name", "Type"}, new String[]{"Start", "when", "date"})).getId();
        // The variable is found under "Start", so the trimmed name matched the variables sheet.
        assertEquals("when", bean(HPMActivityTemplateRepository.class).findActivityTemplate(id, "Start").getVariables().get(0).getName());
    }
}
