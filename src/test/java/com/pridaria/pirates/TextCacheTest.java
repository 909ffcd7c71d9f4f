/*
 * Checks how TextCache lays text out in lines, how measuring differs from drawing, and what its
 * bitmap does when the context ends. Each test opens a 256 by 256 context on a freshly opened game
 * with text size 20. Layout is read through the private formatText, run on another thread so that
 * a layout that never ends fails after 20 seconds instead of hanging. endContext is expected to
 * make five GL calls, starting by binding the given texture, and then to recycle and drop the
 * bitmap.
 */
package com.pridaria.pirates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Native graphics give real glyph widths and really drawn pixels, which the width-based cases and
 * the pixel check rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextCacheTest
{
    @Before
    public void beginContext()
    {
        Host.openGame();
        TextCache.beginContext(256, 256);
        // width() measures with this paint, at the same size 20 that draw and getTextHeight pass.
        TextCache.textPaint.setTextSize(20);
    }

    /** The lines that drawText and getTextHeight lay text out in, failing if the layout hangs. */
    private static String[] lines(String text, float maxWidth, boolean wrapCharacters) throws Exception
    {
        // supplyAsync runs the call on the common pool; get throws TimeoutException after 20
        // seconds instead of waiting forever.
        return CompletableFuture.supplyAsync(() -> ReflectionHelpers.<String[]>callStaticMethod(TextCache.class, "formatText",
            ClassParameter.from(String.class, text), ClassParameter.from(float.class, maxWidth),
            ClassParameter.from(boolean.class, wrapCharacters))).get(20, TimeUnit.SECONDS);
    }

    private static float width(String text)
    {
        return TextCache.textPaint.measureText(text);
    }

    private static TextData draw(String text, float maxWidth, boolean draw) throws Exception
    {
        return TextCache.drawText(text.getBytes("UTF-8"), 255, 255, 255, 255, 20, maxWidth, false, draw);
    }

    @Test
    public void linesWrapBreakLongWordsTruncateAndDropFlags() throws Exception
    {
        // A limit just over "Ahoy there" breaks after it, keeping the space on the first line.
        assertArrayEquals(new String[] { "Ahoy there ", "matey" }, lines("Ahoy there matey", width("Ahoy there") + 1, false));
        // A word wider than the limit is cut into pieces that each fit within width("Supercal").
        assertArrayEquals(new String[] { "Supercal", "ifragilisti", "c" }, lines("Supercalifragilistic", width("Supercal"), false));
        // Even with a limit narrower than any glyph, each line takes one character, so the layout
        // still ends.
        assertArrayEquals(new String[] { "A", "h", "o", "y" }, lines("Ahoy", 1, false));
        // With true, the text is cut to one line that ends in "...", keeping "Ahoy th".
        assertArrayEquals(new String[] { "Ahoy th..." }, lines("Ahoy there matey", width("Ahoy th"), true));
        // The surrogate pairs between A and B are removed, and a limit of 0 keeps all text on one
        // line.
        assertArrayEquals(new String[] { "AB" }, lines("A\uD83C\uDDFA\uD83C\uDDF8B", 0, false));
    }

    @Test
    public void onlyDrawingMovesTheCursorAndHeightsAgreeWithTheLines() throws Exception
    {
        float maxWidth = width("Ahoy there") + 1;
        TextData measured = draw("Ahoy there matey", maxWidth, false);
        TextData oneLine = draw("Ahoy", 0, false);
        // Measuring leaves the cursor where it was, so both measured texts start at the same y.
        assertEquals(measured.y, oneLine.y, 0f);
        assertTrue(measured.height > oneLine.height);
        assertEquals(measured.height, TextCache.getTextHeight("Ahoy there matey".getBytes("UTF-8"), 20, maxWidth), 0.01f);

        TextData drawn = draw("Ahoy", 0, true);
        assertEquals(measured.y, drawn.y, 0f);
        // A second drawn text starts below the first, so only drawing advances the cursor.
        assertTrue(draw("Ahoy", 0, true).y > drawn.y + drawn.height);
        int[] pixels = new int[256 * 256];
        TextCache.bitmap.getPixels(pixels, 0, 256, 0, 0, 256, 256);
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> Color.alpha(p) > 0));
    }

    @Test
    public void endContextUploadsTheBitmapAndFreesIt()
    {
        List<String> calls = new ArrayList<>();
        // Records each GL call with its first two arguments, so every call endContext makes must
        // take at least two; returning null suits only void methods.
        TextCache.SetGl((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (p, m, args) -> { calls.add(m.getName() + "(" + args[0] + ", " + args[1] + ")"); return null; }));
        // Kept because endContext sets the field to null.
        Bitmap bitmap = TextCache.bitmap;
        TextCache.endContext(7);
        assertEquals("glBindTexture(" + GL10.GL_TEXTURE_2D + ", 7)", calls.get(0));
        assertEquals(5, calls.size());
        assertTrue(bitmap.isRecycled());
        assertNull(TextCache.bitmap);
    }
}
