/*
 * Lists process templates by handing the shared repository a condition set built from the filter's
 * sample template. Deleted templates are always excluded. The other conditions come from fields of
 * the filter's item and are marked ifNotEmpty. The caller's table receives the result and nothing
 * is returned.
 */
package bps.module.bp.service;

import static bps.core.repository.common.Condition.anywhere;
import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Filter.or;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Filter;
import bps.module.bp.model.Template;
import bps.module.bp.service.filter.TemplateFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateServiceImpl implements TemplateService {

  @Autowired private CommonRepository commonRepository;

  @Override
  public void list(TemplateFilter filter, Table<Template> table) {
    // The filter must not be null, because its item is read for every condition. The item's title
    // is the one search text, matched anywhere in either the title or the description column, so
    // "inv" finds a template whose description contains "invoice".
    commonRepository.list(
      Template.class,
      table,
      new Filter()
        .where(
          equal("deleted", false),
          or(
            anywhere("title", filter.getItem().getTitle()).ifNotEmpty(),
            anywhere("description", filter.getItem().getTitle()).ifNotEmpty()
          ),
          equal("processEngineId", filter.getItem().getProcessEngineId()).ifNotEmpty(),
          equal("cannotBeStartedDirectly", filter.getItem().getCannotBeStartedDirectly()).ifNotEmpty()
        )
    );
  }
}
