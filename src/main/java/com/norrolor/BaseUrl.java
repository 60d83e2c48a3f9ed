/*
 * Empty public class that declares no fields or methods.
 */
package com.norrolor;

public class BaseUrl {
}
