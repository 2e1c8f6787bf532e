package pl.obvidor.wpam.pastseeing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: starts the app as the Android launcher does, with Robolectric as the host
 * and the database stand-in loaded from the file that -Dfirebase.database.json names, then prints
 * each visible view's id name and text. Its name keeps it out of the normal test run; README gives
 * the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the intent the launcher would send. It is null if the app declares no launcher
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Work that was posted to the main looper runs first, so views filled later still show in
        // the output.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden view is skipped with all its children, since isShown is false below a hidden
        // parent.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            StringBuilder line = new StringBuilder();
            try {
                line.append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(view.getId());
            }
            if (view instanceof TextView) {
                line.append(": \"").append(((TextView) view).getText()).append('"');
            }
            if (view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).getAdapter() != null) {
                ListAdapter adapter = ((AutoCompleteTextView) view).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // For example: search_text: "", offers: Zamek Królewski, Pałac Kultury
                    line.append(i == 0 ? ", offers: " : ", ").append(adapter.getItem(i));
                }
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
