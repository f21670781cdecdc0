/*
 * Image file helpers: reading a picked image's bytes, rotating, the shared dark-pixel test,
 * writing a bitmap as a 1-bit TIFF, reading uncompressed TIFFs back into bitmaps and saving Base64
 * data to a file. The TIFF writer and reader both use ByteBuffer with an explicit byte order. The
 * writer sets a bit for each isDark pixel, and the reader maps WhiteIsZero bits back to black, so
 * a page written and then read keeps black as black. readAll and write are the shared stream
 * helpers, and readAll closes the stream it is given.
 */
package me.pqpo.i_scan.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageFormatUtil {
    /** TIFF 檔頭 8 + IFD(12 項) 150 + 解析度 16 之後放影像 */
    private static final int DATA_OFFSET = 174;

    /** 讀出相簿選的照片 */
    public static byte[] Uri2ByteArray(Uri uri, Context context) throws IOException {
        // readAll closes the resolver's stream once it has copied every byte.
        return readAll(context.getContentResolver().openInputStream(uri));
    }

    public static Bitmap RotateBmp(Bitmap bmp, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The last argument turns on filtering; for 90 or 270 degrees the result's width and
        // height swap.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * 存成 1-bit 黑白 TIFF(little-endian, 不壓縮, WhiteIsZero: 1 為黑)
     */
    public static boolean saveBitmap2Tiff(Bitmap bmp, String path) {
        // rowBytes rounds up to whole bytes: w 96 gives 12, and w 100 gives 13 with the last 4
        // bits as padding.
        int w = bmp.getWidth(), h = bmp.getHeight(), rowBytes = (w + 7) / 8;
        // allocate fills the buffer with zeros, so every pixel starts white (bit 0) and only dark
        // pixels need a bit set.
        ByteBuffer buf = ByteBuffer.allocate(DATA_OFFSET + rowBytes * h).order(ByteOrder.LITTLE_ENDIAN);
        // Header: II marks little-endian, then 42, the first IFD at offset 8, and that IFD's entry
        // count of 12.
        buf.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 12);
        // {tag, type(3 SHORT, 4 LONG, 5 RATIONAL), value}
        int[][] entries = {{256, 4, w}, {257, 4, h}, {258, 3, 1}, {259, 3, 1}, {262, 3, 0}, {273, 4, DATA_OFFSET},
                {277, 3, 1}, {278, 4, h}, {279, 4, rowBytes * h}, {282, 5, 158}, {283, 5, 166}, {296, 3, 2}};
        for (int[] e : entries) {
            // Each entry is 12 bytes: tag, type, count 1 and value. A SHORT value written as a
            // little-endian int lands in the field's first two bytes, where the reader looks. The
            // two RATIONAL entries hold the offsets 158 and 166 instead of values.
            buf.putShort((short) e[0]).putShort((short) e[1]).putInt(1).putInt(e[2]);
        }
        // A next-IFD offset of 0 ends the chain. Then XResolution and YResolution follow as 200/1
        // each, with tag 296 giving unit 2 (inch).
        buf.putInt(0).putInt(200).putInt(1).putInt(200).putInt(1);
        byte[] data = buf.array();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (isDark(row[x])) {
                    // The most significant bit is the leftmost pixel: x 10 sets byte 1 with mask
                    // 0x80 >> 2 = 0x20.
                    data[DATA_OFFSET + y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        // Any write failure prints the trace and returns false instead of throwing.
        try {
            write(path, data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 讀不壓縮的 TIFF(II/MM, 1-bit 或 8-bit 灰階, 8-bit RGB), 失敗回傳 null
     */
    public static Bitmap openTiffFileAsBitmap(File file) {
        try {
            byte[] b = readAll(new FileInputStream(file));
            // The first header byte picks the byte order: M means big-endian, and anything else is
            // read as little-endian.
            ByteBuffer buf = ByteBuffer.wrap(b).order(b[0] == 'M' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int ifd = buf.getInt(4);
            // These defaults apply when a tag is absent: 1 bit, 1 sample, WhiteIsZero, and one
            // strip holding every row.
            int w = 0, h = 0, bits = 1, spp = 1, photometric = 0, rowsPerStrip = Integer.MAX_VALUE;
            int[] strips = null;
            // The entry count is an unsigned 16-bit value, hence the & 0xffff.
            for (int i = 0, n = buf.getShort(ifd) & 0xffff; i < n; i++) {
                int e = ifd + 2 + i * 12;
                int v = value(buf, e, 0);
                switch (buf.getShort(e) & 0xffff) {
                    case 256: w = v; break;
                    case 257: h = v; break;
                    case 258: bits = v; break;
                    // Any compression other than 1 (none) ends the read with null.
                    case 259: if (v != 1) return null; break;
                    case 262: photometric = v; break;
                    case 273:
                        // The entry's count gives the number of strips; value() fetches each
                        // offset either from the entry itself or through its pointer.
                        strips = new int[buf.getInt(e + 4)];
                        for (int k = 0; k < strips.length; k++) strips[k] = value(buf, e, k);
                        break;
                    case 277: spp = v; break;
                    case 278: rowsPerStrip = v; break;
                }
            }
            // Bytes per row, rounded up: w 100 at 1 bit gives 13, and 8-bit RGB at w 100 gives
            // 300.
            int rowBytes = (w * bits * spp + 7) / 8;
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Row start is the strip holding row y plus the row's place inside it: with
                // rowsPerStrip 16, y 35 is row 3 of strip 2.
                int r = strips[y / rowsPerStrip] + y % rowsPerStrip * rowBytes;
                for (int x = 0; x < w; x++) {
                    // Three or more samples per pixel are read as 8-bit RGB from the first three
                    // bytes of each pixel.
                    if (spp >= 3) {
                        int p = r + x * spp;
                        px[y * w + x] = Color.rgb(b[p] & 0xff, b[p + 1] & 0xff, b[p + 2] & 0xff);
                    } else {
                        // A 1-bit pixel is taken from the high bit down (bit 7 - x % 8) and scaled
                        // to 0 or 255; an 8-bit pixel uses its byte as the level.
                        int g = bits == 1 ? (b[r + x / 8] >> (7 - x % 8) & 1) * 255 : b[r + x] & 0xff;
                        // WhiteIsZero flips the level, so a set bit from saveBitmap2Tiff comes
                        // back black.
                        if (photometric == 0) g = 255 - g;
                        px[y * w + x] = Color.rgb(g, g, g);
                    }
                }
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 亮度低於一半算黑 */
    public static boolean isDark(int color) {
        // Integer luma with weights 299/587/114: white gives 255, pure red gives 76 and counts as
        // dark, gray 128 is light and gray 127 is dark.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 128;
    }

    /** Base64 解碼後存檔 */
    public static void decoderBase64SaveFile(String base64, String path) throws Exception {
        // Base64.DEFAULT tolerates line breaks in the input; malformed input makes decode throw
        // IllegalArgumentException.
        write(path, Base64.decode(base64, Base64.DEFAULT));
    }

    /** IFD 項目的第 k 個值(SHORT 或 LONG, 放不下 4 bytes 時在 offset 處) */
    private static int value(ByteBuffer buf, int e, int k) {
        // Type 3 is SHORT and takes 2 bytes; every other type is read as 4-byte values.
        int size = buf.getShort(e + 2) == 3 ? 2 : 4;
        // Values sit inside the entry's 4-byte field when count times size is at most 4, such as
        // two SHORTs; otherwise that field holds an offset to them.
        int p = buf.getInt(e + 4) * size > 4 ? buf.getInt(e + 8) : e + 8;
        return size == 2 ? buf.getShort(p + k * 2) & 0xffff : buf.getInt(p + k * 4);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = is.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
