package bps.module.bp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static bps.module.TestPlatform.bean;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.service.HPMTemplateService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessStartTest {

    HPMTemplateService templateService = bean(HPMTemplateService.class);
    ProcessService processService = bean(ProcessService.class);
    CommonRepository commonRepository = bean(CommonRepository.class);
    UsersRepository usersRepository = bean(UsersRepository.class);

    @Test
    void importedPlanStartsWithItsFirstActivityForTheManager() throws Exception {
        User admin = usersRepository.findByLogin("admin");
        User anna = usersRepository.findByLogin("anna");
        templateService.saveHPMTemplateFromExcel2(null, "Leave request", "LEAVE", "", null, admin, "general", true,
                false, false, null, Plans.plan(
                        new String[]{"Activity", "Type", "Actors", "Done", "approve"},
                        new String[]{"Start", "start_001", "owner", "Review"},
                        new String[]{"Review", "universal_001", "up1", "", "End"},
                        new String[]{"End"}).file(), null, null, null);
        Template template = commonRepository.find(Template.class, new Filter().where(Condition.equal("code", "LEAVE")));

        Process process = new Process();
        process.setProcessEngineId("bp_hpm");
        process.setTemplate(new Template(template.getId()));
        Map<String, Object> params = new HashMap<>();
        params.put("title", "Holiday in May");
        processService.startProcess(process, anna, params, "Done");

        Process stored = commonRepository.getStateful(Process.class, process.getId(), "activities",
                "activities.permissions");
        assertEquals("Holiday in May", stored.getTitle());
        assertEquals(2, stored.getActivities().size());
        Activity review = stored.getActivities().get(1);
        assertEquals("Review", review.getBlock());
        assertEquals(0, review.getStatus());
        assertEquals(1, review.getPermissions().size());
        assertEquals("MGR", review.getPermissions().get(0).getPosition().getCode());
        assertNull(review.getPermissions().get(0).getUser());
    }
}
