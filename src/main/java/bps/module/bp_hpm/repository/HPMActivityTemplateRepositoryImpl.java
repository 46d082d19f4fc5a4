/*
 * Runs JPQL queries through an injected EntityManager, each method in its own transaction.
 * Templates of one process template are ordered by pos, so the first row is the start activity.
 * Lazy collections that callers need are touched inside the transaction, so they are loaded before
 * it ends. Lookups that find nothing return null or an empty collection.
 */
package bps.module.bp_hpm.repository;

import bps.module.bp.model.Activity;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class HPMActivityTemplateRepositoryImpl {

	@Autowired
	EntityManager entityManager;

	@Transactional
	public List<HPMActivityTemplate> getActivityTemplates(long templateId) {
		// A left fetch join keeps templates without attributes; distinct lists each template once.
		Query q = entityManager.createQuery("select distinct at from " 
				+ HPMActivityTemplate.class.getName()
				+ " at left join fetch at.attributes where at.template.id=:id order by at.pos");
		q.setParameter("id", templateId);
		return q.getResultList();
	}

	@Transactional
	public Map<String, HPMActivityTemplate> getActivityTemplatesMap(long templateId) {
		// Unlike getActivityTemplates, attributes are not fetched here.
		Query q = entityManager.createQuery("select at from " 
				+ HPMActivityTemplate.class.getName()
				+ " at where at.template.id=:id order by pos");
		q.setParameter("id", templateId);
		// LinkedHashMap keeps pos order. A repeated name keeps its first position but takes the
		// later template: A(pos 1), B(pos 2), A(pos 3) maps A to the pos 3 template, listed first.
		Map<String, HPMActivityTemplate> map = new LinkedHashMap<>();
		for (HPMActivityTemplate at : (List<HPMActivityTemplate>) q.getResultList()) {
			map.put(at.getName(), at);
		}
		return map;
	}

	@Transactional
	public HPMActivityTemplate findActivityTemplate(long templateId, String activityName) {
		Query q = entityManager.createQuery("select at from " 
				+ HPMActivityTemplate.class.getName()
				+ " at where at.template.id=:id and at.name=:name order by pos");
		q.setParameter("id", templateId);
		q.setParameter("name", activityName);
		List<HPMActivityTemplate> list = q.getResultList();
		// With duplicate names the lowest pos wins; no match gives null.
		return list.size() > 0 ? list.get(0) : null;
	}

	@Transactional
	public HPMActivityTemplate findStartActivityTemplate(long templateId) {
		// Calculate the first activity template.
		Query q = entityManager.createQuery("select at from " 
				+ HPMActivityTemplate.class.getName()
				+ " at where at.template.id=:id order by pos");
		q.setParameter("id", templateId);
		// Only the lowest-pos row is needed.
		q.setMaxResults(1);
		List<HPMActivityTemplate> list = q.getResultList();
		HPMActivityTemplate template = list.size() > 0 ? list.get(0) : null;
		// Calling size() loads the lazy variables within the transaction, so callers can read them
		// afterwards.
		if(template != null) {
			// Initialize.
			template.getVariables().size();
		}
		return template;
	}

	@Transactional
	public HPMActivityTemplate findActivityTemplate(long activityId) {
		// The activity's block holds the activity template name, which is resolved within its
		// process's template.
		Activity a = entityManager.find(Activity.class, activityId);
		return findActivityTemplate(a.getProcess().getTemplate().getId(), a.getBlock());
	}

	@Transactional
	public List<HPMAction> getActivityTemplateActions(String activityTemplateName, long templateId) {
		List<HPMAction> actions = new ArrayList<>();
		Query q = entityManager.createQuery("select at from " + HPMActivityTemplate.class.getName()
				+ " at where name=:name and at.template.id=:id ");
		// Limits the query to one row, so getSingleResult does not fail when a name repeats.
		q.setMaxResults(1);
		q.setParameter("name", activityTemplateName);
		q.setParameter("id", templateId);
		try {
			// Iterating getActions() loads the actions collection inside the transaction. Any
			// exception, including no match, leaves the list empty.
			HPMActivityTemplate activityTemplate = (HPMActivityTemplate) q.getSingleResult();
			// Force to get referenced entities.
			for (HPMAction r : activityTemplate.getActions())
				r.getNextActivities();
			actions.addAll(activityTemplate.getActions());
		} catch (Exception e) {
		}
		return actions;
	}

}
