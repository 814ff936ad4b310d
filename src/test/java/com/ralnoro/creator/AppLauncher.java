/*
 * Opens the app's launch activity under Robolectric and follows any activity that finishes at once
 * into the one it started. When creator.login is set and the login screen is showing, it fills the
 * two fields, clicks the login button and follows on to the next screen. It then prints the
 * activity's simple name, every visible view that has text or a hint as an indented tree, and the
 * latest toast. Back-end replies come in on other threads, so each step that may send a request is
 * followed by settle(), which runs the main looper for a fixed three seconds.
 */
package com.ralnoro.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher does, under Robolectric, its host here, and prints what the screen
 * shows. Not a test: the README's start command runs it. -Dcreator.host points the app at a back
 * end; -Dcreator.login=ID:PASSWORD types them on the login screen and shows the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String login = System.getProperty("creator.login");
        if (login != null && activity instanceof LoginActivity) {
            // The limit of 2 splits only at the first colon, so "200001:a:b" gives the password
            // "a:b". With no colon the array has one element and the password is empty.
            String[] idAndPassword = login.split(":", 2);
            ((TextView) activity.findViewById(R.id.etTenantId)).setText(idAndPassword[0]);
            ((TextView) activity.findViewById(R.id.etPassword)).setText(idAndPassword.length > 1 ? idAndPassword[1] : "");
            activity.findViewById(R.id.btnLogin).performClick();
            settle();
            // A login screen that is finishing has already started the next activity. A login that
            // did not go through leaves the screen open, and its own tree is printed.
            if (activity.isFinishing()) {
                activity = launch(shadowOf(activity).getNextStartedActivity());
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // An activity is followed only if it finishes and has started another. One that finishes
        // without starting anything is returned and printed as it is.
        if (activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null) {
            return launch(shadowOf(activity).getNextStartedActivity());
        }
        return activity;
    }

    /** Lets the back end's answers come in. */
    private static void settle() {
        long end = System.currentTimeMillis() + 3000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
