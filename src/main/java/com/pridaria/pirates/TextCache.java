/*
 * Renders text with a font loaded from the app assets into a shared ARGB bitmap, then uploads that
 * bitmap as an OpenGL texture. Each call reports where the block sits and how big it is. Calls run
 * in order: SetGl supplies the GL handle, beginContext allocates the bitmap and resets the cursor,
 * drawText stacks text blocks downward, and endContext uploads and frees the bitmap. formatText
 * does the line breaking for drawText and getTextHeight. It drops regional indicator characters,
 * then either truncates to one line with "..." or wraps by words and characters. All state is
 * static and shared, including the single Paint whose settings each call overwrites.
 */
package com.pridaria.pirates;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import javax.microedition.khronos.opengles.GL10;

public class TextCache {
    static GL10 gl;
    static Canvas canvas;
    static Bitmap bitmap;
    /**
     * Loaded once, when the class initializes, through the activity context's asset manager.
     */
    static Typeface typeface = Typeface.createFromAsset(PiratesActivity.getContext().getAssets(), "GameFonts/BOOTERF_BIG.ttf");
    static Paint textPaint = new Paint();
    static {
        textPaint.setTypeface(typeface);
    }
    /**
     * Drawing cursor in bitmap pixels; x stays fixed while y moves down after each drawn block.
     */
    static float x;
    static float y;

