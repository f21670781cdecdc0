/*
 * Finds the launcher activity the way the system does, by resolving a MAIN/LAUNCHER intent within
 * the app's package, and brings it up through Robolectric's full setup. It then prints which
 * activity came up, any dialog over it, and an indented tree of its views.
 */
package me.pqpo.i_scan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here: SCApplication comes from the manifest, then the
 * manifest's launcher activity is started as Android starts it, and the screen it shows is printed.
 * Run it with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // setup drives create, start and resume and makes the activity visible; passing the same
        // intent lets the activity see a launcher start.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        System.out.println(app.getClass().getName() + " started " + activity.getClass().getName()
                + (ShadowDialog.getLatestDialog() != null ? " over " + ShadowDialog.getLatestDialog().getClass().getSimpleName() : ""));
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only ids in the app's own package get a resource name, meaning a top byte of 0x7f, as in
        // 0x7f0a0012. Framework ids and NO_ID (-1) are skipped.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            // Text comes first, then the hint; an absent hint prints nothing.
            line.append(" \"").append(((TextView) view).getText()).append("\" ").append(((TextView) view).getHint() != null ? ((TextView) view).getHint() : "");
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                line.append(i == 0 ? " [" : ", ").append(list.getAdapter().getItem(i));
            }
            // getSelectedItem is null when nothing is selected and then prints as null.
            line.append("] selected ").append(list.getSelectedItem());
        }
        // A view whose simple name is empty, such as an anonymous class, leaves only indentation,
        // so a blank line is printed instead.
        System.out.println(line.toString().trim().isEmpty() ? "" : line);
        // Children of an AdapterView are skipped because its items were already listed above.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
