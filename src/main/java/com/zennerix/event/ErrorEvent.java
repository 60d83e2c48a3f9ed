/*
 * Base for failure events, holding the cause, which may be null.
 */
package com.zennerix.event;

public class ErrorEvent {

    public Throwable throwable;

    public ErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }
}
