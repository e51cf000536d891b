package com.alderel.toodeloosium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LetterRendererTest {
    private static final int HEIGHT = 5;
    private final float[] matrix = new float[16];

    /**
     * A light bitmap with dark shapes 2, 3 and 4 columns wide, one blank column apart: the glyphs
     * for A, B and C.
     */
    private static LetterRenderer threeGlyphs() {
        Bitmap bitmap = Bitmap.createBitmap(13, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        int[][] shapes = {{1, 2}, {4, 3}, {8, 4}};
        for (int[] shape : shapes) {
            for (int x = shape[0]; x < shape[0] + shape[1]; x++) {
                for (int y = 1; y < HEIGHT - 1; y++) {
                    bitmap.setPixel(x, y, Color.DKGRAY);
                }
            }
        }
        return new LetterRenderer(bitmap);
    }

    @Test
    public void glyphWidthsInAlphabetOrderSetWhenDrawLinesMovesOn() {
        LetterRenderer letters = threeGlyphs();
        // A, B and C take their widths plus one; D has no glyph and takes spaceWidth 6
        letters.setTexts(new String[]{"ABCD", "CAB"});
        int width = 3 + 4 + 5 + 6;
        long due = (width * HEIGHT + width) * 4;
        letters.setStartTime(0);
        assertFalse(letters.drawLines(matrix, due, -1, null, 0));
        assertEquals(0, letters.getLoopCount());
        assertTrue(letters.drawLines(matrix, due + 1, -1, null, 0));
        assertEquals(1, letters.getLoopCount());
        // the next text starts its time from here
        assertFalse(letters.drawLines(matrix, due + 2, -1, null, 0));
    }

    @Test
    public void drawTypingFinishesAfterEveryCellAndTwoRowsMore() {
        LetterRenderer letters = threeGlyphs();
        letters.setText("ABC");
        int width = 10;
        // one cell each 4 time units: HEIGHT rows of width cells, then two more rows
        long due = (HEIGHT * width + 2 * width) * 4 + 4;
        letters.setStartTime(0);
        letters.drawTyping(matrix, due - 1, width, null);
        assertFalse(letters.isFinished());
        letters.drawTyping(matrix, due, width, null);
        assertTrue(letters.isFinished());
        letters.setStartTime(due);
        assertFalse(letters.isFinished());
    }
}
