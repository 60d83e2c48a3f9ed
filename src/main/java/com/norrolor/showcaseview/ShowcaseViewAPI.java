/*
 * An empty interface implemented by ShowcaseView; it declares no methods.
 */
package com.norrolor.showcaseview;

public interface ShowcaseViewAPI {
}
