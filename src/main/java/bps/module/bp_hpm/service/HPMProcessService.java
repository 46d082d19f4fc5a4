package bps.module.bp_hpm.service;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import java.util.List;
import java.util.Map;

public interface HPMProcessService {

    BPSFile getFile(Long processId, String variableName, User user) throws BPException;

    boolean checkUserCanPerformActivityTemplate(long activityTemplateId, long userId) throws BPException;

    boolean checkUserCanViewProcess(long processId, long userId) throws BPException;

    void deleteProcessFile(Long activityId, String variableName, User user) throws BPException;

    void deleteActivityFile(Long activityId, Long fileId, String variableName, User user) throws BPException;

    void reassignActivity(long activityId, User closer, List<Position> positions, List<User> users, String comment) throws BPException;

    void addInformation(long processId, Map<String, Object> params, User user) throws BPException;

    byte[] variablesToExcel(long processId, User user) throws BPException;

    byte[] exportVariableToICalendar(long activityId, long userId, User user) throws BPException;
}
