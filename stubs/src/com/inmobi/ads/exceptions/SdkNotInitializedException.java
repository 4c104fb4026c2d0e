// Stand-in for the InMobi SDK's exception for calls made before init succeeded.
package com.inmobi.ads.exceptions;

public class SdkNotInitializedException extends Exception {
    public SdkNotInitializedException(String message) {
        super(message);
    }
}
