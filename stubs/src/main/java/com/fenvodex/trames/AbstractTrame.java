/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames;

import com.fenvodex.trames.consts.Protocols;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.errors.TrameNotification;
import com.fenvodex.trames.errors.TrameReturnCodeError;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame: its TYPE, its request and its answer. On the wire:
 * 02 | LEN (2 bytes: TYPE+CODE+DATA) | TYPE (2 bytes) | CODE | DATA | CHK (XOR of LEN..DATA).
 * CODE is 0 in a request and the return code in an answer.
 */
public abstract class AbstractTrame<Q extends DataDefinition, A extends DataDefinition> {

    public static final int STX = 0x02;

    protected int type;

    private final Q request;

    private final A answer;

    private TrameNotification lastError;

    private final List<AbstractTrame<?, ?>> childs = new ArrayList<>();

    protected AbstractTrame(int type, Q request, A answer) {
        this.type = type;
        this.request = request;
        this.answer = answer;
    }

    public int getMessageType() {
        return type;
    }

    public Q getRequest() {
        return request;
    }

    public A getAnswer() {
        return answer;
    }

    /** The answer data of the last answer received, return code included. */
    public A getLastAnswer() {
        return answer;
    }

    public TrameNotification getLastError() {
        return lastError;
    }

    public void setLastError(TrameNotification lastError) {
        this.lastError = lastError;
    }

    public Protocols getProtocol() {
        return Protocols.FDI;
    }

    /** Frames sent before this one when it runs. */
    public List<AbstractTrame<?, ?>> getChilds() {
        return childs;
    }

    public byte[] getRequestFrame() {
        return encode(type, 0, request);
    }

    /**
     * Reads an answer frame; a non-zero return code becomes the last error.
     *
     * @return true when the answer's return code is 0
     */
    public boolean setAnswerFrame(byte[] frame) {
        answer.setErrorCode(decode(frame, answer));
        lastError = answer.getErrorCode() == 0 ? null : new TrameReturnCodeError(this, answer.getErrorCode());
        return lastError == null;
    }

    public static byte[] encode(int type, int code, DataDefinition data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        data.write(body);
        int len = body.size() + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(len >> 8);
        out.write(len);
        out.write(type >> 8);
        out.write(type);
        out.write(code);
        out.write(body.toByteArray(), 0, body.size());
        byte[] f = out.toByteArray();
        out.write(xor(f));
        return out.toByteArray();
    }

    /**
     * Reads a whole frame's DATA into data.
     *
     * @return the frame's CODE
     * @throws IllegalArgumentException when the bytes are not a frame
     */
    public static int decode(byte[] frame, DataDefinition data) {
        if (frame.length < 7 || frame[0] != STX || typeOf(frame) < 0
                || ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF) != frame.length - 4) {
            throw new IllegalArgumentException("not a frame: " + ByteBufferLogger.toHexaString(frame));
        }
        if (xor(frame) != 0) {
            throw new IllegalArgumentException("bad checksum: " + ByteBufferLogger.toHexaString(frame));
        }
        data.read(ByteBuffer.wrap(frame, 6, frame.length - 7).slice());
        return frame[5] & 0xFF;
    }

    /** XOR of every byte after the first: CHK for a frame without it, 0 for a whole frame. */
    private static byte xor(byte[] f) {
        byte chk = 0;
        for (int i = 1; i < f.length; i++) {
            chk ^= f[i];
        }
        return chk;
    }

    /** The TYPE of a frame, -1 when too short to hold one. */
    public static int typeOf(byte[] frame) {
        return frame.length < 5 ? -1 : (frame[3] & 0xFF) << 8 | frame[4] & 0xFF;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + ByteBufferLogger.toHexaString(getRequestFrame());
    }
}
