package bps.module.bp_hpm.service;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.bp.model.Template;
import bps.module.org.model.Position;

import java.util.List;

public interface HPMTemplateService {

  void saveHPMTemplateFromExcel(Long id, String name, String description, String templateType, User u, String templateGroupCode, boolean visibleInReport, boolean sendAdminRegistryEmail, BPSFile svgFile, BPSFile excelFile, BPSFile signalsFile, BPSFile scriptFile) throws BPException;

  void saveHPMTemplateFromExcel2(Long id, String name, String code, String description, NotificationTemplate mailTemplate, User u, String templateGroupCode, boolean visibleInReport, boolean sendAdminRegistryEmail, boolean sendHpmRecId, List<Position> positions, BPSFile svgFile, BPSFile excelFile, BPSFile signalsFile, BPSFile scriptFile) throws BPException;

  List<Template> getStartScreenTemplates();

  BPSFile getFileTemplateAttribute(Long templateId, String attrCode);

}
