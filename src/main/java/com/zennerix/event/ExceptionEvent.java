/*
 * Bus event carrying an AgmoError built from a non-OK response body, or null.
 */
package com.zennerix.event;

import com.zennerix.model.AgmoError;

public class ExceptionEvent {

    public final AgmoError error;

    public ExceptionEvent() {
        this.error = null;
    }

    public ExceptionEvent(AgmoError error) {
        this.error = error;
    }
}
