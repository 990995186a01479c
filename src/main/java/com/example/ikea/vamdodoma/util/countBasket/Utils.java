package com.example.ikea.vamdodoma.util.countBasket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.example.ikea.vamdodoma.R;

/**
 * The count badge on the basket icon of the toolbar. MainActivity hands over the icon (a layer-list
 * with a layer R.id.ic_badge) each time the menu is built; the last count is kept, so a count that
 * arrives before the menu exists, or before a rebuilt one, is shown as soon as init runs.
 */
public class Utils {

    private static LayerDrawable icon;
    private static Context context;
    private static int count = 0;

    public static void init(Context ctx, LayerDrawable layerDrawable) {
        context = ctx.getApplicationContext();
        icon = layerDrawable;
        if (icon != null) icon.mutate();
        setBadgeCount(count);
    }

    public static void setBadgeCount(int newCount) {
        count = newCount;
        if (icon == null) return;

        BadgeDrawable badge;
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }
        badge.setCount(count);
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
        icon.invalidateSelf();
    }

    /**
     * A filled circle in the top right corner of its bounds with the count in it. Draws nothing for
     * a count of 0 or less.
     */
    static class BadgeDrawable extends Drawable {

        private final Paint circlePaint;
        private final Paint textPaint;
        private final Rect textBounds = new Rect();
        private String text = "";
        private boolean draw = false;

        BadgeDrawable(Context context) {
            float density = context.getResources().getDisplayMetrics().density;

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(ContextCompat.getColor(context, R.color.badge));
            circlePaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(9 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setCount(int count) {
            text = Integer.toString(count);
            draw = count > 0;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (!draw) return;

            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            float radius = Math.max(width, height) / 4;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;

            // a wider badge for two or more digits, so the text stays inside
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            float halfText = textBounds.width() / 2f + radius / 3;
            if (halfText > radius) {
                RectF rect = new RectF(centerX + radius - 2 * halfText, centerY - radius,
                        centerX + radius, centerY + radius);
                canvas.drawRoundRect(rect, radius, radius, circlePaint);
                centerX = centerX + radius - halfText;
            } else {
                canvas.drawCircle(centerX, centerY, radius, circlePaint);
            }

            // the text bounds are relative to the baseline, so this centres the digits vertically
            float textY = centerY - (textBounds.top + textBounds.bottom) / 2f;
            canvas.drawText(text, centerX, textY, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
}
