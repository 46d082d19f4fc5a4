/*
 * JPA entity for a process template stored in bp_Templates. It holds a code, title, process engine
 * id, start restrictions by position and user, a one-to-one notification template and a list of
 * named attributes. Nullable Boolean flags have paired is-accessors that read null as false.
 * Attributes are found by a linear scan of the owned list, which addAttribute creates on first
 * use. getChanges compares this instance with a previous one to produce change-log items for
 * version, description and title.
 */
package bps.module.bp.model;

import bps.core.model.ChangeLoggable;
import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.ChangeLogItem;
import bps.module.admin.model.ChangeLogRecord;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Table(name="bp_Templates")
public class Template extends DBPermanentEntity implements ChangeLoggable {

    @NotEmpty
    private String code;    

    @NotEmpty
    private String title;

    private String description;

    @NotBlank
    private String processEngineId;

    private Boolean cannotBeStartedDirectly;

    private Boolean sensitiveProcess;
    public Boolean getSensitiveProcess() {
        return sensitiveProcess;
    }
    /**
     * Null counts as not sensitive, so callers get a plain boolean without a null check;
     * getSensitiveProcess still returns the raw, possibly null value.
     */
    public boolean isSensitiveProcess() {
        return sensitiveProcess != null && sensitiveProcess;
    }
    public void setSensitiveProcess(Boolean sensitiveProcess) {
        this.sensitiveProcess = sensitiveProcess;
    }

    /**
     * Entries are kept in the join table bp_Template_ViewAllowedPositions; the list stays null on
     * a template built in memory until it is set.
     */
    @ManyToMany
    @JoinTable(name="bp_Template_ViewAllowedPositions")
    private List<Position> viewAllowedPositions;
    public List<Position> getViewAllowedPositions() {
        return viewAllowedPositions;
    }
    public void setViewAllowedPositions(List<Position> viewAllowedPositions) {
        this.viewAllowedPositions = viewAllowedPositions;
    }

    private Boolean restrictedStart;
    public Boolean getRestrictedStart() {
        return restrictedStart;
    }
    public void setRestrictedStart(Boolean restrictedStart) {
        this.restrictedStart = restrictedStart;
    }

    @ManyToMany
    @JoinTable(name="bp_Template_StartPositions")
    private List<Position> startPositions;
    public List<Position> getStartPositions() {
        return startPositions;
    }
    public void setStartPositions(List<Position> startPositions) {
        this.startPositions = startPositions;
    }

    @ManyToMany
    @JoinTable(name="bp_Template_StartUsers")
    private List<User> startUsers;
    public List<User> getStartUsers() {
        return startUsers;
    }
    public void setStartUsers(List<User> startUsers) {
        this.startUsers = startUsers;
    }

    /**
     * Same null-as-false folding as isSensitiveProcess, so an unset flag means the template is not
     * blocked from direct start.
     */
    public boolean isCannotBeStartedDirectly() {
        return cannotBeStartedDirectly != null && cannotBeStartedDirectly;
    }

    public Boolean getCannotBeStartedDirectly() {
        return cannotBeStartedDirectly;
    }

    public void setCannotBeStartedDirectly(Boolean cannotBeStartedDirectly) {
        this.cannotBeStartedDirectly = cannotBeStartedDirectly;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    //notifications:
    @OneToOne
    private NotificationTemplate notificationTemplate;
    public NotificationTemplate getNotificationTemplate() {
        return notificationTemplate;
    }
    public void setNotificationTemplate(NotificationTemplate notificationTemplate) {
        this.notificationTemplate = notificationTemplate;
    }

    /**
     * TemplateAttribute.template owns this relation, so the foreign key is written from the
     * attribute side. Cascade ALL means persisting, merging or removing the template does the same
     * to every attribute in this list.
     */
    @OneToMany(cascade = { CascadeType.ALL }, mappedBy = "template")
    private List<TemplateAttribute> attributes;

    /**
     * Plain int, so it defaults to 0, and getChanges records it as text such as "0".
     */
    private int version;

    public Template() {};

    /**
     * Builds an instance carrying only the inherited id, with every other field unset.
     */
    public Template(Long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns null both when no attribute has this name and when the matching attribute's string
     * value is null, so callers cannot tell the two cases apart.
     */
    public String getStringAttribute(String name) {
        TemplateAttribute ta = getAttribute(name);
        if (ta != null) {
            return ta.getsValue();
        }
        return null;
    }

    /**
     * Returns the first attribute whose name equals the argument, so later attributes with the
     * same name are never reached. Attributes with a null name are skipped, and a non-null name
     * never equals null, so getAttribute(null) always returns null.
     */
    public TemplateAttribute getAttribute(String name) {
        if (this.attributes != null) {
            for(TemplateAttribute ta: this.attributes) {
                if (ta.getName()!=null && ta.getName().equals(name)) {
                    return ta;
                }
            }
        }
        return null;
    }

    /**
     * Creates the list on first use so a fresh Template can take attributes; the attribute's own
     * template reference is not set here.
     */
    public void addAttribute(TemplateAttribute ta) {
        if (this.attributes==null) {
            this.attributes=new ArrayList<>();
        }
        this.attributes.add(ta);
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
    public String getProcessEngineId() {
        return processEngineId;
    }

    public void setProcessEngineId(String processEngineId) {
        this.processEngineId = processEngineId;
    }

    public List<TemplateAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<TemplateAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Passing null means the template is new, so each item carries only the current value;
     * otherwise each item pairs the old and current values.
     */
    @Override
    public ChangeLogRecord getChanges(DBEntity dbEntity) {
        ChangeLogRecord clr = new ChangeLogRecord();
        clr.setKeyPrefix("bp.pages.templates.");
        clr.setEntityName("bpTemplate");

        List<ChangeLogItem> changes = new ArrayList<>();
        clr.setItems(changes);

        // Casting null yields null, so doing the cast before the null check is harmless; a
        // non-Template argument throws ClassCastException here.
        Template old = (Template) dbEntity;
        if (dbEntity!=null) {
            // Example: old version 2 and current version 3 give an item holding "2" and "3".
            changes.add(new ChangeLogItem("version", String.valueOf(old.version), String.valueOf(this.version)));
            changes.add(new ChangeLogItem("description", old.description, this.description));
            changes.add(new ChangeLogItem("title", old.title, this.title));
        } else {
            changes.add(new ChangeLogItem("version", String.valueOf(this.version)));
            changes.add(new ChangeLogItem("description", this.description));
            changes.add(new ChangeLogItem("title", this.title));
        }

        return clr;
    }

    @Override
    public String toString() {
        return "Process Template id="+id+" title="+title;
    }
}
