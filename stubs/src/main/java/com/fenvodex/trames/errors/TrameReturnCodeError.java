/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.errors;

import com.fenvodex.trames.AbstractTrame;

/** An answer that came with a non-zero return code. */
public class TrameReturnCodeError extends TrameNotification {

    private final int returnCode;

    public TrameReturnCodeError(AbstractTrame<?, ?> trame, int returnCode) {
        super(trame, false);
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    @Override
    public String toString() {
        return super.toString() + " code " + returnCode;
    }
}
