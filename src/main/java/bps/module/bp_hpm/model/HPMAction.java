/*
 * A JPA entity, stored in bp_hpm_Actions, for a named action that belongs to one activity template
 * through the activityTemplateId column. It also lists, through the bp_hpm_Action_NextActivities
 * join table, the activity templates that the action leads to. The view value is transient: it is
 * held only in memory and is lost when the entity is reloaded.
 */
package bps.module.bp_hpm.model;

import bps.core.model.DBEntity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "bp_hpm_Actions")
public class HPMAction extends DBEntity {

	String name;
	@ManyToOne
	@JoinColumn(name = "activityTemplateId")
	HPMActivityTemplate activityTemplate;
	/**
	 * Many-to-many, so one activity template can be the target of several actions, including
	 * actions of different templates.
	 */
	@ManyToMany
	@JoinTable(name = "bp_hpm_Action_NextActivities")
	List<HPMActivityTemplate> nextActivities;
	
	// Not persisted in DB.
	@Transient
	String view;
	
	public String getView() {
		return view;
	}
	public void setView(String view) {
		this.view = view;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public HPMActivityTemplate getActivityTemplate() {
		return activityTemplate;
	}
	public void setActivityTemplate(HPMActivityTemplate activityTemplate) {
		this.activityTemplate = activityTemplate;
	}
	public List<HPMActivityTemplate> getNextActivities() {
		return nextActivities;
	}
	public void setNextActivities(List<HPMActivityTemplate> nextActivities) {
		this.nextActivities = nextActivities;
	}

	
}
