/*
 * Turns an eight-digit string into a barcode bitmap with the digits printed beneath it, all inside
 * the constructor. encode builds a list of one-module Bar objects: 7 white quiet modules, a
 * 3-module start guard, four 7-module left digits, a 5-module middle guard, four right digits, a
 * 3-module end guard and 7 more white modules, 81 modules in all. The constructor paints those
 * bars row by row into a pixel array, copies the array into an ARGB bitmap, then draws each
 * character centred under its digit symbol. getBarcode returns that finished bitmap.
 */
package lv.calbedex.CalbeDex.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class EAN8Helper {
    /**
     * Each entry of these patterns is one module, 1 black and 0 white.
     */
    private static final int[] START_PATTERN = {1, 0, 1};
    /**
     * Row n is the seven-module pattern for digit n in the left half; encode indexes it directly
     * with the parsed digit, so row order must follow the digits 0 to 9.
     */
    private static final int[][] L_PATTERN = {
            {0, 0, 0, 1, 1, 0, 1},
            {0, 0, 1, 1, 0, 0, 1},
            {0, 0, 1, 0, 0, 1, 1},
            {0, 1, 1, 1, 1, 0, 1},
            {0, 1, 0, 0, 0, 1, 1},
            {0, 1, 1, 0, 0, 0, 1},
            {0, 1, 0, 1, 1, 1, 1},
            {0, 1, 1, 1, 0, 1, 1},
            {0, 1, 1, 0, 1, 1, 1},
            {0, 0, 0, 1, 0, 1, 1},
    };
    private static final int[] MIDDLE_PATTERN = {0, 1, 0, 1, 0};
    /**
     * Indexed the same way as L_PATTERN, for the four digits of the right half.
     */
    private static final int[][] R_PATTERN = {
            {1, 1, 1, 0, 0, 1, 0},
            {1, 1, 0, 0, 1, 1, 0},
            {1, 1, 0, 1, 1, 0, 0},
            {1, 0, 0, 0, 0, 1, 0},
            {1, 0, 1, 1, 1, 0, 0},
            {1, 0, 0, 1, 1, 1, 0},
            {1, 0, 1, 0, 0, 0, 0},
            {1, 0, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 0},
            {1, 1, 1, 0, 1, 0, 0},
    };
    private static final int[] END_PATTERN = {1, 0, 1};

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Assigned only by the constructor, so getBarcode always returns the same bitmap.
     */
    private Bitmap mBitmap;

    public EAN8Helper(Context context, String displayEan8, float barWidthDip) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        // All sizes scale from one bar width: with barWidthDip 1 at density 2, barWidth is 2 px,
        // barHeight 60 px, fontDip 10 and fontSizePx 20.
        int barWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidthDip, metrics));
        int barHeight = barWidth * 30;
        float fontDip = barWidthDip * 10;
        int fontSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontDip, metrics));

        // The font size goes to encode so the guard bars can reach halfway into the text band.
        List<Bar> ean8Code = encode(displayEan8, barWidth, barHeight, fontSizePx);

        // Every Bar is barWidth wide, so the total is 81 × barWidth, 162 px in the example above.
        int ean8CodeWidth = 0;
        for (Bar bar : ean8Code) {
            ean8CodeWidth += bar.mWidth;
        }
        // Rows below the bars are kept for the digits: 60 + 20 = 80 px in the example.
        int ean8CodeHeight = barHeight + fontSizePx;
        int[] pixels = new int[ean8CodeWidth * ean8CodeHeight];

        for (int y = 0; y < ean8CodeHeight; y++) {
            int x = 0;
            int pixelsOffset = y * ean8CodeWidth;

            for (Bar bar : ean8Code) {
                int barColor = bar.mVisible;
                // A bar colours rows 0 through mHeight inclusive and is white beneath; digit bars
                // stop at barHeight, while guard bars, taller by half the font size, run on into
                // the text band.
                if (y > bar.mHeight) {
                    barColor = 0;
                }
                for (int i = 0; i < bar.mWidth; i++) {
                    // Any mVisible other than 1 paints white, which also covers the blanked rows.
                    pixels[pixelsOffset + x] = barColor == 1 ? BLACK : WHITE;
                    x++;
                }
            }
        }
        mBitmap = Bitmap.createBitmap(ean8CodeWidth, ean8CodeHeight, Bitmap.Config.ARGB_8888);
        mBitmap.setPixels(pixels, 0, ean8CodeWidth, 0, 0, ean8CodeWidth, ean8CodeHeight);
        Canvas canvas = new Canvas(mBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textSize = fontSizePx;
        // Digits are drawn 2 dip smaller than their band, 8 dip or 16 px in the example, while
        // textSize keeps the full band height for vertical centring.
        fontDip = fontDip - 2;
        fontSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontDip, metrics));

        paint.setColor(BLACK);
        paint.setTextSize(fontSizePx);

        int symbolWidth = barWidth * 7;
        // Text starts after the 7 quiet and 3 start-guard modules, 10 modules or 20 px in the
        // example, and each character is centred within its 7-module width.
        int barX = barWidth * 7+ barWidth * 3;
        for (int i = 0; i < displayEan8.length(); i++) {
            String s = displayEan8.substring(i, i + 1);

            Rect bounds = new Rect();
            paint.getTextBounds(s, 0, s.length(), bounds);
            int x = barX + ((symbolWidth - bounds.width()) / 2);
            // The baseline sits above the bottom edge by half the difference between the band
            // height and the glyph's bounds height.
            int y = ean8CodeHeight - ((textSize - bounds.height()) / 2);

            canvas.drawText(s, x, y, paint);
            if (i == 3) {
                // The five-module middle guard lies between the two halves.
                barX += (barWidth * 5) + symbolWidth;
            } else {
                barX += symbolWidth;
            }
        }
    }

    /**
     * Reads only the first eight characters, which must be digits; a shorter string makes
     * substring throw and a non-digit makes Integer.parseInt throw NumberFormatException.
     */
    private List<Bar> encode(String barcodeData, int barWidth, int barHeight, int textHeight) {
        List<Bar> ean8Code = new ArrayList<>();
        // Half the text height in whole pixels, since the int division runs before Math.round;
        // with textHeight 20 this is 10, giving guard bars height 70 against 60 for digit bars.
        int startBreak = Math.round(textHeight / 2);
        int barHeightShort = barHeight + startBreak;

        // Quiet-zone modules are white, so their height changes nothing visible.
        for (int i = 0; i < 7; i++) {
            ean8Code.add(new Bar(0, barWidth, barHeightShort));
        }
        for (int i : START_PATTERN) {
            ean8Code.add(new Bar(i, barWidth, barHeightShort));
        }
        for (int i = 0; i < 4; i++) {
            int digit = Integer.parseInt(barcodeData.substring(i, i + 1));
            for (int bit : L_PATTERN[digit]) {
                ean8Code.add(new Bar(bit, barWidth, barHeight));
            }
        }
        for (int i : MIDDLE_PATTERN) {
            ean8Code.add(new Bar(i, barWidth, barHeightShort));
        }
        for (int i = 4; i < 8; i++) {
            int digit = Integer.parseInt(barcodeData.substring(i, i + 1));
            for (int bit : R_PATTERN[digit]) {
                ean8Code.add(new Bar(bit, barWidth, barHeight));
            }
        }
        for (int i : END_PATTERN) {
            ean8Code.add(new Bar(i, barWidth, barHeightShort));
        }
        for (int i = 0; i < 7; i++) {
            ean8Code.add(new Bar(0, barWidth, barHeightShort));
        }
        return ean8Code;
    }

    public Bitmap getBarcode() {
        return mBitmap;
    }

    /**
     * One module column: mVisible 1 means black, mWidth is its pixel width and mHeight the last
     * pixel row it colours.
     */
    private class Bar {
        int mVisible;
        int mWidth;
        int mHeight;

        Bar(int visible, int width, int height) {
            mVisible = visible;
            mWidth = width;
            mHeight = height;
        }
    }
}
