package com.fenvetro.suit;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * System property manager with functionality similar to property change support.
 * Fires state changed event to the listeners if value of specified system property was changed.
 * Use with care as it has to poll system properties.
 */
public class SystemPropertyManager {
    /**
     * A change is seen up to one period late. A value that changes and reverts within one period
     * is never reported.
     */
    private static final int CHECK_PERIOD = 200; // refresh value period in ms

    private final String name;
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private Timer timer; // mutex == this
    private String cachedValue; // mutex == this

    /**
     * Constructs new system property manager for specified system property.
     */
    public SystemPropertyManager(String name) {
        this.name = name;
    }

    /**
     * Returns the value of the system property.
     */
    public synchronized String getValue() {
        return System.getProperty(name);
    }

    /**
     * Set the value of the system property.
     * It will replace previous value if it was defined.
     * @param newValue  new value for the property or null to remove it.
     */
    public synchronized void setValue(String newValue) {
        if (newValue == null)
            removeValue();
        else
            System.setProperty(name, newValue);
    }

    /**
     * Remove the value of the system property.
     */
    public synchronized void removeValue() {
        // The entry is removed from the properties directly because System.setProperty rejects a
        // null value.
        System.getProperties().remove(name);
    }

    /**
     * Adds the <code>ChangeListener</code> listener.
     */
    public synchronized void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
        // Polling starts only with the first listener, and each manager uses one timer thread.
        if (changeListeners.size() == 1) {
            // the value (existing or not) in system properties must be also initial value in cache
            // otherwise our timer task start on first check with fires ChangeEvent
            cachedValue = getValue();
            timer = new Timer("SystemPropertyManager");
            // With zero initial delay, the first check runs at once against the value just cached.
            timer.scheduleAtFixedRate(new SystemPropertyManagerTimerTask(), 0, CHECK_PERIOD);
        }
    }
    
    /**
     * Removes the <code>ChangeListener</code> listener.
     */
    public synchronized void removeChangeListener(ChangeListener changeListener) {
        changeListeners.remove(changeListener);
        // A cancelled timer is not reused. Adding a listener again makes the size 1 and starts a
        // new timer.
        if (changeListeners.isEmpty() && timer != null)
            timer.cancel();
    }

    /**
     * Notifies all registered <code>ChangeListener</code>s about defined system properties change.
     */
    protected void fireChangeListeners() {
        ChangeEvent event = new ChangeEvent(this);
        // This runs on the timer thread. The copy-on-write list iterates over a snapshot, so
        // listeners may add or remove listeners while being notified.
        for (ChangeListener changeListener : changeListeners)
            changeListener.stateChanged(event);
    }

    private class SystemPropertyManagerTimerTask extends TimerTask {
        @Override
        public void run() {
             boolean fire;
             synchronized (SystemPropertyManager.this) {
                 // Check if the corresponding system property was changed since last call.
                 String currentValue = getValue();
                 // Both values null counts as unchanged, and a null current value is never
                 // dereferenced.
                 fire = (currentValue == null && cachedValue != null)
                     || (currentValue != null && !currentValue.equals(cachedValue));
                 cachedValue = currentValue;
             }
             // Holding the lock here would block setters and getValue for as long as any listener
             // takes to run.
             if (fire)
                 // Fire event outside synchronized block
                 fireChangeListeners();
        }
    }
}
