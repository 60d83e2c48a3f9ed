/*
 * Groups app-level events; OnCreatePaidFeaturePost carries no data.
 */
package com.zennerix.event;

public class AppEvent {

    public static class OnCreatePaidFeaturePost {

    }
}
