/*
 * Contract for listing process templates: a filter and a table go in, and the table is filled.
 */
package bps.module.bp.service;

import bps.core.repository.Table;
import bps.module.bp.model.Template;
import bps.module.bp.service.filter.TemplateFilter;

public interface TemplateService {
  void list(TemplateFilter filter, Table<Template> table);
}
