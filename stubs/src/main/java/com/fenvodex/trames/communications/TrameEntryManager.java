/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications;

import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.trames.communications.events.EnumActionListener;
import com.fenvodex.trames.communications.events.RunnedTrameEntryListener;
import com.fenvodex.trames.communications.events.TrameNotificationListener;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * A list of entries run in turn. When one fails, every TrameNotificationListener is asked; if one
 * answers CONTINUE the entry runs once more, else the run stops there.
 */
public class TrameEntryManager {

    private final List<TrameEntry> entries = new ArrayList<>();

    private final List<EventListener> listeners = new ArrayList<>();

    private AbstractCommDevice comm;

    public List<EventListener> getListeners() {
        return listeners;
    }

    /** The line of the run under way. */
    public AbstractCommDevice getComm() {
        return comm;
    }

    public void addOnNotificationTrameListener(TrameNotificationListener l) {
        listeners.add(l);
    }

    /** Gives the entry this manager's RunnedTrameEntryListeners. */
    public void addListeners(TrameEntry entry) {
        for (EventListener l : listeners) {
            if (l instanceof RunnedTrameEntryListener) {
                entry.addOnRunListener((RunnedTrameEntryListener) l);
            }
        }
    }

    public void addTrameEntry(TrameEntry entry) {
        addListeners(entry);
        entries.add(entry);
    }

    /**
     * Runs the entries from first (the first of the list when null) to the end.
     *
     * @return the entry the run stopped on, or null when every entry ran
     */
    public TrameEntry run(AbstractCommDevice iComm, TrameEntry first) {
        comm = iComm;
        int start = first == null ? 0 : Math.max(0, entries.indexOf(first));
        for (TrameEntry entry : entries.subList(start, entries.size())) {
            if (!entry.run(iComm) && (notifyFailure(entry) != EnumActionListener.CONTINUE || !entry.run(iComm))) {
                return entry;
            }
        }
        return null;
    }

    private EnumActionListener notifyFailure(TrameEntry entry) {
        EnumActionListener action = EnumActionListener.STOP;
        for (EventListener l : new ArrayList<>(listeners)) {
            if (l instanceof TrameNotificationListener
                    && ((TrameNotificationListener) l).checkAction(entry.getTrame().getLastError()) == EnumActionListener.CONTINUE) {
                action = EnumActionListener.CONTINUE;
            }
        }
        return action;
    }
}
