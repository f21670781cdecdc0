/*
 * Decodes image bytes passed in through newInstance into a bitmap no larger than about 2000 pixels
 * on its longer side, turns it upright, and loads it into a CropImageView with four default corner
 * points. Arguments are read in onCreate, views are bound and the bitmap decoded in
 * onActivityCreated, and the rotate button is wired in onResume, so findView has always run before
 * the listener can fire. The host activity calls cropImg to get the region the user selected.
 */
package me.pqpo.i_scan.ImageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;

import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.ImageFormatUtil;
import me.pqpo.smartcropperlib.view.CropImageView;

public class CropFragment extends Fragment {
    private String TAG = "CropFragment";

    private Context context;
    private boolean mFromAlbum;
    private RelativeLayout imgLayout;
    private ImageView imgCroped;
    private Bitmap mBitamp;
    private boolean isFromCamera;

    private Button btnRotate;
    CropImageView ivCrop;

    File mCroppedFile;    //存储裁剪后的图片

    private static final String EXTRA_CROPPED_FILE = "extra_cropped_file";
    private static final int REQUEST_CODE_TAKE_PHOTO = 100;

    private byte[] imgByte;

    /**
     * Bytes and the camera flag go into the arguments Bundle so they survive fragment re-creation;
     * onCreate reads them back under the same two keys.
     */
    public static CropFragment newInstance(byte[] imageData, boolean isFromCamera){
        CropFragment fragment = new CropFragment();
        Bundle bundle = new Bundle();
        bundle.putByteArray("imageTaken", imageData);
        bundle.putBoolean("isFromCamera", isFromCamera);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "==== onCreate ====");

        context = getActivity();

        // Requires the fragment to be built through newInstance; without these arguments the reads
        // and the length log below fail.
        imgByte = getArguments().getByteArray("imageTaken");

        isFromCamera = getArguments().getBoolean("isFromCamera");

        Log.i(TAG, imgByte.length+"");


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(context).inflate(R.layout.crop_fragment,container,false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "==== onResume ====");

        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotating swaps width and height, so the corner points are recomputed from the
                // new bitmap instead of being kept.
                mBitamp = ImageFormatUtil.RotateBmp(mBitamp, 90);

                setImageViewParam(mBitamp);
            }
        });

    }

    private void findView(){
        Log.i(TAG, "==== findView ====");

        imgLayout = getView().findViewById(R.id.imgLayout);

        ivCrop = getView().findViewById(R.id.iv_crop);
        ivCrop.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        btnRotate = getView().findViewById(R.id.btnRotate);


        Bitmap bmp = decodeByteArrayToBitmap();

        mBitamp = bmp;

        // A null bitmap means decoding failed, and the crop view is then left without an image.
        if(bmp != null){
            //设定传入 cropImageView 的图片及裁剪点
            setImageViewParam(mBitamp);
        }
    }

    private void setImageViewParam(Bitmap bmp){

        ivCrop.setImageToCrop(bmp);

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The inset is one fifteenth of the height on every side; a 1500x2000 bitmap gets padding
        // 133 and points (133,133), (1367,133), (1367,1867), (133,1867), clockwise from the top
        // left.
        int padding = h / 15;
        Point point1 = new Point(padding, padding);
        Point point2 = new Point(w - padding, padding);
        Point point3 = new Point(w - padding, h - padding);
        Point point4 = new Point(padding, h - padding);
        Point[] pointArr = {point1, point2, point3, point4};

        ivCrop.setCropPoints(pointArr);

    }

    /**
     * Returns null when the view reports that the points cannot form a valid crop, or when crop
     * itself yields null, so callers must check.
     */
    public Bitmap cropImg(){

        Bitmap croppedBitmap = null;

        if(ivCrop.canRightCrop()) {

            croppedBitmap = ivCrop.crop();

            if (croppedBitmap != null) {
                return croppedBitmap;
            }
        }

        return croppedBitmap;
    }

    private Bitmap decodeByteArrayToBitmap(){

        Bitmap updatedBmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // This first pass only fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, options);

            // Set ARGB_8888 as the default decoding mode.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            int inSampleSize = calculateSampleSize(options);

            options.inSampleSize = inSampleSize;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[1024 * 50];    // 50KB

            updatedBmp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, options);

            Log.d(TAG, "==== getWidth ====: " + updatedBmp.getWidth());
            Log.d(TAG, "==== getHeight ====: " + updatedBmp.getHeight());

            // Camera images are always turned 90 degrees, other images only when landscape, so a
            // 3000x2000 gallery image becomes 2000x3000.
            if (isFromCamera || (updatedBmp.getWidth() > updatedBmp.getHeight())) {

                Log.d(TAG, "==== 轉90度 ====");

                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                updatedBmp = Bitmap.createBitmap(updatedBmp, 0, 0, updatedBmp.getWidth(), updatedBmp.getHeight(), matrix, true);
            }

        } catch (Exception e) {
            // Any failure, including a null decode result reaching getWidth, ends here and the
            // method returns null, which findView checks.
            e.printStackTrace();
        }

        return updatedBmp;
    }

    /**
     * Derives a downscale factor from the longer side: 4000x3000 gives round(4000/2000) = 2, and
     * 2500x1000 gives round(1.25) = 1, which keeps full size. BitmapFactory rounds values that are
     * not powers of two down to one.
     */
    private int calculateSampleSize(BitmapFactory.Options options) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int maxWidth = 2000;
        int maxHeight = 2000;

        if (height > maxHeight || width > maxWidth) {

            if (height > width) {
                inSampleSize = Math.round((float) height / maxHeight);
            } else {
                inSampleSize = Math.round((float) width / maxWidth);
            }
        }
        if (inSampleSize < 1) {
            inSampleSize = 1;
        }

        return inSampleSize;
    }
}
