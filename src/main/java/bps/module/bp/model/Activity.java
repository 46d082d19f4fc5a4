/*
 * Stores one step of a process together with its ordered permissions, attributes and
 * notifications, and offers lookups over the loaded lists. getActivityAttribute returns the first
 * attribute with a name and getActivityAttributes returns all of them. addActivityAttribute sets
 * the back reference before adding, because the attribute side holds the join column.
 * getLastNotification scans the notifications for the newest date of one type. All three lists are
 * loaded in ascending id order, so "first" means the earliest stored row.
 */
package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Persistent activity of a Process, created from the block of its template with the given type.
 * Status 0 is open, 1 done and 2 cancelled. Its permissions and attributes cascade from it.
 */
@Entity
@Table(name = "bp_Activities")
public class Activity extends DBEntity {

    /**
     * Owning side of the link to the process: the processId column is written from this field, not
     * from any list on Process.
     */
    @ManyToOne
    @JoinColumn(name = "processId")
    private Process process;

    private String type;
    private String block;
    private int status;
    private String action;

    /**
     * The column allows up to 8000 characters; longer text does not fit the declared column
     * length.
     */
    @Column(length = 8000)
    private String comment;

    /**
     * The user who performed the activity.
     */
    @ManyToOne
    private User user;

    private Date createDate;
    private Date startDate;
    private Date deadlineDate;
    private Date processDate;
    private Long totalTime;

    /**
     * Not persisted: set when the current user may act only as an administrator taking it over.
     */
    @Transient
    private Boolean canBeTakenOver;

    /**
     * Unlike canBeTakenOver this flag is stored, and as a Boolean it can be null as well as true
     * or false.
     */
    private Boolean tookOver;

    /**
     * The first permission that matches a user decides, so their order is kept.
     */
    @OneToMany(mappedBy = "activity", cascade = CascadeType.ALL)
    @OrderBy("id asc")
    private List<Permission> permissions;

    /**
     * With orphanRemoval, an attribute removed from this list is deleted when the activity is
     * flushed. Permissions have no orphanRemoval, so removing one from its list does not delete
     * its row.
     */
    @OneToMany(mappedBy = "activity", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id asc")
    private List<ActivityAttribute> attributes;

    /**
     * Starts as an empty list on a new instance, so getLastNotification never iterates null there.
     * There is no cascade, so new notifications have to be persisted on their own; adding them
     * here does not save them.
     */
    @OneToMany(mappedBy = "activity")
    @OrderBy("id asc")
    private List<ActivityNotification> notifications = new ArrayList<>();

    /**
     * The date of the latest notification of this type, or null when none was sent.
     */
    public Date getLastNotification(int type) {
        // Example: type 1 at t1 and t3 and type 2 at t5, with t1 < t3 < t5; asking for type 1
        // keeps t1, replaces it with t3, skips t5 and returns t3.
        Date last = null;
        for (ActivityNotification n : notifications) {
            // Notifications without a date are skipped. Because after() is strict, of two equal
            // dates the one earlier in the list stays.
            if (n.getType() == type && n.getDate() != null && (last == null || n.getDate().after(last))) {
                last = n.getDate();
            }
        }
        return last;
    }

    /**
     * First attribute with this name, or null.
     */
    public ActivityAttribute getActivityAttribute(String name) {
        // The list is still null on a fresh activity that never had an attribute added or set.
        if (attributes != null) {
            for (ActivityAttribute aa : attributes) {
                // A null name argument never matches, since equals(null) is false; attributes with
                // a null name are skipped.
                if (aa.getName() != null && aa.getName().equals(name)) {
                    return aa;
                }
            }
        }
        return null;
    }

    /**
     * Every attribute with this name; an empty list, never null.
     */
    public List<ActivityAttribute> getActivityAttributes(String name) {
        List<ActivityAttribute> result = new ArrayList<>();
        if (attributes != null) {
            for (ActivityAttribute aa : attributes) {
                if (aa.getName() != null && aa.getName().equals(name)) {
                    result.add(aa);
                }
            }
        }
        return result;
    }

    /**
     * Creates the list on a fresh activity and links the attribute back to this activity.
     */
    public void addActivityAttribute(ActivityAttribute aa) {
        // Created lazily, so the first add on a new activity works without a prior setAttributes.
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        // The attribute owns the activityId column through mappedBy. Without this back reference
        // it would be cascaded into the database with no activity.
        aa.setActivity(this);
        attributes.add(aa);
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDeadlineDate() {
        return deadlineDate;
    }

    public void setDeadlineDate(Date deadlineDate) {
        this.deadlineDate = deadlineDate;
    }

    public Date getProcessDate() {
        return processDate;
    }

    public void setProcessDate(Date processDate) {
        this.processDate = processDate;
    }

    public Long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }

    public Boolean getCanBeTakenOver() {
        return canBeTakenOver;
    }

    public void setCanBeTakenOver(Boolean canBeTakenOver) {
        this.canBeTakenOver = canBeTakenOver;
    }

    public Boolean getTookOver() {
        return tookOver;
    }

    public void setTookOver(Boolean tookOver) {
        this.tookOver = tookOver;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public List<ActivityAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<ActivityAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<ActivityNotification> getNotifications() {
        return notifications;
    }
}
