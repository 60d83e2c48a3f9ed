// A plain stand-in for Simple Facebook's OnActionListener, written from the app's callers.
package com.sromku.simple.fb.listeners;

/**
 * Outcome of a request. Every callback does nothing here, so a listener overrides only the ones it
 * handles.
 */
public abstract class OnActionListener {

    /** The result; its type depends on the request (a Profile, a List of Profile, a post id). */
    public void onComplete(Object response) {
    }

    /** The request has started. */
    public void onThinking() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
