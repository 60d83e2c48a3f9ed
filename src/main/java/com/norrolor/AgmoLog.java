/*
 * Non-instantiable holder of a single volatile logging flag that starts disabled.
 */
package com.norrolor;

public final class AgmoLog {

    private static volatile boolean enabled = false;

    private AgmoLog() { }
}
