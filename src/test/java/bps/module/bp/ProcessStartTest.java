package bps.module.bp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static bps.module.TestPlatform.bean;

import bps.core.repository.CommonRepository;
import bps.module.Plans;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;

import org.junit.jupiter.api.Test;

class ProcessStartTest {

    CommonRepository commonRepository = bean(CommonRepository.class);

    @Test
    void importedPlanStartsWithItsFirstActivityForTheManager() throws Exception {
        Template template = Plans.plan(
                new String[]{"Activity", "Type", "Actors", "Done", "approve"},
                new String[]{"Start", "start_001", "owner", "Review"},
                new String[]{"Review", "universal_001", "up1", "", "End"},
                new String[]{"End"}).save("Leave request", "LEAVE");

        Process process = Plans.start(template, "anna", "Holiday in May");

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
