/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.consts;

/** The DESFire card's status codes, as the card's specification names them. */
public class ReturnCodeDesfire {

    public static String asText(short code) {
        switch (code & 0xFF) {
            case 0x00: return "OPERATION_OK";
            case 0x40: return "NO_SUCH_KEY";
            case 0x9D: return "PERMISSION_DENIED";
            case 0xA0: return "APPLICATION_NOT_FOUND";
            case 0xAE: return "AUTHENTICATION_ERROR";
            case 0xBE: return "BOUNDARY_ERROR";
            case 0xCA: return "COMMAND_ABORTED";
            case 0xDE: return "DUPLICATE_ERROR";
            case 0xF0: return "FILE_NOT_FOUND";
            default: return "UNKNOWN_" + Integer.toHexString(code & 0xFF);
        }
    }
}
