/*
 * Completion hook the controllers use to report an error or a typed result.
 */
package com.zennerix.controller;

public interface NetworkCallback<T> {

    public void onCompleted(Exception e, T result);

}
