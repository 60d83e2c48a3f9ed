// A plain stand-in for Simple Facebook's OnProfileListener, written from the app's callers.
package com.sromku.simple.fb.listeners;

/**
 * Receives the signed-in user's Profile in {@link #onComplete(Object)}.
 */
public abstract class OnProfileListener extends OnActionListener {
}