    /**
     * Must run before drawText with draw set, because drawText paints onto the canvas created
     * here.
     */
    public static  void beginContext(int maxWidth, int maxHeight) {
        bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.argb(0, 0xff, 0xff, 0xff));
        // The first block starts 2 pixels in from the top-left corner.
        x = 2;
        y = 2;
    }

    public static void SetGl(GL10 gl) {
        TextCache.gl = gl;
    }

    /**
     * Uploads the bitmap as mip level 0 of textureId with linear filtering and edge clamping, then
     * recycles it. beginContext is needed again before drawing more text.
     */
    public static void endContext(int textureId) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        bitmap = null;
    }

    private static String[] formatText(String text, float maxWidth, boolean wrapCharacters) {
        CharacterIterator it = new StringCharacterIterator(text);
        String output = new String();
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            if (c == '\uD83C') {
                char d = it.next();
                if (d >= '\uDDE6' && d <= '\uDDFF') // skip regional indicator symbols like "US"
                    continue;
                else {
                    output += c;
                    output += d;
                }
            }
            else
                output += c;
        }
        text = output;
        // A maxWidth of zero or less skips width handling, so only the '\n' split applies.
        if(maxWidth > 0) {
            // Breaks text into lines on width
            Rect bounds = new Rect();
            String finalStr = new String();
            boolean truncated = false;
            if(wrapCharacters) {
                // Truncates the text to a single line, appending "..." when cut
                BreakIterator charIterator = BreakIterator.
                        getCharacterInstance();
                charIterator.setText(text);
                int start = charIterator.first();
                int end_ = charIterator.first();
                int end_prev;
                // Grows the prefix one character boundary at a time; end_prev is the last end that
                // still fit. If "abc" is too wide but "ab" fits, end_prev is 2 and the result is
                // "ab...".
                while(true) {
                    end_prev = end_;
                    end_ = charIterator.next();
                    if(end_ == BreakIterator.DONE)
                        break;
                    textPaint.getTextBounds(text, start, end_, bounds);
                    if(bounds.width() > maxWidth) {
                        truncated = true;
                        break;
                    }
                }
                // If the whole text fits, the loop stops at DONE with end_prev at the text's end,
                // and nothing is appended.
                text = text.substring(start, end_prev);
                if(truncated)
                    text = text + "...";
            } else {

                BreakIterator wordIterator = BreakIterator.
                        getLineInstance();
                wordIterator.setText(text);
                finalStr = new String();
                // s marks the start of the current output line, end_prev is the previous break
                // opportunity, and end is the candidate being measured.
                int s = wordIterator.first();
                int end_prev = wordIterator.first();
                int end = wordIterator.next();

                // True once the line holds at least one segment that fit, so an overflow breaks at
                // end_prev instead of splitting a word.
                boolean breakLine = false;
                while(end != BreakIterator.DONE) {

                    textPaint.getTextBounds(text, s, end, bounds);
                    if(bounds.width() > maxWidth) {
                        int pos;
                        if(!breakLine) {
                            // The first word on the line is too wide: break it between characters
                            BreakIterator charIterator = BreakIterator.
                                    getCharacterInstance();
                            charIterator.setText(text);
                            charIterator.first();
                            while(charIterator.current() < end_prev) charIterator.next();
                            int cend = end_prev;
                            while(true) {
                                pos = cend;
                                cend = charIterator.next();
                                // If the text ends before the width is exceeded, nothing is
                                // appended here, and the remainder is handled after the loop.
                                if(cend == BreakIterator.DONE)
                                    break;
                                textPaint.getTextBounds(text, s, cend, bounds);
                                if(bounds.width() > maxWidth) {
                                    // A character wider than the box still takes a line of its own.
                                    if(pos == s) pos = cend;
                                    finalStr += text.substring(s, pos) + "\n";
                                    break;
                                }
                            }
                        }
                        else {
                            // Moves the whole overflowing word to the next line by breaking at the
                            // last opportunity that fit.
                            pos = end_prev;
                            finalStr += text.substring(s, pos) + "\n";
                        }
                        s = pos;
                        breakLine = true;
                    }
                    else {
                        // A fitting segment that contains '\n' ends the line there, and s moves
                        // past the newline unless it is the text's last character.
                        int newLinePos = text.substring(s, end).indexOf(Character.toString ('\n'));
                        if(newLinePos >= 0) {
                            finalStr += text.substring(s, s + newLinePos) + "\n";
                            s = (s + newLinePos < text.length() - 1) ? (s + newLinePos + 1) : (s + newLinePos);
                            // If the newline closed the segment, the next segment starts a fresh
                            // line with no fitting content yet.
                            breakLine = (s != end);
                        }
                        else
                            breakLine = true;
                    }
                    end_prev = end;
                    end = wordIterator.next();
                }
                // The tail after the last break can still be too wide, for example a single long
                // final word, so it is cut at character boundaries until it fits.
                textPaint.getTextBounds(text, s, text.length(), bounds);
                end = s;
                while(bounds.width() > maxWidth) {
                    BreakIterator charIterator = BreakIterator.
                            getCharacterInstance();
                    charIterator.setText(text);
                    charIterator.first();
                    while(charIterator.current() < end) charIterator.next();
                    int pos = charIterator.next();
                    while(pos != BreakIterator.DONE) {
                        textPaint.getTextBounds(text, s, pos, bounds);
                        if (bounds.width() > maxWidth) {
                            if (end == s) end = pos;
                            finalStr += text.substring(s, end) + "\n";
                            s = end;
                            break;
                        }
                        end = pos;
                        pos = charIterator.next();
                    }
                    textPaint.getTextBounds(text, s, text.length(), bounds);
                }
                text = finalStr + text.substring(s);
            }
        }
        // Java's split drops trailing empty strings, so a final newline adds no empty line.
        String[] lines = text.split ("\n");
        return lines;
    }

    /**
     * Measures without drawing and wraps by words as drawText does. Each line adds its ascent,
     * plus the descent, except the last line, which adds its ink bottom + 1. With ascent -20,
     * descent 5 and a last bottom of 4, two lines give 25 + 25 = 50.
     */
    public static float getTextHeight(byte[] text, int fontSize, float maxWidth) {

        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        String text_ = new String(text, UTF8_CHARSET);

        float totalHeight = 0;

        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);

        textPaint.setTextAlign(Paint.Align.LEFT);

        String[] lines = formatText(text_, maxWidth, false);

        for(int i = 0; i < lines.length; i++) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            totalHeight += -textPaint.ascent()
                    + ((i < lines.length - 1)?(textPaint.descent()):(bounds.bottom + 1));

        }
        return totalHeight;
    }

    /**
     * With draw false, only measures; the canvas and cursor are left untouched.
     */
    public static  TextData drawText(byte[] text, int r, int g, int b, int a, int fontSize, float maxWidth, boolean wrapCharacters, boolean draw) {
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        String text_ = new String(text, UTF8_CHARSET);

        TextData td = new TextData();

        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(a, r, g, b);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setSubpixelText(true);
        // SCREEN blending onto the transparent bitmap.
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        String[] lines = formatText(text_, maxWidth, wrapCharacters);

        float x_ = x;
        float y_ = y;
        td.x = x_;
        td.y = y_;
        td.width = 0;
        td.height = 0;
        td.ascent = -textPaint.getFontMetrics().ascent;

        for(int i = 0; i < lines.length; i++) {

            Rect bounds = new Rect();
            textPaint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            float baseline = y_ + -textPaint.ascent();

            // Keep the first line from reaching above the current cursor
            if (i == 0 && bounds.top + baseline < y) {
                // With y = 2, an ascent of -20 and bounds.top = -25, the baseline is 22 and the
                // ink top is -3, so dy = 5 shifts the baseline to 27.
                float dy = y - (bounds.top + baseline);
                baseline += dy;
                td.ascent += dy;
                td.height += dy;
            }
            if(draw) canvas.drawText(lines[i], x_, baseline, textPaint);
            // Top of the next line.
            y_ = baseline + textPaint.descent();
            // Width is the rightmost ink pixel + 1 across all lines.
            if(bounds.right + 1 > td.width) {
                td.width = bounds.right + 1;
            }

            td.height += -textPaint.ascent();
            if(i < lines.length - 1) {
                td.height += textPaint.descent();
            }
            else {
                td.height += bounds.bottom + 1;
            }
        }

        // Leaves a 4-pixel gap plus the font descent below the block before the next drawn one.
        if(draw) y = y_ + 4 + textPaint.getFontMetrics().descent;

        return td;
    }




}
