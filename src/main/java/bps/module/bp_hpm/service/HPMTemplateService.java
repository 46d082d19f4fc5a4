/*
 * Declares template operations. Two methods save a template by id from a title, code, short
 * description, start-screen flags and four files. The other two list templates shown on the start
 * screen and fetch a file attribute of a template by attribute code.
 */
package bps.module.bp_hpm.service;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.bp.model.Template;
import bps.module.org.model.Position;

import java.util.List;

public interface HPMTemplateService {

  void saveHPMTemplateFromExcel(Long templateId, String title, String code, String shortDescription, User user, String view, boolean showOnStartScreen, boolean cannotBeStartedDirectly, BPSFile plan, BPSFile flowchart, BPSFile description, BPSFile logo) throws BPException;

  /**
   * Unlike the first save method, this one also takes a notification template, a sensitive-process
   * flag and the positions allowed to view.
   */
  void saveHPMTemplateFromExcel2(Long templateId, String title, String code, String shortDescription, NotificationTemplate notificationTemplate, User user, String view, boolean showOnStartScreen, boolean cannotBeStartedDirectly, boolean sensitiveProcess, List<Position> viewAllowedPositions, BPSFile plan, BPSFile flowchart, BPSFile description, BPSFile logo) throws BPException;

  List<Template> getStartScreenTemplates();

  BPSFile getFileTemplateAttribute(Long templateId, String attrCode);

}
