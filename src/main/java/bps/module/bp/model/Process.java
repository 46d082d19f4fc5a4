/*
 * Persists one business process: its template, initiator, timing, status text and three child
 * collections of activities, variables and attributes. Each collection is mapped by the child's
 * process field, so the child side owns the foreign key. Every operation cascades, so saving or
 * removing the process also saves or removes its children. Name lookups over variables and
 * attributes ignore case and skip children with a null name. setVariable replaces a variable of
 * the same name, while addAttribute only appends, so attribute names may repeat and
 * getAttributes(name) gathers every match.
 */
package bps.module.bp.model;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "bp_Processes")
public class Process extends DBPermanentEntity {

    @OneToOne
    private Template template;

    /**
     * Bean validation rejects a process whose engine id is null.
     */
    @NotNull
    private String processEngineId;

    @OneToOne
    private User initiator;
    private Date startDate;

    private Long totalTime;

    @Column(length = 512)
    private String title;

    @Column(length = 8000)
    private String description;

    private String status;

    private Integer notificationStatus;

    private Boolean finished;
    private Date finishDate;

    @Column(length = 8000)
    private String lastComment;

    @Column(length = 8000)
    private String waitingFor;

    /**
     * Transient, so it is never stored. It is false on every freshly loaded instance until
     * something sets it.
     */
    @Transient
    private boolean actionRequired;

    /**
     * Activities load ordered by creation date, oldest first.
     */
    @OneToMany(mappedBy = "process", cascade = CascadeType.ALL)
    @OrderBy("createDate asc")
    private List<Activity> activities;

    /**
     * Variables load ordered by id, lowest first.
     */
    @OneToMany(mappedBy = "process", cascade = CascadeType.ALL)
    @OrderBy("id asc")
    private List<ProcessVariable> variables;

    /**
     * Attributes load ordered by pos, so when names repeat, getAttribute returns the match with
     * the lowest pos.
     */
    @OneToMany(mappedBy = "process", cascade = CascadeType.ALL)
    @OrderBy("pos asc")
    private List<ProcessAttribute> attributes;

    public boolean isActionRequired() {
        return actionRequired;
    }

    public void setActionRequired(boolean actionRequired) {
        this.actionRequired = actionRequired;
    }

    public String getWaitingFor() {
        return waitingFor;
    }

    public void setWaitingFor(String waitingFor) {
        this.waitingFor = waitingFor;
    }

    public String getLastComment() {
        return lastComment;
    }

    public void setLastComment(String lastComment) {
        this.lastComment = lastComment;
    }

    public Long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public Integer getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(Integer notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public List<ProcessVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<ProcessVariable> variables) {
        this.variables = variables;
    }

    public List<ProcessAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<ProcessAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns null both when no attribute has that name and when the match's sValue is null, so
     * callers can't tell the two cases apart.
     */
    public String getStringAttribute(String name) {
        ProcessAttribute pa = getAttribute(name);
        if (pa != null) {
            return pa.getsValue();
        }
        return null;
    }

    public void setVariable(ProcessVariable pv) {
        // The list is created on first use, so a process whose list was never set can still take
        // variables.
        if (variables == null) {
            variables = new ArrayList<>();
        }
        // A variable whose name matches pv's, ignoring case, is replaced. For example, a stored
        // "Amount" is replaced by a new "amount". Its id is copied onto pv first, so the
        // replacement keeps the stored identity.
        ProcessVariable existing = getVariable(pv.getName());
        if (existing != null) {
            pv.setId(existing.getId());
            variables.remove(existing);
        }
        // The child owns the processId column, so without this back-link the variable would be
        // saved without its process.
        pv.setProcess(this);
        variables.add(pv);
    }

    /**
     * Returns the first variable whose name equals name, ignoring case. A null name never matches,
     * and the result is null when there is no list or no match.
     */
    public ProcessVariable getVariable(String name) {
        if (variables != null) {
            for (ProcessVariable pv : variables) {
                if (pv.getName() != null && pv.getName().equalsIgnoreCase(name)) {
                    return pv;
                }
            }
        }
        return null;
    }

    public ProcessAttribute getAttribute(String name) {
        if (attributes != null) {
            for (ProcessAttribute pa : attributes) {
                if (pa.getName() != null && pa.getName().equalsIgnoreCase(name)) {
                    return pa;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getAttribute, this collects every match and returns an empty list rather than null
     * when nothing matches.
     */
    public List<ProcessAttribute> getAttributes(String name) {
        List<ProcessAttribute> result = new ArrayList<>();

        if (attributes != null) {
            for (ProcessAttribute pa : attributes) {
                if (pa.getName() != null && pa.getName().equalsIgnoreCase(name)) {
                    result.add(pa);
                }
            }
        }
        return result;
    }

    /**
     * Does not set pa's process; the caller must link it, or the processId column stays empty.
     */
    public void addAttribute(ProcessAttribute pa) {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        // There is no duplicate check, so an attribute whose name is already present is appended
        // alongside the existing one.
        attributes.add(pa);
    }

    public String getProcessEngineId() {
        return processEngineId;
    }

    public void setProcessEngineId(String processEngineId) {
        this.processEngineId = processEngineId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public User getInitiator() {
        return initiator;
    }

    public void setInitiator(User initiator) {
        this.initiator = initiator;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
