/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication;

/** Tells where the frame that starts the bytes read so far ends. */
public interface CheckLengthExpectedListener {

    /**
     * @return the frame's whole length, 0 while it is not known yet, or -1 when the first byte
     *         starts no frame
     */
    public int getExpectedLength(byte[] data);
}
