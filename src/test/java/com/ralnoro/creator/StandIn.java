package com.ralnoro.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import backend.CreatorBackend;
import fi.iki.elonen.NanoHTTPD;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** The back-end stand-in, started once in this JVM on a free port with the host setting pointed at it. */
final class StandIn {
    private static CreatorBackend backend;

    private StandIn() {
    }

    /** The stand-in with its data loaded anew. */
    static synchronized CreatorBackend start() throws IOException {
        if (backend == null) {
            backend = new CreatorBackend(0, Paths.get("stubs"));
            backend.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            System.setProperty("creator.host", "http://127.0.0.1:" + backend.getListeningPort());
        } else {
            backend.reset();
        }
        return backend;
    }

    /** The stand-in with its data loaded anew, offering no newer version, so no update dialog stands over the dashboard. */
    static CreatorBackend startWithoutUpdate() throws Exception {
        CreatorBackend started = start();
        started.data().getJSONObject("version").put("versionCode", BuildConfig.VERSION_CODE);
        return started;
    }

    /** Saves a session for the creator, as a login does. */
    static void logIn(String tenantId) {
        RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(LoginActivity.KEY_TENANT_ID, tenantId).commit();
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as answers come in on OkHttp's threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
