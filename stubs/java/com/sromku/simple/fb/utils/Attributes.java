// A plain stand-in for Simple Facebook's Attributes factory, written from the app's callers.
package com.sromku.simple.fb.utils;

/**
 * Makes the attribute holders that go with profile requests.
 */
public final class Attributes {

    private Attributes() {
    }

    public static PictureAttributes createPictureAttributes() {
        return new PictureAttributes();
    }
}
