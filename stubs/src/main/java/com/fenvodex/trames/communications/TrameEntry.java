/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications;

import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.communications.devices.DeviceConnected;
import com.fenvodex.trames.communications.events.RunnedTrameEntryListener;
import com.fenvodex.trames.consts.Protocols;
import com.fenvodex.trames.errors.TrameNotification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A frame to run on a line: its child frames first, then itself, each sent and its answer awaited
 * up to the timeout, tried up to maxRetry times when no answer comes.
 */
public class TrameEntry {

    private final AbstractTrame<?, ?> trame;

    private int timeout = 1000;

    private int maxRetry = 1;

    private final List<RunnedTrameEntryListener> runListeners = new CopyOnWriteArrayList<>();

    public TrameEntry(AbstractTrame<?, ?> trame) {
        this.trame = trame;
    }

    public AbstractTrame<?, ?> getTrame() {
        return trame;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public void addOnRunListener(RunnedTrameEntryListener l) {
        runListeners.add(l);
    }

    public boolean run(DeviceConnected device) {
        return run(device.getComm());
    }

    public boolean run(AbstractCommDevice comm) {
        return run(comm, trame.getProtocol());
    }

    /**
     * @return true when every frame was answered with the return code 0
     */
    public boolean run(AbstractCommDevice comm, Protocols protocol) {
        for (AbstractTrame<?, ?> child : trame.getChilds()) {
            boolean ok = send(comm, child);
            fireRunned(ok);
            if (!ok) {
                return false;
            }
        }
        boolean ok = send(comm, trame);
        fireRunned(ok);
        return ok;
    }

    private boolean send(AbstractCommDevice comm, AbstractTrame<?, ?> t) {
        try {
            if (comm.connect()) {
                for (int i = 0; i < Math.max(1, maxRetry); i++) {
                    byte[] answer = comm.exchange(t.getRequestFrame(), f -> AbstractTrame.typeOf(f) == t.getMessageType(), timeout);
                    if (answer != null) {
                        return t.setAnswerFrame(answer);
                    }
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            Logger.getLogger(TrameEntry.class.getName()).log(Level.INFO, null, e);
        }
        t.getLastAnswer().setErrorCode(-1);
        t.setLastError(new TrameNotification(t, true));
        return false;
    }

    private void fireRunned(boolean ok) {
        for (RunnedTrameEntryListener l : runListeners) {
            l.runned(this, ok);
        }
    }

    @Override
    public String toString() {
        return trame.toString();
    }
}
