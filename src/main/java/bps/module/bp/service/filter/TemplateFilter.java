/*
 * Query filter for templates whose only criteria live in a new sample Template item.
 */
package bps.module.bp.service.filter;

import bps.core.repository.filter.DBEntityFilter;
import bps.module.bp.model.Template;

public class TemplateFilter extends DBEntityFilter<Template> {

  public TemplateFilter() {
    item = new Template();
  }

}
