/*
 * A JPA entity for one step of a process template, ordered within its Template by pos, carrying
 * access flags and permitted positions and users. Actions, attributes and variables are inverse
 * collections (mappedBy activityTemplate) with all operations cascaded. The foreign key is written
 * from each child's own activityTemplate field, so a child added only to a list is not linked
 * until that field is set. The name lookups below scan these in-memory lists, so they see unsaved
 * additions.
 */
package bps.module.bp_hpm.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;
import bps.module.bp.model.Template;
import bps.module.org.model.Position;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "bp_hpm_ActivityTemplates")
public class HPMActivityTemplate extends DBEntity {

	private String name;
	private String activityType;
	/**
	 * Sort key for the repository queries; the template with the lowest pos is returned as the
	 * start activity.
	 */
	private int pos;
	
	// Access rights.
	private boolean permittedForOwner;
	private boolean permittedForUp1;
	private boolean permittedForUp2;

	@ManyToOne
	@JoinColumn(name = "templateId")
	private Template template;

	@OneToMany(mappedBy = "activityTemplate", cascade = CascadeType.ALL)
	private List<HPMAction> actions;
	@OneToMany(mappedBy = "activityTemplate", cascade = CascadeType.ALL)
	private List<HPMActivityTemplateAttribute> attributes;
	@OneToMany(mappedBy = "activityTemplate", cascade = CascadeType.ALL)
	private List<HPMVariable> variables;
	@ManyToMany
	@JoinTable(name = "bp_hpm_ActivityTemplate_PermittedPositions")
	private List<Position> positions;
	@ManyToMany
	@JoinTable(name = "bp_hpm_ActivityTemplate_PermittedUsers")
	private List<User> users;

	public List<HPMVariable> getVariables() {
		return variables;
	}
	
	public void setVariables(List<HPMVariable> variables) {
		this.variables = variables;
	}

	/**
	 * Returns the first variable whose name matches ignoring case, or null when the list is null
	 * or nothing matches.
	 */
	public HPMVariable getVariable(String name) {
		if(variables != null)
			for (HPMVariable a : variables) {
				if (a.getName().equalsIgnoreCase(name))
					return a;
			}
		return null;
	}

	
	public boolean isPermittedForUp1() {
		return permittedForUp1;
	}

	public void setPermittedForUp1(boolean permittedForUp1) {
		this.permittedForUp1 = permittedForUp1;
	}

	
	public boolean isPermittedForUp2() {
		return permittedForUp2;
	}

	public void setPermittedForUp2(boolean permittedForUp2) {
		this.permittedForUp2 = permittedForUp2;
	}

	public List<HPMActivityTemplateAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Creates the list on first use. With replace, every attribute of the same name is removed
	 * before appending; otherwise duplicates accumulate. The name test here is case-sensitive,
	 * unlike the lookups below. The attribute's activityTemplate is not set here.
	 */
	public void addAttribute(HPMActivityTemplateAttribute attribute, boolean replace) {
		if(attributes == null)
			attributes = new ArrayList<>();
		if(replace) {
			for (int i = 0; i < attributes.size(); i++) {
				HPMActivityTemplateAttribute a = attributes.get(i);
				if(a.getName().equals(attribute.getName())) {
					attributes.remove(a);
					// Steps back because remove shifts later elements left; with names [a, a],
					// removing index 0 moves the second a into slot 0, which must be checked
					// again.
					i--;
				}
			}
		}
		attributes.add(attribute);
	}
	
	public void setAttributes(List<HPMActivityTemplateAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * First case-insensitive match only; use getAttributes(name) when a name may repeat.
	 */
	public HPMActivityTemplateAttribute getAttribute(String name) {
		if(attributes != null)
			for (HPMActivityTemplateAttribute a : attributes) {
				if (a.getName().equalsIgnoreCase(name))
					return a;
			}
		return null;
	}
	
	/**
	 * Never returns null: an absent list or no match gives an empty list.
	 */
	public List<HPMActivityTemplateAttribute> getAttributes(String name) {
		List<HPMActivityTemplateAttribute> result = new ArrayList<>();
		if(attributes != null)
			for (HPMActivityTemplateAttribute a : attributes) {
				if (a.getName().equalsIgnoreCase(name))
					result.add(a);
			}
		return result;
	}
	
	public boolean isPermittedForOwner() {
		return permittedForOwner;
	}
	public void setPermittedForOwner(boolean permittedForOwner) {
		this.permittedForOwner = permittedForOwner;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public Template getTemplate() {
		return template;
	}
	public void setTemplate(Template template) {
		this.template = template;
	}

	public List<Position> getPositions() {
		return positions;
	}

	public void setPositions(List<Position> positions) {
		this.positions = positions;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public List<HPMAction> getActions() {
		return actions;
	}

	public void setActions(List<HPMAction> actions) {
		this.actions = actions;
	}
}
