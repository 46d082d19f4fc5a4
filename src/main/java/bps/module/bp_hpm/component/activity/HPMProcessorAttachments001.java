/*
 * Handles a step where the user leaves a comment and uploads files. onAction stores the comment,
 * then persists each non-null file from the files parameter with the passed EntityManager. Each
 * such file is flagged restricted and linked to the activity through a FILE attribute.
 * Descriptions come from CommonProcessor.
 */
package bps.module.bp_hpm.component.activity;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityAttribute;
import bps.module.bp_hpm.component.HPMDefaultActivityProcessor;
import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HPMProcessorAttachments001 extends HPMDefaultActivityProcessor {

    public static final String id = "attachments_001";
    public static final String ACTION_CANCEL = "Cancel";
    @Autowired
    CommonProcessor commonProcessor;

    @Override
    public String getActivityType() {
        return id;
    }


    @Override
    public int onAction(bps.module.bp.model.Process process, Activity activity, HPMActivityTemplate activityTemplate, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
        // Cancel returns 1 before any parameter is read, so a cancelled activity gets neither a
        // comment nor files; every other path returns 0.
        if (ACTION_CANCEL.equals(activity.getAction())) {
            return 1;
        }
        if (parameters != null) {
            List<ActivityAttribute> activityAttributes = activity.getAttributes();
            // Creates and attaches the list when it is absent, so the file attributes added below
            // end up on the activity itself.
            if (activityAttributes == null) {
                activityAttributes = new ArrayList<ActivityAttribute>();
                activity.setAttributes(activityAttributes);
            }


            // A missing comment key sets the comment to null, replacing any earlier value.
            String comment = (String) parameters.get("comment");
            activity.setComment(comment);

            List<BPSFile> files = (List<BPSFile>) parameters.get("files");
            if (files != null && files.size() > 0) {
                for (BPSFile file : files) {

                    if (file == null) {
                        continue;
                    }
                    // The file is persisted before the attribute referencing it is built; null
                    // entries in the list were skipped just above.
                    entityManager.persist(file);

                    ActivityAttribute fileAttribute = new ActivityAttribute();
                    fileAttribute.setName("FILE");
                    fileAttribute.setFile(file);
                    file.setRestricted(true);
                    fileAttribute.setActivity(activity);
                    activityAttributes.add(fileAttribute);


                }
            }

        }
        return 0;
    }

    @Override
    public String getActivityDescription(Activity activity) {
        return commonProcessor.getActivityDescription(activity);
    }
}
