// Stand-in for the legacy Facebook SDK's FacebookError (the SDK cannot run here): an error the
// Graph API answered.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
