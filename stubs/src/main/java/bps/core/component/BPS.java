package bps.core.component;

import bps.core.module.TimerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host platform: the platform timer. A single thread calls every registered
 * listener each bps.timer.seconds seconds; a listener runs to its end before the next one.
 */
@Component
public class BPS {

    private static final Logger LOG = LoggerFactory.getLogger(BPS.class);

    private final List<TimerListener> listeners = new CopyOnWriteArrayList<>();

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bps-timer");
        t.setDaemon(true);
        return t;
    });

    public BPS(@Value("${bps.timer.seconds:60}") long seconds) {
        timer.scheduleWithFixedDelay(this::tick, seconds, seconds, TimeUnit.SECONDS);
    }

    public void addTimerListener(TimerListener listener) {
        listeners.add(listener);
    }

    public void removeTimerListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * One tick: each listener that says it is time is run; a failing one is logged and the
     * others still run.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        for (TimerListener listener : listeners) {
            try {
                if (listener.isTime(now)) {
                    LOG.info("Timer: calling {}", listener.getListenerName());
                    listener.onTimer(now);
                }
            } catch (RuntimeException e) {
                LOG.error("Timer listener " + listener.getListenerName() + " failed", e);
            }
        }
    }

    @PreDestroy
    public void stop() {
        timer.shutdown();
    }
}
