package bps.core.module;

/**
 * Stand-in for the host platform: work the platform timer runs on each tick when isTime says so.
 */
public interface TimerListener {

    boolean isTime(long currentTime);

    String getListenerName();

    void onTimer(long currentTime);

    boolean isInterruptable();
}
