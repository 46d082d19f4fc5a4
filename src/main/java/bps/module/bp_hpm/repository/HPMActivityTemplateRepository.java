/*
 * Lookup operations for activity templates by process template id, activity name or activity id,
 * plus the actions of a named template. HPMActivityTemplateRepositoryImpl provides methods with
 * the same signatures.
 */
package bps.module.bp_hpm.repository;

import bps.core.repository.BPSRepository;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.List;
import java.util.Map;

public interface HPMActivityTemplateRepository extends BPSRepository<HPMActivityTemplate> {

	public List<HPMActivityTemplate> getActivityTemplates(long templateId);
	
	public Map<String, HPMActivityTemplate> getActivityTemplatesMap(long templateId);

	public HPMActivityTemplate findActivityTemplate(long templateId, String activityName);

	public HPMActivityTemplate findActivityTemplate(long activityId);

	public HPMActivityTemplate findStartActivityTemplate(long templateId);

	/**
	 * Takes the name before the template id, unlike findActivityTemplate.
	 */
	public List<HPMAction> getActivityTemplateActions(String activityTemplateName, long templateId);
}
