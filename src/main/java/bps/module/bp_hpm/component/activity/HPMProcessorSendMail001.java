/*
 * Sends a notification e-mail as a non-interactive step. loadTemplateFromExcel reads the "EMail"
 * sheet, one row per activity name, and stores that row's recipients and text as attributes on the
 * named template. onAction reads them back, replaces $CRNUM in the text with the process id and
 * mails the users of the process's activities. The outcome of each send is written to the activity
 * comment, and the activity gets status 1 whatever happened.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.EMail;
import bps.module.admin.model.User;
import bps.module.admin.service.EMailService;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processor for send e-mail action.
 *
 */
@Component
public class HPMProcessorSendMail001 extends HPMDefaultActivityProcessor {
	@Autowired
	private EMailService mailService;

	@Override
	public String getActivityType() {
		return "send_email_001";
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public int onAction(Process process, Activity activity, HPMActivityTemplate activityTemplate,
			Map<String, Object> parameters, User user, EntityManager em) throws BPException {
		// The comment is set on every path: missing recipients, empty text, or the log built in
		// sb.
		HPMActivityTemplateAttribute receipients = activityTemplate.getAttribute("receipients");
		if (receipients != null && !StringUtils.isEmpty(receipients.getsValue())) {
			HPMActivityTemplateAttribute emailText = activityTemplate.getAttribute("text");
			if (emailText == null || StringUtils.isEmpty(emailText.getsValue()))
				activity.setComment("E-Mail text is empty");
			else {
				StringBuilder sb = new StringBuilder();
				String text = emailText.getsValue().replace("$CRNUM", process.getId().toString());
				sb.append("EMail text: " + text);

				// Recipients are split on commas or semicolons; only the entry "all", spaces aside,
				// sends anything, and other entries are ignored.
				for (String receipient : receipients.getsValue().split("[,;]"))
					if ("all".equalsIgnoreCase(receipient.trim())) { // Send to all
						// Mail goes once per activity whose user has an e-mail address, so a user
						// on three activities gets three copies, and "all" listed twice repeats
						// the whole round.
						for (Activity a : process.getActivities())
							if (a.getUser() != null && !StringUtils.isEmpty(a.getUser().getEmail()))
								try {
									EMail mail = new EMail(a.getUser().getEmail(), "HPM Message", text);
									mailService.sendMail(mail);
									sb.append("\nSent to " + a.getUser().getEmail());
								} catch (Exception e) {
									// A failed send is logged as "Not sent to" and the loop goes
									// on with the next activity.
									sb.append("\nNot sent to " + a.getUser().getEmail());
								}
					}

				activity.setComment(sb.toString());
			}
		}
		else
			activity.setComment("Receipients are not specified");

		activity.setStatus(1);
		// Returns 0 in every case, including when nothing was sent.
		return 0;
	}

	@Override
	public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates)
			throws BPException {
		HSSFSheet mailSheet = wb.getSheet("EMail");
		if (mailSheet != null)
			for (int i = 1; i <= mailSheet.getLastRowNum(); i++) {
				HSSFRow row = mailSheet.getRow(i);
				if (row == null) continue;
				String activityName = XLSUtils.getStringValue(row, 0);

				if ("".equals(activityName.trim())) continue; // Will skip empty rows

				HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
				if (activityTemplate == null)
					throw new BPException("HPM_TEMPLATE_ACTIVITY_NOT_FOUND",
							new BPException.WEP("activityName", activityName), new BPException.WEP("sheet", "EMail"),
							new BPException.WEP("line", i + 1));

				String receipients = XLSUtils.getStringValue(row, 1);
				String text = XLSUtils.getStringValue(row, 2);

				// Fill receipients and text
				HPMActivityTemplateAttribute receipientsAttr = new HPMActivityTemplateAttribute();
				receipientsAttr.setName("receipients");
				receipientsAttr.setsValue(receipients);
				receipientsAttr.setActivityTemplate(activityTemplate);
				activityTemplate.addAttribute(receipientsAttr, true);

				HPMActivityTemplateAttribute textAttr = new HPMActivityTemplateAttribute();
				textAttr.setName("text");
				textAttr.setsValue(text);
				textAttr.setActivityTemplate(activityTemplate);
				activityTemplate.addAttribute(textAttr, true);
			}
	}

	@Override
	public String getActivityDescription(Activity activity) {
		return "Send E-Mail";
	}

}
