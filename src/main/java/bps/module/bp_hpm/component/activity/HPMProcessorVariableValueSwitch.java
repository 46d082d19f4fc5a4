/*
 * Routes a process by the value of a named process variable, as an activity type that needs no
 * user input. When templates are loaded, each row of the Parameters sheet whose first cell names a
 * template of this type stores its second cell on that template as a VARIABLE_NAME attribute. When
 * an activity is created from such a template, that attribute names the variable to read. If the
 * variable's value equals the name of one of the template's actions, that action is set on the
 * activity; otherwise the action is Otherwise.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.util.XLSUtils;

import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorVariableValueSwitch extends HPMDefaultActivityProcessor {

	public static final String id = "variable_value_switch";
	
	@Override
	public String getActivityType() {
		return id;
	}
	
	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void loadTemplateFromExcel(HSSFWorkbook wb, Map<String, HPMActivityTemplate> activityTemplates)	throws BPException {

		HSSFSheet paramSheet = wb.getSheet("Parameters");
		if(paramSheet != null)
		{

			// Row 0 is skipped as a header, and getLastRowNum is an inclusive index, hence the <=
			// bound.
			for(int i = 1; i <= paramSheet.getLastRowNum(); i++)
			{
				HSSFRow row = paramSheet.getRow(i);
				// POI returns null for rows that were never written, so gaps in the sheet are
				// skipped.
				if(row != null)
				{
					String activityName = XLSUtils.getStringValue(row,0);
					
					HPMActivityTemplate activityTemplate = activityTemplates.get(activityName);
					// Rows naming an unknown template, or a template of another activity type, are
					// ignored without error.
					if(activityTemplate != null && HPMProcessorVariableValueSwitch.id.equals(activityTemplate.getActivityType())) {
						String variableName = XLSUtils.getStringValue(row,1);
						
						// One matching row with no variable name aborts the whole load with this
						// error code.
						if(variableName==null)
							throw new BPException("HPM_VARIABLE_VALUE_SWITCH_VARIABLE_PARAM_NOT_SPECIFIED", new BPException.WEP[0]);
					
						HPMActivityTemplateAttribute attribute=new HPMActivityTemplateAttribute();
						attribute.setName("VARIABLE_NAME");
						attribute.setActivityTemplate(activityTemplate);
						attribute.setsValue(variableName);
						activityTemplate.addAttribute(attribute, false);
			
					}
				}
			}
		}
	}

	@Override
	public void onCreateActivityFromTemplate(	HPMActivityTemplate activityTemplate, Activity activity, Process process)	{
		
		activity.setStatus(1);
		activity.setProcessDate(new Date());
		
		HPMActivityTemplateAttribute attribute=activityTemplate.getAttribute("VARIABLE_NAME");
		String variableName=null;
		if(attribute!=null)
			variableName=attribute.getsValue();
		
		ProcessVariable pv=process.getVariable(variableName);
		boolean found=false;
		if(pv!=null) {
			// The value is cast to String, so a variable holding another type throws
			// ClassCastException here.
			String val=(String)pv.getValue();
			if(activityTemplate.getActions()!=null) {
				for(HPMAction action: activityTemplate.getActions()) {
					// Matching is exact and case-sensitive: a value of "Yes" selects an action
					// named "Yes" but not "yes", and a null value matches nothing.
					if(action.getName().equals(val)) {
						found=true;
						break;
					}
				}
			}
		}
		// No variable, no actions, or no matching action name all fall back to the Otherwise
		// action.
		if (found) 
			activity.setAction((String)pv.getValue());
		 else
			activity.setAction("Otherwise");
	}
	
	@Override
	public String getActivityDescription(Activity activity) {
		return "Variable Value Switch";
	}
	
}
