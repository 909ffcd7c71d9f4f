/*
 * Holds a text block's position, size and ascent, as returned by drawText.
 */
package com.pridaria.pirates;

public class TextData {
    public float x;
    public float y;
    public float width;
    public float height;
    public float ascent;

    public TextData() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        ascent = 0;
    }
}
