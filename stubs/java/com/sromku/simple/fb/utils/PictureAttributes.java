// A plain stand-in for Simple Facebook's PictureAttributes, written from the app's callers.
package com.sromku.simple.fb.utils;

/**
 * Size and shape of a profile picture a request asks for.
 */
public class PictureAttributes {

    public enum PictureType {
        /**
         * Only SQUARE here; the library also has SMALL, NORMAL and LARGE.
         */
        SQUARE
    }

    private int width;
    private int height;
    private PictureType type;

    PictureAttributes() {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setType(PictureType type) {
        this.type = type;
    }
}
