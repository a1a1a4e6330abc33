/*
 * Draws one of several stroked outline icons, chosen by a name string, on a 24-unit grid that is
 * stretched to the drawable's bounds. The constructor fixes the paint's colour and round-ended
 * stroke. Alpha and colour-filter changes go straight to that same paint.
 */
package co.quarozo.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class StoreIcon extends Drawable {
    /**
     * Must not be null, because a switch on a null String throws NullPointerException inside draw.
     */
    private final String icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    StoreIcon(String icon, int color) {
        this.icon = icon;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // This width is in grid units and is scaled with the canvas, so 48x48 bounds give a factor
        // of 2 and a 3.4-pixel line.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        // The save here and the restore at the end undo the translate and scale, so the caller's
        // canvas comes back unchanged.
        canvas.save();
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        canvas.translate(getBounds().left, getBounds().top);
        // Width and height scale separately, so bounds that are not square stretch the icon
        // instead of letterboxing it.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        Path p = new Path();
        switch (icon) {
            case "bag":
                canvas.drawRoundRect(5, 7, 19, 21, 2, 2, paint);
                // The top half of an oval spanning y 2 to 12 rises from y 7, where the bag body
                // starts, so the handle meets the body.
                canvas.drawArc(9, 2, 15, 12, 180, 180, false, paint);
                break;
            case "home":
                p.moveTo(3, 10); p.lineTo(12, 3); p.lineTo(21, 10); p.moveTo(5, 9); p.lineTo(5, 21); p.lineTo(10, 21); p.lineTo(10, 15); p.lineTo(14, 15); p.lineTo(14, 21); p.lineTo(19, 21); p.lineTo(19, 9);
                canvas.drawPath(p, paint);
                break;
            case "shield":
                p.moveTo(12, 2); p.lineTo(21, 6); p.lineTo(19, 16); p.lineTo(12, 22); p.lineTo(5, 16); p.lineTo(3, 6); p.close();
                canvas.drawPath(p, paint); p.reset(); p.moveTo(8, 12); p.lineTo(11, 15); p.lineTo(16, 9); canvas.drawPath(p, paint);
                break;
            case "lock":
                canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                canvas.drawArc(8, 2, 16, 16, 180, 180, false, paint);
                canvas.drawCircle(12, 15, 1, paint);
                break;
            case "explore":
                // This draws four 6x6 tiles at (4,4), (4,14), (14,4) and (14,14), leaving a 4-unit
                // gap between them.
                for (int x : new int[]{4, 14}) for (int y : new int[]{4, 14}) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
                break;
            // The position of default does not matter, because Java tries every case label first.
            // Only names not listed here fall through to this body-and-two-wheels outline.
            default:
                canvas.drawRect(3, 5, 15, 18, paint); canvas.drawRect(15, 10, 21, 18, paint); canvas.drawCircle(7, 19, 2, paint); canvas.drawCircle(18, 19, 2, paint);
                break;
            case "wishlist":
                // The control points go outside the grid (x -3 and 27, y -1) to give the lobes
                // their rounding, while the curve itself stays in bounds.
                p.moveTo(12, 21); p.cubicTo(-3, 11, 3, -1, 12, 7); p.cubicTo(21, -1, 27, 11, 12, 21); canvas.drawPath(p, paint);
                break;
            case "account":
                // Only the upper half of the oval spanning y 13 to 27 is drawn, from y 13 down to
                // 20, so the shoulders stay inside the 24-unit grid.
                canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint);
                break;
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * TRANSLUCENT is reported because only the strokes are painted and the rest of the bounds
     * stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
