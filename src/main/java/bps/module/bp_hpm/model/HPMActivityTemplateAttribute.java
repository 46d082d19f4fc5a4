/*
 * A JPA entity holding one named value of an activity template, in
 * bp_hpm_ActivityTemplateAttributes. The value sits in one of several typed slots (text, long,
 * double, boolean) or in a reference to a Position, User or HPMDocument. Nothing here enforces
 * which slot is filled, so readers choose the getter that fits the attribute. Several attributes
 * may share a name.
 */
package bps.module.bp_hpm.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bp_hpm_ActivityTemplateAttributes")
public class HPMActivityTemplateAttribute extends DBEntity {

	String name;
	@ManyToOne
	@JoinColumn(name = "activityTemplateId")
	HPMActivityTemplate activityTemplate;
	/**
	 * Text values are limited to 8000 characters by the column definition.
	 */
	@Column(length = 8000)
	String sValue;
	Long lValue;
	Double dValue;
	Boolean bValue;
	@OneToOne
	Position position;
	@OneToOne
	User user;
	/**
	 * Loaded lazily, so reading it needs an open persistence context.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	HPMDocument document;

	public HPMDocument getDocument() {
		return document;
	}

	public void setDocument(HPMDocument document) {
		this.document = document;
	}

	public HPMActivityTemplate getActivityTemplate() {
		return activityTemplate;
	}

	public void setActivityTemplate(HPMActivityTemplate activityTemplate) {
		this.activityTemplate = activityTemplate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getsValue() {
		return sValue;
	}

	public void setsValue(String sValue) {
		this.sValue = sValue;
	}

	public Long getlValue() {
		return lValue;
	}

	public void setlValue(Long lValue) {
		this.lValue = lValue;
	}

	public Double getdValue() {
		return dValue;
	}

	public void setdValue(Double dValue) {
		this.dValue = dValue;
	}

	public Boolean getbValue() {
		return bValue;
	}

	public void setbValue(Boolean bValue) {
		this.bValue = bValue;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
