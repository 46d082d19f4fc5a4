/*
 * Timer listener that ProcessesModule registers on start. Because isTime always returns true,
 * every timer call sends activity notifications and then recalculates pending process notification
 * statuses, in that order.
 */
package bps.module.bp.component;

import bps.core.module.TimerListener;
import bps.module.bp.service.ProcessNotificationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessNotificator implements TimerListener {

    @Autowired
    private ProcessNotificationService notificationService;

    @Override
    public boolean isTime(long currentTime) {
        return true;
    }

    @Override
    public String getListenerName() {
        return "BP Activity Notificator";
    }

    @Override
    public void onTimer(long currentTime) {
        notificationService.sendActivityNotifications();
        notificationService.calculatePendingProcessesNotificationStatus();
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }
}
