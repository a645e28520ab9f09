/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A line to a device (a serial port, or a USB node seen as one), on jSerialComm. A thread reads
 * it, cuts the bytes into frames with the CheckLengthExpectedListener, and hands each frame to
 * the request waiting for it, or else to the data listeners while notify-on-data is on. The
 * listeners run in order on a thread of their own, so that a frame they send gets its answer.
 */
public abstract class AbstractCommDevice {

    protected String path;

    protected int baudRate = 57600;

    private volatile SerialPort port;

    private volatile boolean notifyOnData;

    private volatile boolean inError;

    protected volatile int timeToAutoData;

    private volatile CheckLengthExpectedListener checkLength;

    private final List<DeviceDataEventListener> dataListeners = new CopyOnWriteArrayList<>();

    private final ExecutorService events = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "events " + path);
        t.setDaemon(true);
        return t;
    });

    private final Object exchangeLock = new Object();

    private Predicate<byte[]> waited;

    private byte[] answer;

    public String getPath() {
        return path;
    }

    public abstract boolean isPlugable();

    /**
     * Opens the line, if not open yet.
     *
     * @return true when the line is open
     */
    public synchronized boolean connect() {
        if (port != null && port.isOpen()) {
            return true;
        }
        SerialPort p;
        try {
            p = SerialPort.getCommPort(path);
        } catch (SerialPortInvalidPortException e) {
            inError = true;
            return false;
        }
        p.setBaudRate(baudRate);
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        inError = !p.openPort();
        if (inError) {
            return false;
        }
        port = p;
        Thread reader = new Thread(() -> readLoop(p), "comm " + path);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public synchronized void close() {
        if (port != null) {
            port.closePort();
            port = null;
        }
    }

    public boolean isInError() {
        return inError;
    }

    public boolean isNotifyOnData() {
        return notifyOnData;
    }

    public void setNotifyOnData(boolean notifyOnData) {
        this.notifyOnData = notifyOnData;
    }

    public void addDataEventListener(DeviceDataEventListener l) {
        dataListeners.add(l);
    }

    public void removeDataEventListener(DeviceDataEventListener l) {
        dataListeners.remove(l);
    }

    public void setDefaultChecklength(CheckLengthExpectedListener checkLength) {
        this.checkLength = checkLength;
    }

    /**
     * Sends a request and waits for the frame that answers it.
     *
     * @return the answer, or null when none came within the timeout
     */
    public byte[] exchange(byte[] request, Predicate<byte[]> isAnswer, int timeout) throws InterruptedException {
        synchronized (exchangeLock) {
            SerialPort p = port;
            synchronized (this) {
                waited = isAnswer;
                answer = null;
            }
            if (p == null || p.writeBytes(request, request.length) != request.length) {
                return null;
            }
            synchronized (this) {
                long end = System.currentTimeMillis() + timeout;
                while (answer == null && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                waited = null;
                return answer;
            }
        }
    }

    private void readLoop(SerialPort p) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        long last = System.currentTimeMillis();
        while (p.isOpen()) {
            int n = p.readBytes(buf, buf.length);
            if (n < 0) {
                inError = p.isOpen();
                return;
            }
            if (n > 0) {
                pending.write(buf, 0, n);
                last = System.currentTimeMillis();
            }
            byte[] data = pending.toByteArray();
            int len;
            while (data.length > 0 && checkLength != null && (len = checkLength.getExpectedLength(data)) != 0) {
                if (len < 0) {
                    data = Arrays.copyOfRange(data, 1, data.length);
                } else if (len <= data.length) {
                    dispatch(Arrays.copyOf(data, len));
                    data = Arrays.copyOfRange(data, len, data.length);
                } else {
                    break;
                }
            }
            // Bytes that make no whole frame go out as they are once the line is quiet long enough.
            if (data.length > 0 && (checkLength == null || timeToAutoData > 0 && System.currentTimeMillis() - last >= timeToAutoData)) {
                dispatch(data);
                data = new byte[0];
            }
            pending.reset();
            pending.write(data, 0, data.length);
        }
    }

    private void dispatch(byte[] frame) {
        synchronized (this) {
            if (waited != null && answer == null && waited.test(frame)) {
                answer = frame;
                notifyAll();
                return;
            }
        }
        if (notifyOnData) {
            events.execute(() -> {
                for (DeviceDataEventListener l : dataListeners) {
                    try {
                        l.dataEvent(frame);
                    } catch (RuntimeException e) {
                        Logger.getLogger(AbstractCommDevice.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + path;
    }
}
