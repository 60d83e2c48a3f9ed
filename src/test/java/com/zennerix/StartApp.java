/*
 * Starts the stub API server and publishes its address in api.base, then runs LaunchRun through
 * JUnit and prints each failure's stack trace. Finally it stops the server and exits with 0 on
 * success and 1 otherwise.
 */
package com.zennerix;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubs.server.ApiServer;

/**
 * The start command (README): starts the replacement API server from stubs/ on loopback, points the app at it
 * through the api.base setting, then runs {@link LaunchRun}, which launches SplashScreenActivity under
 * Robolectric the way a launcher does.
 */
public class StartApp {

    public static void main(String[] args) {
        ApiServer server = ApiServer.start();
        // Set before LaunchRun runs, because its post helper reads the address from this property.
        System.setProperty("api.base", server.baseUrl());
        System.out.println("API server: " + server.baseUrl());
        Result result = JUnitCore.runClasses(LaunchRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
