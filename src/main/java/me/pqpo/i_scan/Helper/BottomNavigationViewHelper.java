/*
 * Static helper that makes a bottom navigation bar show every item's label and stops items sliding
 * sideways when one is chosen.
 */
package me.pqpo.i_scan.Helper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

public class BottomNavigationViewHelper {

    /** 每個項目都顯示文字, 不位移 */
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
