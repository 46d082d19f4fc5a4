/*
 * Query filter for documents that carries a sample document as its item plus a separate name
 * value.
 */
package bps.module.bp.service.filter;

import bps.core.repository.filter.DBEntityFilter;
import bps.module.bp_hpm.model.HPMDocument;

public class DocumentsFilter extends DBEntityFilter<HPMDocument> {
  String name;

  /**
   * The item is created here so that callers can set fields on getItem() straight away.
   */
  public DocumentsFilter() {
    item = new HPMDocument();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
