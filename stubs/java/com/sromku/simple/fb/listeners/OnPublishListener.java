// A plain stand-in for Simple Facebook's OnPublishListener, written from the app's callers.
package com.sromku.simple.fb.listeners;

/**
 * Receives the id of the published post in {@link #onComplete(Object)}.
 */
public abstract class OnPublishListener extends OnActionListener {
}
