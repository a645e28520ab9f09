/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.events;

import com.fenvodex.trames.errors.TrameNotification;

import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Asked what to do when a frame of a TrameEntryManager fails. */
public abstract class TrameNotificationListener implements EventListener {

    public abstract EnumActionListener doCheckAction(TrameNotification notification);

    public EnumActionListener checkAction(TrameNotification notification) {
        EnumActionListener action = doCheckAction(notification);
        Logger.getLogger(TrameNotificationListener.class.getName()).log(Level.INFO, "{0}: {1}", new Object[]{notification, action});
        return action;
    }
}
