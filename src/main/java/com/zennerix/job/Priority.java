/*
 * Declares an empty public class with no fields or methods.
 */
package com.zennerix.job;

public class Priority
{
}
