/*
 * Declares process operations that act for a user and may fail with BPException. They fetch and
 * delete process or activity files by guid, check by id whether a user may perform an activity
 * template or view a process, reassign an activity to positions or users with a comment, add
 * information to a process, and export process variables as byte arrays.
 */
package bps.module.bp_hpm.service;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import java.util.List;
import java.util.Map;

public interface HPMProcessService {

    BPSFile getFile(Long processId, String guid, User user) throws BPException;

    boolean checkUserCanPerformActivityTemplate(long userId, long activityTemplateId) throws BPException;

    boolean checkUserCanViewProcess(long userId, long processId) throws BPException;

    void deleteProcessFile(Long processId, String guid, User user) throws BPException;

    void deleteActivityFile(Long processId, Long activityId, String guid, User user) throws BPException;

    void reassignActivity(long activityId, User user, List<Position> positions, List<User> users, String comment) throws BPException;

    void addInformation(long processId, Map<String, Object> information, User user) throws BPException;

    byte[] variablesToExcel(long processId, User user) throws BPException;

    byte[] exportVariableToICalendar(long processId, long processVariableId, User user) throws BPException;
}
