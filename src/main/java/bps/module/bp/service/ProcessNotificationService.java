package bps.module.bp.service;

import bps.core.util.BPException;
import bps.module.admin.model.User;

import java.util.List;

public interface ProcessNotificationService {

    /** 
     * Vyhleda vsechny neuzavrene notifikace u kterych je vypnute dorucovani, 
     * zmeni jim stav na READY (coz znamena, ze je necha pripravene k odeslani).
     */
    void sendActivityNotifications();

    /** Zmeni zpracovanym procesum stav notifikace. 
     * 1) jestli je platna task notification (neexistuji otevrene tasky)
     * 2) jestli je platna process notification (je vsechno OK, pouze joby, ktere je VSTUPNI BRANOU nemusi beh skoncit, aby byl process OK)
     * 3) pokud se jedna o staly/ohrozeny/chybny proces zvetsi stav na ALERT
     */
    void calculatePendingProcessesNotificationStatus();

    /**
     * Recomputes status for one process by id; the id is a primitive long, so it cannot be null.
     */
    void calculateProcessNotificationStatus(long processId);

    /**
     * Pokusi se odeslat manualni notifikaci u zadaneho procesu na danne seznamu email.
     *
     * @param processId id procesu z kterateho se notifikace posila, muze byt null
     *
     * @param users list s uzivateli, kterym se vyplni pri ukladani entit 'ProcessNotification'
     *
     * @param message text notifikace
     */
    void sendManualNotifications(Long processId, List<User> users, String message) throws BPException;
}
