/*
 * Finds the launcher activity through the package manager's launch intent and runs each screen
 * with setup. While a screen finishes during setup, the loop takes the activity it started last
 * and runs that one. The first screen that stays open is printed: its class name, then the texts
 * of its visible text views in view-tree order.
 */
package eu.prinevio.traccarbuchar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app: runs the manifest's launcher activity under Robolectric, follows the screens it
 * hands on to, and prints the one that shows with its visible texts.
 * Run it with: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so the run starts wherever a real app
        // launch would start.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity shown = null;
        while (intent != null) {
            // setup takes the activity through create, start and resume, so any forwarding done in
            // onCreate has already happened.
            shown = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            // A screen that stays open ends the walk. A finishing screen hands on the most recent
            // activity it started, or null if it started none.
            intent = shown.isFinishing() ? Shadows.shadowOf(shown).getNextStartedActivity() : null;
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // The component's class must be loadable from the test classpath.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View v) {
        // An invisible view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // An empty field is shown by its hint in brackets, such as "[PIN]" for a hint "PIN",
            // so empty inputs still appear.
            if (text.isEmpty() && t.getHint() != null) text = "[" + t.getHint() + "]";
            // Continuation lines get the same two-space indent as the first line.
            if (!text.isEmpty()) System.out.println("  " + text.replace("\n", "\n  "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
