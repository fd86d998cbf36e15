/* Stand-in for the platform SDK's exception (not the real SDK). */
package com.ssjjsy.net;

public class SsjjsyException extends Exception {
    public SsjjsyException(String message) {
        super(message);
    }
}
