/*
 * Checked exception for OLE embedding failures, built from either a message or a wrapped cause.
 */
package com.seltario.ole;

public class OLEException extends Exception {

    private static final long serialVersionUID = 1L;

    public OLEException(String message) {
        super(message);
    }

    public OLEException(Throwable cause) {
        super(cause);
    }
}
