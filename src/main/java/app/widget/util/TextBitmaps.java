/*
 * Loads asset fonts through a process-wide cache and rasterises one line of text into a bitmap
 * sized to fit it. loadTypeface supplies the Typeface that renderText draws with.
 */
package app.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

public class TextBitmaps {
    private static final String TAG = TextBitmaps.class.getSimpleName();

    /**
     * Keyed by asset path and shared by all callers. A failed load is not cached, so it is
     * attempted again on the next call.
     */
    public static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface loadTypeface(Context context, String assetPath) {
        Typeface result = typefaceCache.get(assetPath);

        if (result != null)
            return result;

        try {
            result = Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (Exception e) {
            // A failure returns null and leaves the cache untouched, so callers must handle a null
            // typeface.
            return null;
        }

        typefaceCache.put(assetPath, result);

        return result;
    }

    public static Bitmap renderText(CharSequence text,
                                    Typeface typeface,
                                    int fontSize,
                                    int color,
                                    boolean isBold,
                                    boolean isRightAligned) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(color);
        textPaint.setFakeBoldText(isBold);
        textPaint.setTextAlign(isRightAligned ? Paint.Align.RIGHT : Paint.Align.LEFT);

        // Padding is a tenth of the font size on every side. For example, fontSize 40 gives
        // padding 4, a bitmap 48 pixels high and the measured width plus 8 wide; any fontSize
        // below 10 gives padding 0.
        final int padding = fontSize / 10;
        int width = (int) textPaint.measureText(text, 0, text.length()) + 2 * padding;

        Bitmap bitmap = Bitmap.createBitmap(width,
                fontSize + 2 * padding,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        // With RIGHT alignment x marks where the text ends, so it is set one padding in from the
        // right edge.
        int x = isRightAligned ? width - padding : padding;

        // The baseline sits at y = fontSize, so the 2 * padding rows below it hold descenders.
        canvas.drawText(text, 0, text.length(), x, fontSize, textPaint);

        return bitmap;
    }
}
