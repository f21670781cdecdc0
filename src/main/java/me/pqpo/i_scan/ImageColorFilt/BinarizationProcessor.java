/*
 * Turns a bitmap into a new pure black-and-white copy, one row of pixels at a time, and stamps the
 * shared watermark text along its bottom-left edge.
 */
package me.pqpo.i_scan.ImageColorFilt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import me.pqpo.i_scan.Util.CommonData;
import me.pqpo.i_scan.Util.ImageFormatUtil;

/**
 * 依亮度轉黑白, 再蓋上水印
 */
public class BinarizationProcessor implements ImageProcessor {

    @Override
    public Bitmap doProcess(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            src.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Each pixel goes through ImageFormatUtil.isDark, the same test the TIFF writer
                // uses.
                row[x] = ImageFormatUtil.isDark(row[x]) ? Color.BLACK : Color.WHITE;
            }
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
        // 水印: 不開反鋸齒, 保持黑白
        String text = CommonData.getInstance().getmWaterMarkerContent();
        Paint paint = new Paint(0);
        paint.setColor(Color.BLACK);
        // The division is integer division: w 1000 gives 25, and w 400 gives 10, which is raised
        // to the floor of 12.
        float size = Math.max(w / 40, 12);
        float margin = size / 2;
        paint.setTextSize(size);
        // 太寬時縮小到頁寬
        paint.setTextSize(Math.min(size, size * (w - 2 * margin) / paint.measureText(text)));
        new Canvas(bmp).drawText(text, margin, h - margin, paint);
        return bmp;
    }
}
