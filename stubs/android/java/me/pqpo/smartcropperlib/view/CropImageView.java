// Stand-in for the smartcropperlib CropImageView, written for this project: shows a bitmap with a
// four-point crop frame and crops it with a perspective transform.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap src;
    private Point[] pts;

    public CropImageView(Context c) { this(c, null); }

    public CropImageView(Context c, AttributeSet a) { this(c, a, 0); }

    public CropImageView(Context c, AttributeSet a, int style) {
        super(c, a, style);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(0xFF00BFFF);
        line.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows the bitmap and keeps it as the crop source; the frame starts at the whole image. */
    public void setImageToCrop(Bitmap b) {
        src = b;
        pts = b == null ? null : new Point[] {new Point(0, 0), new Point(b.getWidth(), 0),
                new Point(b.getWidth(), b.getHeight()), new Point(0, b.getHeight())};
        setImageBitmap(b);
    }

    /** Four points in source-bitmap pixels: top-left, top-right, bottom-right, bottom-left. */
    public void setCropPoints(Point[] points) { pts = points; invalidate(); }

    /** True when there is a source and the points form a convex quadrilateral. */
    public boolean canRightCrop() {
        if (src == null || pts == null || pts.length != 4) return false;
        for (Point p : pts) if (p == null) return false;
        long sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = pts[i], b = pts[(i + 1) % 4], c = pts[(i + 2) % 4];
            long cr = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            if (cr == 0 || (sign != 0 && (cr > 0) != (sign > 0))) return false;
            sign = cr;
        }
        return true;
    }

    /** The quadrilateral's content straightened to a rectangle, or null when it cannot be cropped. */
    public Bitmap crop() {
        if (!canRightCrop()) return null;
        Point tl = pts[0], tr = pts[1], br = pts[2], bl = pts[3];
        int w = (int) Math.round(Math.max(Math.hypot(tr.x - tl.x, tr.y - tl.y), Math.hypot(br.x - bl.x, br.y - bl.y)));
        int h = (int) Math.round(Math.max(Math.hypot(bl.x - tl.x, bl.y - tl.y), Math.hypot(br.x - tr.x, br.y - tr.y)));
        Matrix m = new Matrix();
        if (!m.setPolyToPoly(new float[] {tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0,
                new float[] {0, 0, w, 0, w, h, 0, h}, 0, 4)) return null;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (src == null || d == null || pts == null || pts.length != 4) return;
        Path p = new Path();
        for (int i = 0; i < 4; i++) {
            if (pts[i] == null) return;
            if (i == 0) p.moveTo(pts[i].x, pts[i].y); else p.lineTo(pts[i].x, pts[i].y);
        }
        p.close();
        Matrix m = new Matrix(); // bitmap pixels -> drawable units -> view
        m.setScale(d.getIntrinsicWidth() / (float) src.getWidth(), d.getIntrinsicHeight() / (float) src.getHeight());
        m.postConcat(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        p.transform(m);
        canvas.drawPath(p, line);
    }
}
