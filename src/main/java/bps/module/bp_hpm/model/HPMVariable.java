/*
 * A ProcessVariable subclass that adds a link to its activity template through activityTemplateId.
 * This field is the owning side of HPMActivityTemplate.variables, so it must be set for the
 * variable to be stored with that template.
 */
package bps.module.bp_hpm.model;

import bps.module.bp.model.ProcessVariable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class HPMVariable extends ProcessVariable{
	@ManyToOne
	@JoinColumn(name = "activityTemplateId")
	HPMActivityTemplate activityTemplate;

	public HPMActivityTemplate getActivityTemplate() {
		return activityTemplate;
	}

	public void setActivityTemplate(HPMActivityTemplate activityTemplate) {
		this.activityTemplate = activityTemplate;
	}
}
