/*
 * Holds an empty nested permission class for this app package.
 */
package com.zennerix;

public final class Manifest {

  public static final class permission {
  }
}
