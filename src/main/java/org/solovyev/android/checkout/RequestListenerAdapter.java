/*
 * A request listener whose success and error callbacks both do nothing.
 */
package org.solovyev.android.checkout;

import javax.annotation.Nonnull;

public class RequestListenerAdapter<R> implements RequestListener<R> {

	/*
	**********************************************************************
	*
	*                           METHODS
	*
	**********************************************************************
	*/

	@Override
	public final void onSuccess(@Nonnull R result) {
	}

	/**
	 * Final and empty like onSuccess, so the response code and exception are dropped and
	 * subclasses cannot override either callback.
	 */
	@Override
	public final void onError(int response, @Nonnull Exception e) {
	}
}
