// Stand-in for the legacy Facebook SDK's DialogError (the SDK cannot run here): a sign-in dialog
// that failed.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
