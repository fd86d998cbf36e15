/* Stand-in for the platform SDK's login error (not the real SDK). */
package com.ssjjsy.net;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
