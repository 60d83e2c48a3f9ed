/*
 * Starts a country-list fetch through LocationController; the callback here discards both the
 * error and the result.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zennerix.controller.LocationController;
import com.zennerix.controller.NetworkCallback;

public class CountryListService extends IntentService {

	public CountryListService() {
		super("countryservice");
	}

	public static void requestCountryList(final Context context) {
		final Intent intent = new Intent(context, CountryListService.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		LocationController.getCountries(getApplicationContext(), new NetworkCallback() {

			@Override
			public void onCompleted(Exception e, Object result) {

			}
		});
	}

}
