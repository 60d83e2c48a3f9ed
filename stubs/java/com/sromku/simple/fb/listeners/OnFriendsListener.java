// A plain stand-in for Simple Facebook's OnFriendsListener, written from the app's callers.
package com.sromku.simple.fb.listeners;

/**
 * Receives the user's friends, a List of Profile, in {@link #onComplete(Object)}.
 */
public abstract class OnFriendsListener extends OnActionListener {
}
