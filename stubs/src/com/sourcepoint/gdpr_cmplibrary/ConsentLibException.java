// Stand-in for Sourcepoint's consent library error (com.sourcepoint.gdpr_cmplibrary.ConsentLibException).
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibException extends Exception {
    public ConsentLibException(String message) {
        super(message);
    }
}
