/*
 * Manages business process instances through JPA: starting them from templates, deciding who may
 * act on their open activities, recording actions and closing processes, and answering listing,
 * recipient and KPI queries. At startup, ProcessEngine beans are gathered into a map by id, and
 * startProcess, performAction and getActivityDescription route each process to the engine named by
 * its processEngineId. Access decisions match the user's own id, the users they are primary deputy
 * of and the positions they hold, read through PositionsService, against allow and deny
 * permissions on activities and against start lists on templates. startProcess and performAction
 * both end by asking ProcessNotificationService to recompute the process's notification status,
 * inside the same transaction that persisted or changed it. Throughout, an activity status of 0 is
 * treated as open, 1 is set when an action is recorded, and 2 is set when an activity is closed
 * without one.
 */
package bps.module.bp.service;

import bps.core.application.ApplicationContextProvider;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionGroup;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.bp.ProcessesModule;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp.model.KPI;
import bps.module.bp.model.Permission;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessAttribute;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.model.Template;
import bps.module.bp.service.filter.ProcessFilter;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

import static bps.core.repository.common.Condition.anywhere;
import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Condition.greaterOrEqual;
import static bps.core.repository.common.Condition.in;
import static bps.core.repository.common.Condition.isNull;
import static bps.core.repository.common.Condition.lessOrEqual;
import static bps.core.repository.common.Condition.placeholder;
import static bps.core.repository.common.Filter.and;
import static bps.core.repository.common.Filter.or;
import static bps.core.repository.common.Join.joinLeft;

@Service
public class ProcessServiceImpl implements ProcessService {

    private Logger logger = LoggerFactory.getLogger(ProcessService.class);

    @Autowired
    private EntityManager em;

    @Autowired
    private PositionsService positionsService;

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private ProcessNotificationService processNotificationService;

    /**
     * Engines are keyed by their own getId(). init fills the map once and afterwards it is only
     * read. A process whose processEngineId has no entry gets PROCESS_ENGINE_NOT_FOUND on start,
     * and getProcessEngine and getActivityDescription return null for it.
     */
    private Map<String, ProcessEngine> processEngines = new HashMap<String, ProcessEngine>();

    @Override
    public List<ProcessEngine> getProcessEngines() {
        // Returns a fresh list of the values, so callers can reorder or trim it without touching
        // the registry. Its order follows the HashMap and is not fixed.
        return new ArrayList<>(processEngines.values());
    }

    @Override
    public ProcessEngine getProcessEngine(String processEngineId) {
        return processEngines.get(processEngineId);
    }

    /**
     * Runs after injection and before the service is used. It picks up every bean of type
     * ProcessEngine in the application context, so adding an engine only requires registering it
     * as a bean. If two engines report the same id, the map keeps whichever one is put last.
     */
    @PostConstruct
    public void init() {
        Map<String, ProcessEngine> beansProcessEngines = ApplicationContextProvider.getApplicationContext()
                .getBeansOfType(ProcessEngine.class);
        for (Iterator<ProcessEngine> iterator = beansProcessEngines.values().iterator(); iterator.hasNext(); ) {
            ProcessEngine engine = iterator.next();
            processEngines.put(engine.getId(), engine);
        }
    }

