/*
 * Replaces fragments for any FragmentActivity in one static call.
 */
package me.pqpo.i_scan.Util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class FragmentController {

    /** 換掉 containerId 裡顯示的 fragment */
    public static void replaceFragment(FragmentActivity activity, int containerId, Fragment fragment) {
        // The commit is asynchronous: the swap runs later on the main thread, and committing after
        // the activity has saved its state throws.
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }
}
