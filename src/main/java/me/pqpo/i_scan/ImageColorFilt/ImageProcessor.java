/*
 * One image step: it takes a bitmap and returns the processed result.
 */
package me.pqpo.i_scan.ImageColorFilt;

import android.graphics.Bitmap;

public interface ImageProcessor {
    Bitmap doProcess(Bitmap bitmap);
}