    /**
     * Delegates to startProcess with the same arguments, so a subprocess goes through the same
     * template access check, engine lookup and notification recalculation as a top-level start.
     */
    @Override
    public void startSubprocess(Process process, User user, Map<String, Object> parameters, String action)
            throws BPException {
        startProcess(process, user, parameters, action);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void startProcess(Process process, User user, Map<String, Object> parameters, String action)
            throws BPException {
        // The template is reloaded by id together with its attributes, so the access check and
        // engine comparison below run on stored data rather than on whatever the caller attached.
        // A process with no template, or with a template that has no id, skips both checks.
        Template template = null;
        if (process.getTemplate() != null && process.getTemplate().getId() != null) {
            try {
                template = commonRepository.getStateful(Template.class, process.getTemplate().getId(),"attributes");
            } catch (Exception e) {
                // A failure of the lookup itself is reported as START_PROCESS_ERROR carrying the
                // exception message. A lookup that simply returns null becomes TEMPLATE_NOT_FOUND
                // below.
                throw new BPException("START_PROCESS_ERROR", new BPException.WEP("error", e.getMessage()));
            }
            if (template == null) {
                throw new BPException("TEMPLATE_NOT_FOUND",
                                      new BPException.WEP("template", process.getTemplate().getId()));
            }
            process.setTemplate(template);
        }
        // A restricted template admits a user listed directly in startUsers or a user holding any
        // position listed in startPositions; either match is enough. A user with neither gets
        // TEMPLATE_ACCESS_DENIED, and a null restrictedStart counts as unrestricted.
        if (template != null && template.getRestrictedStart() != null && template.getRestrictedStart()) {
            boolean allowed = false;
            // Proverka dali e razresheno za user ili ego poziciite
            for (User u : template.getStartUsers()) {
                if (u.getId().equals(user.getId())) {
                    allowed = true;
                    break;
                }
            }

            // Position ids are collected into a set so each of the user's positions is checked in
            // constant time instead of by rescanning the template's list.
            Set<Long> requiredPositions = new HashSet<>();
            for (Position p : template.getStartPositions()) {
                requiredPositions.add(p.getId());
            }
            for (UserPosition up : positionsService.getUserPositions(user.getId())) {
                if (requiredPositions.contains(up.getPosition().getId())) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                throw new BPException("TEMPLATE_ACCESS_DENIED");
            }
        }
        process.setInitiator(user);
        process.setStartDate(new Date());
        // A new process starts with an empty status string rather than null.
        process.setStatus("");

        ProcessEngine processEngine = getProcessEngine(process.getProcessEngineId());
        if (processEngine == null) {
            throw new BPException("PROCESS_ENGINE_NOT_FOUND",
                                  new BPException.WEP("processEngineId", process.getProcessEngineId()));
        }

        // The engine the caller chose must match the one recorded on the template. For example, a
        // template bound to engine A rejects a process submitted with engine B as
        // INVALID_PROCESS_ENGINE, even when B is registered.
        if (template != null && !template.getProcessEngineId().equals(process.getProcessEngineId())) {
            throw new BPException("INVALID_PROCESS_ENGINE",
                                  new BPException.WEP("processEngineId", process.getProcessEngineId()));
        }

        try {
            // Back-references are set before persist because the caller builds the graph from the
            // parent side. This way each activity and permission points at its parent when the
            // graph is written.
            if (process.getActivities() != null) {
                for (Activity activity : process.getActivities()) {
                    activity.setProcess(process);
                    if (activity.getPermissions() != null) {
                        for (Permission permission : activity.getPermissions()) {
                            permission.setActivity(activity);
                        }
                    }
                }
            }
            if (process.getAttributes() != null) {
                // Attributes are numbered in list order, so three attributes get pos 0, 1 and 2,
                // and their order is kept for later reads.
                int index = 0;
                for (ProcessAttribute attribute : process.getAttributes()) {
                    attribute.setProcess(process);
                    attribute.setPos(index++);
                }
            }
            // The process is persisted first so it is managed before the engine's onStart sees it
            // and can work on it through the same EntityManager.
            em.persist(process);
            processEngine.onStart(process, action, parameters, user, em);
        } catch (Exception e) {
            logger.error("Unable to start bp", e);
            // Business errors, including those raised by the engine, pass through unchanged so
            // their codes reach the caller. Anything else is wrapped as START_PROCESS_ERROR with
            // the cause attached. In both cases rollbackFor = Exception.class undoes the persist.
            if (e instanceof BPException) {
                throw e;
            } else {
                throw new BPException("START_PROCESS_ERROR", new BPException.WEP("source", e));
            }
        }

        // Runs only after a successful start and inside the same transaction, so the notification
        // status is computed from the process as just persisted and started.
        processNotificationService.calculateProcessNotificationStatus(process.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean userCanPerformActivity(long activityId, long userId) {
        // The activity is read under a pessimistic read lock, and the user is loaded with its
        // rights because the admin fallback in the private overload needs them. A missing activity
        // yields false rather than an error.
        Activity activity = em.find(Activity.class, activityId, LockModeType.PESSIMISTIC_READ);
        User user = commonRepository.getStateful(User.class, userId, "rights");

        return activity != null && userCanPerformActivity(activity, user);
    }

    /**
     * Decides access to an activity in three stages: first the activity status and the user's
     * state, then the activity's permissions in list order, then the processes-admin fallback. The
     * first permission that matches the user decides the answer, so list order matters. For
     * example, with [deny for position 7, allow for user 42], user 42 holding position 7 is
     * refused because the deny is reached first.
     */
    private boolean userCanPerformActivity(Activity activity, User user) {

        // An activity at status 1 or 2 can never be performed again, whoever asks.
        if (activity.getStatus() != 0) {
            return false;
        }

        if (user.isDisabled() || user.isDeleted()) {
            return false;
        }

        List<UserPosition> userPositions = positionsService.getUserPositions(user.getId());
        // Holds the ids of the users this user is primary deputy of, so a permission granted to
        // any of them also matches here.
        List<Long> userIsPrimaryDeputyOf = new ArrayList<>();
        for (User u : positionsService.userIsPrimaryDeputyOf(user.getId())) {
            userIsPrimaryDeputyOf.add(u.getId());
        }

        for (Permission permission : activity.getPermissions()) {

            boolean match = false;
            // A permission without a user is a position permission and matches when the user holds
            // that position. A permission with neither a user nor a position never matches. A user
            // permission matches the user themselves or anyone they deputise for.
            if (permission.getUser() == null) {
                for (UserPosition userPosition : userPositions) {
                    if (permission.getPosition() != null &&
                        userPosition.getPosition().getId().equals(permission.getPosition().getId())) {
                        match = true;
                        break;
                    }
                }
            } else if (permission.getUser().getId().equals(user.getId()) ||
                       userIsPrimaryDeputyOf.contains(permission.getUser().getId())) {
                match = true;
            }

            if (match) {
                // Only allow == 1 grants access. Any other value on the first matching permission
                // denies outright, and the admin fallback is never reached.
                return permission.getAllow() == 1;
            }
        }

        // Reached only when no permission matched. Admins may then act, and the activity is
        // flagged canBeTakenOver so that getActivitiesForUser and performAction can tell a
        // take-over from a regular assignment.
        if (user.hasRight(ProcessesModule.PROCESSES_ADMIN)) {
            activity.setCanBeTakenOver(true);
            // Initialize the lazy permissions collection
            activity.getPermissions().size();
            return true;
        }

        return false;
    }

    /**
     * Tests every activity of the process with the same rules performAction uses. Activities
     * flagged canBeTakenOver are returned only when takeOver is true, and a null takeOver counts
     * as false.
     */
    @Override
    @Transactional(readOnly = true, isolation = Isolation.READ_UNCOMMITTED)
    public List<Activity> getActivitiesForUser(long processId, long userId,
                                               Boolean takeOver) throws BPException {

        Process process = em.find(Process.class, processId, LockModeType.PESSIMISTIC_READ);
        if (process == null) {
            throw new BPException("PROCESS_NOT_FOUND", new BPException.WEP("bp", processId));
        }

        User user = commonRepository.getStateful(User.class, userId, "rights");
        if (user == null) {
            throw new BPException("USER_NOT_FOUND", new BPException.WEP("user", userId));
        }

        List<Activity> activities = new ArrayList<>();

        for (Activity activity : process.getActivities()) {
            if (userCanPerformActivity(activity, user)) {
                // Activities with canBeTakenOver null or false are always included. Because the
                // private check sets the flag inside this loop, an admin with no matching
                // permission sees an activity only when takeOver is true.
                if ((takeOver != null && takeOver) ||
                    (activity.getCanBeTakenOver() == null || !activity.getCanBeTakenOver())) {
                    activities.add(activity);
                }
            }
        }

        return activities;
    }

    @Override
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public Map<Activity,NotificationTemplate> getPendingActivitiesMap() {
        TypedQuery<Activity> q = em.createQuery("select a from " + Activity.class.getName() +
                                                " a left join a.notifications  where a.status=:status and a.process.deleted = false",
                                                Activity.class
        );
        q.setParameter("status", 0);
        q.setLockMode(LockModeType.NONE);
        List<Activity> activities = q.getResultList();
        // Indexing by id lets the id pairs from the third query be turned back into the entities
        // loaded by the first.
        Map<Long,Activity> activityMap = new HashMap<>();
        for(Activity activity:activities) {
            activityMap.put(activity.getId(),activity);
        }

        TypedQuery<NotificationTemplate> q2 = em.createQuery("select nt from " + Activity.class.getName() +
                                        " a left join a.process p left join p.template t left join t.notificationTemplate nt where a.status=:status and p.deleted = false",
                                NotificationTemplate.class);
        q2.setParameter("status", 0);
        q2.setLockMode(LockModeType.NONE);
        List<NotificationTemplate> notificationTemplates = q2.getResultList();
        Map<Long,NotificationTemplate> notificationTemplateMap = new HashMap<>();
        for(NotificationTemplate nt:notificationTemplates) {
            // The left joins yield a null row for each open activity whose process has no
            // template, or whose template has no notification template. Those nulls are skipped
            // before indexing.
            if(nt!=null) notificationTemplateMap.put(nt.getId(),nt);
        }

        Query qq = em.createQuery("select a.id,nt.id from " + Activity.class.getName() +
                " a left join a.process p left join p.template t left join t.notificationTemplate nt where a.status=:status and p.deleted = false"
        );
        qq.setParameter("status", 0);
        Map<Activity,NotificationTemplate> result = new HashMap<>();
        List<Object[]> links = qq.getResultList();
        for(Object[] link:links) {
            Long activityId = (Long) link[0];
            Long ntId=null;
            // A pair whose template id is null maps the activity to a null value, so an open
            // activity still appears as a key when it has no template. An activity id that is
            // missing from the first query's result is dropped.
            if(link.length>1) {
                ntId = (Long) link[1];
            }
            Activity activity = activityMap.get(activityId);
            if(activity!=null) {
                result.put(activity, ntId == null ? null : notificationTemplateMap.get(ntId));
            }
        }

        return result;
    }

    @Override
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<Long> getPendingProcessesIds() {
        // Returns the distinct ids of non-deleted processes with at least one open activity. Each
        // process appears once, however many of its activities are open.
        TypedQuery<Long> q = em.createQuery("select distinct p.id from " + Activity.class.getName() +
                                            " a left join a.process p where a.status=:status and p.deleted = false ",
                                            Long.class
        );
        q.setParameter("status", 0);
        return q.getResultList();
    }

    @Override
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<User> getUsersForActivity(long activityId) {

        // Returns active users (not deleted, not disabled) who are granted the activity and not
        // denied it. A grant or a denial can come from a permission naming the user, or from a
        // permission naming a position the user holds with no period or with a period covering the
        // current date. A denial by either route excludes the user regardless of permission order.
        // The u2.id is not null guard keeps position-only deny rows from putting a null into the
        // NOT IN list.
        String s = "select u from " + User.class.getName() + " u\n" +
                   "where \n" +
                   "   u.deleted = false and u.disabled = false\n" +
                   "and ( \n" +
                   "     u.id in (" +
                   "                   select u1.id from " + UserPosition.class.getName() +
                   " up1 left join up1.user u1 left join up1.position p1 left join up1.period per1\n" +
                   "                   where (per1 is null or (per1.from <=CURRENT_DATE() and per1.to >=CURRENT_DATE()))\n" +
                   "                       and  p1.id in" +
                   " (select ppos1.id from " + Activity.class.getName() +
                   " a1 left join a1.permissions ap1 left join ap1.position ppos1 where a1.id=:activityId and ap1.allow=:allow)\n" +
                   "             )\n" +
                   "or u.id in (\n" +
                   "                  select u2.id from " + Activity.class.getName() +
                   " a2 left join a2.permissions ap2 left join ap2.user u2 where a2.id=:activityId and ap2.allow=:allow\n" +
                   "           )" +
                   "   )" +
                   "and ( \n" +
                   "     u.id not in (" +
                   "                   select u1.id from " + UserPosition.class.getName() +
                   " up1 left join up1.user u1 left join up1.position p1 left join up1.period per1\n" +
                   "                   where (per1 is null or (per1.from <=CURRENT_DATE() and per1.to >=CURRENT_DATE()))\n" +
                   "                       and  p1.id in " +
                   "(select ppos1.id from " + Activity.class.getName() +
                   " a1 left join a1.permissions ap1 left join ap1.position ppos1 where a1.id=:activityId and ap1.allow=:deny)\n" +
                   "                 )\n" +
                   "and u.id not in (\n" +
                   "                  select u2.id from " + Activity.class.getName() +
                   " a2 left join a2.permissions ap2 left join ap2.user u2 where a2.id=:activityId and ap2.allow=:deny and u2.id is not null\n" +
                   "                )\n" +
                   "   )";

        Query query = em.createQuery(s);
        query.setParameter("activityId", activityId);
        // The same parameters feed all four subqueries: allow = 1 selects granting permissions and
        // deny = 0 selects denying ones.
        query.setParameter("allow", 1);
        query.setParameter("deny", 0);
        return query.getResultList();
    }

    @Override
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<KPI> getKPIs() {
        // Computes, per template, the min, max and average totalTime of finished, non-deleted
        // processes, ordered by title and then version. Each row becomes one KPI, in that order.
        Query q = em.createQuery(
                "select t.id,t.title,t.version, min(p.totalTime) as mint,max(p.totalTime) as maxt,avg(p.totalTime) as avgt"
                + " from " + Process.class.getName() +
                " p left join p.template t where p.finished = true and p.deleted=false group by t.id,t.title,t.version order by t.title,t.version");
        List<Object[]> data = q.getResultList();
        Map<Long, KPI> resultMap = new HashMap<>();
        List<KPI> result = new ArrayList<>();

        for (Object[] kpirow : data) {
            KPI kpi = new KPI();
            Template t = new Template();
            t.setId((Long) kpirow[0]);
            // The label joins title and version, so title Leave with version 3 gives Leave v3. The
            // Template is a new, unpersisted object used only to carry the id and label.
            t.setTitle(kpirow[1] + " v" + kpirow[2]);
            kpi.setTemplate(t);
            kpi.setMinTime((Long) kpirow[3]);
            kpi.setMaxTime((Long) kpirow[4]);
            if (kpirow[5] != null) {
                // The average arrives as a Double and is truncated, so 1500.7 ms becomes 1500. It
                // stays unset when the aggregate is null.
                kpi.setAvgTime(((Double) kpirow[5]).longValue());
            }

            result.add(kpi);
            // Indexed by template id so the count and longest-activity queries below can fill in
            // the same KPI objects already held in result.
            resultMap.put(kpi.getTemplate().getId(), kpi);
        }

        // count(distinct p) counts each finished process once per template. A template id with no
        // entry in resultMap is ignored.
        q = em.createQuery("select t.id, count(distinct p) from " + Process.class.getName() +
                           " p left join p.template t where p.finished = true and p.deleted=false group by t.id");

        for (Object o : q.getResultList()) {
            Object[] obj = (Object[]) o;
            Long templateId = (Long) obj[0];
            Long count = (Long) obj[1];
            KPI kpi = resultMap.get(templateId);

            if (kpi != null) {
                kpi.setNumberOfProcesses(count);
            }
        }

        // For each template, up to three activity rows with the largest totalTime in its finished
        // processes fill the long1 to long3 slots, longest first. The grouping is by activity id,
        // so each row is a single activity. Slots beyond the number of rows stay unset.
        for (KPI kpi : resultMap.values()) {
            q = em.createQuery("select max(a.totalTime) as att, a.id as id,a.block as title " +
                               " from " + Activity.class.getName() +
                               " a left join a.process p left join p.template t \n" +
                               " where p.finished = true and p.deleted=false and t.id=:id \n" +
                               " group by a.id,a.block\n" +
                               " order by att desc");

            q.setMaxResults(3);
            q.setParameter("id", kpi.getTemplate().getId());
            @SuppressWarnings("unchecked")
            List<Object[]> longest = q.getResultList();

            if (longest.size() > 0) {
                Object[] obj = longest.get(0);
                kpi.setLong1Activity((String) obj[2]);
                kpi.setLong1((Long) obj[0]);
            }
            if (longest.size() > 1) {
                Object[] obj = longest.get(1);
                kpi.setLong2Activity((String) obj[2]);
                kpi.setLong2((Long) obj[0]);
            }
            if (longest.size() > 2) {
                Object[] obj = longest.get(2);
                kpi.setLong3Activity((String) obj[2]);
                kpi.setLong3((Long) obj[0]);
            }

            q = em.createQuery(
                    "select max(a.totalTime) as att, a.id as id,a.block as title, " +
                    "(select count(distinct pp) from Process pp where pp.deleted = false and pp.template.id=t.id and pp.finished = true) as nop  from "
                    + Activity.class.getName() +
                    " a left join a.process p left join p.template t \n" +
                    " where p.finished = true and p.deleted=false and t.id=:id \n" +
                    " group by a.id,a.block\n" +
                    " order by att desc"
            );
            q.setMaxResults(3);
            q.setParameter("id", kpi.getTemplate().getId());

        }

        return result;
    }

    @Override
    @Transactional(readOnly = true, isolation = Isolation.READ_UNCOMMITTED)
    public List<User> getProcessNotificationRecipients(long processId) {
        // Recipients come from two process attributes: waitingForUsers, which carries users
        // directly, and waitingForPositions, whose positions are expanded to the users holding
        // them. A missing process, or one without attributes, gives an empty list.
        Process process = em.find(Process.class, processId, LockModeType.NONE);
        if (process == null || CollectionUtils.isEmpty(process.getAttributes())) {
            return new ArrayList<>();
        } else {
            List<User> users = new ArrayList<>();
            users.addAll(getProcessInvolvedUsers(process.getAttributes("waitingForUsers")));
            users.addAll(getProcessInvolvedUsersWithPositions(process.getAttributes("waitingForPositions")));
            // Merging the two sources can list a user twice, for example named directly and also
            // holding a waiting position, so duplicates and inactive users are removed here.
            return removeDuplicatedUsers(users);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setProcessStatus(long processId, String status, boolean cancelActivities, User user) throws BPException {
        // The write lock holds the process row for the rest of the transaction, so this update
        // cannot interleave with performAction, which takes the same lock. Changes are written at
        // commit through the managed entity, without an explicit merge.
        Process process = em.find(Process.class, processId, LockModeType.PESSIMISTIC_WRITE);
        if (process == null) {
            throw new BPException("PROCESS_NOT_FOUND", new BPException.WEP("bp", processId));
        }

        process.setStatus(status);
        // Cancelling also closes the process: every still-open activity moves to status 2 and
        // records the cancelling user, while activities already at 1 or 2 keep their state.
        if (cancelActivities) {
            process.setFinished(true);
            process.setFinishDate(new Date());
            for (Activity activity : process.getActivities()) {
                if (activity.getStatus() == 0) {
                    activity.setStatus(2);
                    activity.setUser(user);
                }
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void performAction(long activityId, String action, Map<String, Object> parameters,
                              User user) throws BPException {

        Activity activity = em.find(Activity.class, activityId, LockModeType.NONE);
        // The process, not the activity, is the lock target, so all actions on the activities of
        // one process run one at a time.
        Process process = em.find(Process.class, activity.getProcess().getId(), LockModeType.PESSIMISTIC_WRITE);
        em.refresh(activity);

        // Checked on the activity reread after the process lock is taken, so a second concurrent
        // call on the same activity sees status 1 and is rejected.
        if (activity.getStatus() != 0) {
            throw new BPException("ACTION_ALREADY_PERFORMED");
        }

        // The private check also sets canBeTakenOver when access comes only from the admin right,
        // and the next step turns that flag into tookOver.
        if (!userCanPerformActivity(activity, user)) {
            throw new BPException("NO_RIGHTS");
        }

        if (activity.getCanBeTakenOver() != null && activity.getCanBeTakenOver()) {
            activity.setTookOver(true);
        }

        ProcessEngine processEngine = processEngines.get(process.getProcessEngineId());

        // A null action skips recording and leaves the activity open at status 0, but the engine
        // is still called below.
        if (action != null) {
            activity.setProcessDate(new Date());
            // Total time is measured from startDate when it is set and from createDate otherwise.
            // For example, a createDate of 10:00:00 and a processDate of 10:05:00 give 300000 ms.
            activity.setTotalTime(activity.getProcessDate().getTime() -
                                  (activity.getStartDate() != null ? activity.getStartDate().getTime() :
                                   activity.getCreateDate().getTime()));
            activity.setAction(action);
            activity.setUser(user);
            activity.setStatus(1);
        }

        boolean processFinished = true;
        try {

            // The engine may change the process and its activities through the same EntityManager.
            // A return value of 1 closes every activity still open, as applied in the loop below.
            int result = processEngine.onAction(process, activity, parameters, user, em);

            // When a user is given, every action replaces the last comment: the user's full name
            // plus the activity comment, or an empty string when the comment is empty, so an
            // earlier comment does not linger.
            if (user != null) {
                if (!StringUtils.isEmpty(activity.getComment())) {
                    process.setLastComment(user.getFullName() + ": " + activity.getComment());
                } else {
                    process.setLastComment("");
                }
            }

            // Back-references are set again on every activity, permission and attribute, so any
            // the engine created or attached in memory point at their parents when flushed.
            if (process.getActivities() != null) {
                for (Activity processActivity : process.getActivities()) {
                    processActivity.setProcess(process);
                    if (processActivity.getPermissions() != null) {
                        for (Permission permission : processActivity.getPermissions()) {
                            permission.setActivity(processActivity);
                        }
                    }
                    if (processActivity.getAttributes() != null) {
                        for (ActivityAttribute activityAttribute : processActivity.getAttributes()) {
                            activityAttribute.setActivity(processActivity);
                        }
                    }

                    // With result 1, every open activity becomes 2, which also keeps
                    // processFinished true.
                    if (result == 1 && processActivity.getStatus() == 0) {
                        processActivity.setStatus(2);
                    }

                    // The process counts as finished only when no activity is left at status 0. A
                    // process with a null activity list also counts as finished.
                    if (processActivity.getStatus() == 0) {
                        processFinished = false;
                    }
                }
            }

        } catch (BPException businessException) {
            // Business exceptions keep their code. Any other failure is logged with the activity
            // and user ids and wrapped as ACTION_ERROR. Both roll the transaction back, undoing
            // the status change above.
            throw businessException;
        } catch (Exception e) {
            logger.error("Unable to perform action " + activityId + " user=" + user.getId(), e);
            throw new BPException("ACTION_ERROR", new BPException.WEP("source", e));
        }

        // Finishing records finishDate and a totalTime in milliseconds from startDate. Errors in
        // the engine's onFinish are only logged, so the finished state and the action still
        // commit.
        if (processFinished) {
            process.setFinished(true);
            process.setFinishDate(new Date());
            process.setTotalTime(process.getFinishDate().getTime() - process.getStartDate().getTime());
            try {
                processEngine.onFinish(process, em);
            } catch (Exception e) {
                logger.error("Process finish error " + activityId + " user=" + user.getId(), e);
            }
        }

        // Recomputed after every successful action, whether or not the process finished, within
        // the same transaction.
        processNotificationService.calculateProcessNotificationStatus(process.getId());

    }

    @Override
    @Transactional(readOnly = true, isolation = Isolation.READ_UNCOMMITTED)
    public String getActivityDescription(long activityId) {
        // Returns null when the activity is missing or when its process names an engine that is
        // not in the registry. Otherwise the engine supplies the description.
        Activity activity = em.find(Activity.class, activityId, LockModeType.PESSIMISTIC_READ);
        if (activity == null) {
            return null;
        }

        ProcessEngine pe = processEngines.get(activity.getProcess().getProcessEngineId());
        if (pe != null) {
            return pe.getActivityDescription(activity);
        } else {
            return null;
        }

    }

    @Override
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<Template> getTemplatesAllowedForUser(long userId) {

        // The extra id keeps the position set non-empty, so the in (:userPositions) clause always
        // receives at least one value, even for a user with no positions.
        Set<Long> userPositionsSet = new HashSet<>();
        userPositionsSet.add(-1L);

        for (UserPosition up : positionsService.getUserPositions(userId)) {
            userPositionsSet.add(up.getPosition().getId());
        }

        // A template qualifies when it may be started directly, is not deleted, and is either
        // unrestricted or lists one of the user's positions or the user among its starters; null
        // flags count as false. Selecting ids in a subquery keeps each template once despite the
        // joins to both start lists. Results are ordered by title.
        return em.createQuery("select t1 from " + Template.class.getName() +
                                   " t1 where id in  ( select distinct t.id    from " + Template.class.getName() +
                                   " t    left join t.startPositions startPositions    left join t.startUsers startUsers    where (t.cannotBeStartedDirectly is null or t.cannotBeStartedDirectly = false) " +
                                   "and (t.deleted is null or t.deleted=false)"+
                                   "         and ((t.restrictedStart is null or t.restrictedStart = false) or startPositions.id in (:userPositions)  or startUsers.id = :userId) ) order by t1.title")
                .setParameter("userId", userId)
                .setParameter("userPositions", userPositionsSet).getResultList();

    }

    /**
     * Keeps one user per id and skips null, deleted and disabled entries. When an id repeats, the
     * later entry wins, and the result order follows the HashMap rather than the input.
     */
    private List<User> removeDuplicatedUsers(List<User> users) {

        if (!CollectionUtils.isEmpty(users)) {
            Map<Long, User> recipients = new HashMap<>();

            for (User user : users) {
                if (user != null && !user.isDeleted() && !user.isDisabled()) {
                    recipients.put(user.getId(), user);
                }
            }

            return new ArrayList<>(recipients.values());
        }

        return new ArrayList<>();
    }

    /**
     * Expands each attribute's position into all users PositionsService reports for it. Attributes
     * without a position are skipped, and duplicates are left for removeDuplicatedUsers.
     */
    private List<User> getProcessInvolvedUsersWithPositions(List<ProcessAttribute> processAttributes) {
        List<User> users = new ArrayList<>();

        if (!CollectionUtils.isEmpty(processAttributes)) {

            for (ProcessAttribute attr : processAttributes) {
                Position position = attr.getPosition();
                if (position != null) {
                    List<User> usersWithPosition = positionsService.getUsersWithPosition(position.getId());
                    if (!CollectionUtils.isEmpty(usersWithPosition)) {
                        users.addAll(usersWithPosition);
                    }
                }
            }
        }

        return users;
    }

    /**
     * Collects the user named on each attribute and skips attributes without one; duplicates are
     * kept.
     */
    private List<User> getProcessInvolvedUsers(List<ProcessAttribute> processAttributes) {
        List<User> users = new ArrayList<>();
        if (!CollectionUtils.isEmpty(processAttributes)) {
            for (ProcessAttribute attr : processAttributes) {
                User user = attr.getUser();
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * Builds the filter conditions shared by listing and action-required queries. The finished
     * flag has three cases: null adds no condition, true requires finished, and false accepts
     * false or null, so a process never marked counts as unfinished. Deleted processes are always
     * excluded. The t.title condition assumes the caller joins p.template under alias t, as both
     * callers do.
     */
    private List<ConditionGroup> getGeneralConditions(ProcessFilter filter) {
        List<ConditionGroup> generalConditions = new ArrayList<>();

        if (filter.getFinished() != null) {
            if (filter.getFinished()) {
                generalConditions.add(Filter.and(Condition.equal("finished", true)));
            } else {
                generalConditions.add(Filter.or(Condition.equal("finished", false), Condition.isNull("finished")));
            }
        }
        generalConditions.add(and(Condition.equal("deleted", false),
                                  equal("id", filter.getProcessId()).ifNotEmpty(),
                                  equal("notificationStatus", filter.getNotificationStatus()).ifNotEmpty(),
                                  anywhere("title", filter.getItem().getTitle()).ifNotEmpty(),
                                  anywhere("waitingFor", filter.getWaitingFor()).ifNotEmpty(),
                                  equal("initiator", filter.getItem().getInitiator()).ifNotEmpty(),
                                  greaterOrEqual("startDate", filter.getStartDateFrom()).ifNotEmpty(),
                                  lessOrEqual("startDate", filter.getStartDateTo()).ifNotEmpty(),
                                  greaterOrEqual("finishDate", filter.getFinishDateFrom()).ifNotEmpty(),
                                  lessOrEqual("finishDate", filter.getFinishDateTo()).ifNotEmpty(),
                                  in("status", filter.getStatuses()).ifNotEmpty(),
                                  anywhere("t.title", filter.getTemplate()).ifNotEmpty()
        ));
        return generalConditions;
    }

    /**
     * Matches processes that are neither deleted nor finished and that have at least one open
     * activity carrying an allow permission for one of the given positions or users. The
     * subquery's values are bound through named placeholders.
     */
    private Condition getAssignedToMeProcessesCondition(Set<Long> userPositionsSet, Set<Long> usersSet) {
        return Condition.inSubquery("p.id",
                              "select _p.id from " + Process.class.getName() +
                              " _p  left join _p.activities _a left join _a.permissions _per  where _p.deleted=false and (_p.finished = false or _p.finished is null) " +
                              "and _a.status=:active_activity and    _per.allow = :allow and ( _per.position.id in :positions or _per.user.id in :users )",
                              placeholder("allow", 1),
                              placeholder("active_activity", 0),
                              placeholder("positions", userPositionsSet),
                              placeholder("users", usersSet)
        );
    }

    @Override
    @Transactional(readOnly = true, isolation = Isolation.READ_UNCOMMITTED)
    public List<Long> listMyPendingProcesses(List<Process> processes, Long userId) {

        // An empty filter is used, so the result is narrowed by the assignment condition rather
        // than by any search criteria.
        ProcessFilter filter = new ProcessFilter();

        Set<Long> userIsPrimaryDeputyOf = new HashSet<>();

        for (User u : positionsService.userIsPrimaryDeputyOf(userId)) {
            userIsPrimaryDeputyOf.add(u.getId());
        }

        // The user's own id is added to the deputy set, so permissions naming the user directly
        // and permissions naming any principal they deputise for both count.
        userIsPrimaryDeputyOf.add(userId);

        Set<Long> userPositionsSet = new HashSet<>();
        userPositionsSet.add(-1L);

        for (UserPosition up : positionsService.getUserPositions(userId)) {
            userPositionsSet.add(up.getPosition().getId());
        }

        List<Object[]> actionRequiredProcesses = commonRepository.customizedQuery(" select p.id ",
                                                                                  "",
                                                                                  Process.class,
                                                                                  new Filter().alias("p")
                                                                                          .join(joinLeft("p.template",
                                                                                                         "t"))
                                                                                          .where(and(getGeneralConditions(
                                                                                                          filter)),
                                                                                                 getAssignedToMeProcessesCondition(
                                                                                                         userPositionsSet,
                                                                                                         userIsPrimaryDeputyOf)
                                                                                          ),
                                                                                  null,
                                                                                  true,
                                                                                  null,
                                                                                  null
        );
        // Each row holds a single id. Collecting them into a set removes repeats, and the returned
        // list has no fixed order.
        Set<Long> actionProcessIds = new HashSet<>();
        for (Object obj : actionRequiredProcesses) {
            actionProcessIds.add((Long) obj);
        }

        return new ArrayList<>(actionProcessIds);
    }

    @Override
    @Transactional(readOnly = true, isolation = Isolation.READ_UNCOMMITTED)
    public Table listMyProcesses(ProcessFilter filter, long userId, Table table) {
        // Lists without the action-required flag and returns the same table the caller passed in,
        // now filled by list.
        list(filter, table, userId, false);
        return table;
    }

    @Override
    @Transactional(readOnly = true, isolation = Isolation.READ_UNCOMMITTED)
    public void list(ProcessFilter filter, Table<Process> table, Long userId, boolean setActionRequiredFlag,
                     String... fields) {

        // A null filter is replaced by an empty one, so callers can list without criteria.
        if (filter == null) {
            filter = new ProcessFilter();
        }

        Set<Long> userIsPrimaryDeputyOf = new HashSet<>();

        for (User u : positionsService.userIsPrimaryDeputyOf(userId)) {
            userIsPrimaryDeputyOf.add(u.getId());
        }

        userIsPrimaryDeputyOf.add(userId);

        Set<Long> userPositionsSet = new HashSet<>();
        userPositionsSet.add(-1L);

        for (UserPosition up : positionsService.getUserPositions(userId)) {
            userPositionsSet.add(up.getPosition().getId());
        }

        // The user is loaded only to check the admin right; the position and deputy sets above
        // drive the conditions.
        User user = commonRepository.get(User.class, userId);

        List<ConditionGroup> permissions = new ArrayList<>();
        Condition assignedToMeProcessesCondition = getAssignedToMeProcessesCondition(userPositionsSet,
                                                                                     userIsPrimaryDeputyOf);
        // A non-admin sees a process only if its template is not sensitive (null counts as not
        // sensitive), one of their positions is in the template's viewAllowedPositions, or the
        // process is currently assigned to them. Admins get no such restriction.
        if (!user.hasRight(ProcessesModule.PROCESSES_ADMIN)) {
            permissions.add(
                    or(equal("t.sensitiveProcess", false), isNull("t.sensitiveProcess"), in("vap.id", userPositionsSet),
                       assignedToMeProcessesCondition));
        }
        // onlyActionRequired narrows the list to assigned processes, and this applies to admins as
        // well.
        if (filter.getOnlyActionRequired() != null && filter.getOnlyActionRequired()) {
            permissions.add(and(assignedToMeProcessesCondition));
        }

        List<ConditionGroup> generalConditions = getGeneralConditions(filter);

        // The viewAllowedPositions join under alias vap is what the vap.id condition above refers
        // to; fields is passed through unchanged.
        commonRepository.list(Process.class,  // Klas;
                              table,          // Tablicha za da dannite;
                              new Filter().alias("p")
                                      .join(joinLeft("p.template", "t"))
                                      .join(joinLeft("t.viewAllowedPositions", "vap"))
                                      .where(and(generalConditions), and(permissions)), fields
        );

        // The flag is computed only when requested and the page is not empty. A second query
        // finds, among processes matching the same general conditions, those assigned to the user,
        // and each item on the page whose id is in that set is marked actionRequired.
        if (setActionRequiredFlag && table.getItems().size() > 0) {
            List<Object[]> actionRequiredProcesses = commonRepository.customizedQuery(" select p.id ",
                                                                                      "",
                                                                                      Process.class,
                                                                                      new Filter().alias("p")
                                                                                              .join(joinLeft("p.template",
                                                                                                             "t"))
                                                                                              .where(and(generalConditions),
                                                                                                     assignedToMeProcessesCondition
                                                                                              ),
                                                                                      null,
                                                                                      true,
                                                                                      null,
                                                                                      null
            );
            Set<Long> actionProcessIds = new HashSet<>();
            for (Object obj : actionRequiredProcesses) {
                actionProcessIds.add((Long) obj);
            }
            for (Process p : table.getItems()) {
                if (actionProcessIds.contains(p.getId())) {
                    p.setActionRequired(true);
                }
            }
        }
    }
}
