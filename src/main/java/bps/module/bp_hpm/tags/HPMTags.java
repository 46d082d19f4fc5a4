/*
 * Static helpers for views that render process activities and variables: they match an activity to
 * its template, ask the HPM process engine for the processor registered under the activity's type
 * to get its module and description text, and decide whether a user may see a process variable.
 * The engine and the positions service are looked up from the application context on every call,
 * so these methods work only once that context is running.
 */
package bps.module.bp_hpm.tags;

import bps.core.application.ApplicationContextProvider;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.ProcessesModule;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.HPModule;
import bps.module.bp_hpm.component.HPMActivityProcessor;
import bps.module.bp_hpm.component.HPMProcessEngine;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.org.model.UserPosition;
import bps.module.org.service.PositionsService;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class HPMTags {

    /**
     * Linear scan that returns the first template whose activity type equals the activity's type
     * and whose name equals the activity's block, or null when none matches. Every element must be
     * an HPMActivityTemplate or the cast throws.
     */
    public static HPMActivityTemplate getActivityTemplate(Activity activity, Collection activityTemplates){
        for (Object o: activityTemplates){
            HPMActivityTemplate at = (HPMActivityTemplate) o;
            if (at.getActivityType().equals(activity.getType()) && at.getName().equals(activity.getBlock())){
                return at;
            }
        }
        return null;
    }

    public static String getActivityModule(Activity activity) {
        HPMProcessEngine hpmProcessEngine = ApplicationContextProvider.getBean(HPMProcessEngine.class);
        HPMActivityProcessor processor = hpmProcessEngine.getProcessor(activity.getType());
        if (processor != null)
            return processor.getModule();
        // An activity type with no registered processor is attributed to the base HPM module.
        return HPModule.id;
    }

    public static String getActivityDescription(Activity activity) {
        HPMProcessEngine hpmProcessEngine = ApplicationContextProvider.getBean(HPMProcessEngine.class);
        HPMActivityProcessor processor = hpmProcessEngine.getProcessor(activity.getType());
        if (processor != null)
            return processor.getActivityDescription(activity);
        // Gives empty text rather than null when no processor handles the type.
        return "";
    }

    public static boolean isVariableVisibleForUser(ProcessVariable processVariable, User user){
        PositionsService positionsService = ApplicationContextProvider.getBean(PositionsService.class);

        // "ADMIN_BPS" i "PROCESSES_ADMIN" widza wszystkie zmienne procesu
        if (!user.hasRight("ADMIN_BPS") && !user.hasRight(ProcessesModule.PROCESSES_ADMIN)) {

            if (StringUtils.isEmpty(processVariable.getPositionsVisibleFor()))
                return true;

            Set<String> positionsVisible = processVariable.getPositionsCodesVisibleForAsSet();

            if (positionsVisible.isEmpty()) // czyli zawsze widoczna
                return true;

            // teraz pozostaja przypadki, ze zmienna widoczna dla okreslonych stanowisk
            positionsVisible = positionsVisible.stream()
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());

            // Codes are lowercased on both sides, so a variable limited to {"MGR"} is visible to a
            // user holding a position coded "mgr". Positions with no position object or no code
            // are skipped.
            List<UserPosition> userPositionList = positionsService.getUserPositions(user.getId());

            // jezeli na liscie stanowisk widocznosci zmiennej procesu jest co najmniej jedno stanowisko z zidentyfikowanych
            // dla zalogowanego uzytkownika, to ja "widac"
            for (UserPosition up : userPositionList){
                if (
                        up.getPosition()!=null && up.getPosition().getCode()!=null &&
                                positionsVisible.contains(up.getPosition().getCode().toLowerCase()))
                    return true;
            }

            return false;
        }
        return true;
    }
}
