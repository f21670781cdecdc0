/*
 * Hosts the upload tab's bottom navigation, whose camera and album items both open
 * ImageHandleActivity with request code 200. The two launches differ only in the intent action.
 * onCreate captures the activity and the CommonData singleton, and runs before onCreateView uses
 * that context to inflate the layout.
 */
package me.pqpo.i_scan.FileManageer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import me.pqpo.i_scan.Base.BaseFragment;
import me.pqpo.i_scan.ImageHandleActivity;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;

public class UploadFileFragment extends BaseFragment {


    private String TAG = "UploadFileFragment";
    private Context context;
    private CommonData commonData;
    private BottomNavigationView mUploadPageNavigation;


    /**
     * Returning true for the two handled items lets the navigation view show them as selected; any
     * other item returns false and stays unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_camera: {
                    Intent intent = new Intent(getActivity(), ImageHandleActivity.class);
                    // The action string is the only thing that sets this launch apart from the
                    // album branch below; both use request code 200.
                    intent.setAction("action_camera");
                    startActivityForResult(intent, 200);
                    return true;
                }
                case R.id.navigation_album: {
                    Intent intent = new Intent(getActivity(), ImageHandleActivity.class);
                    intent.setAction("action_album");
                    startActivityForResult(intent, 200);

                    return true;

                }

            }
            return false;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is captured once here, and onCreateView inflates with it rather than with
        // the inflater it is passed.
        context = getActivity();
        commonData = CommonData.getInstance();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume: ");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = LayoutInflater.from(context).inflate(R.layout.file_upload_fragment, container, false);
        mUploadPageNavigation = view.findViewById(R.id.mUploadPageNavigation);
        mUploadPageNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        return view;
    }

}
