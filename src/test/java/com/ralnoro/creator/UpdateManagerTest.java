/*
 * Tests the update flow, with StandIn's back end offering a version newer than the app. The tests
 * cover the offer dialog when the dashboard starts, the download into the app's external Downloads
 * folder, and the installer started through a FileProvider content Uri. They also cover the detour
 * through the unknown-sources setting when installs are not allowed, and a manual check started by
 * tapping the badge or the avatar. version is the back end's live version object, so a test
 * changes the offer by editing it before the next check.
 */
package com.ralnoro.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import backend.CreatorBackend;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private CreatorBackend backend;
    private JSONObject version;

    @Before
    public void setUp() throws Exception {
        // Uses start() and not startWithoutUpdate(), so the version data still offers the newer
        // release.
        backend = StandIn.start();
        version = backend.data().getJSONObject("version");
        StandIn.logIn("200001");
        // FileProvider keeps the folders it was first given, and each test here has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it is read with get(null) after access checks
        // are lifted.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static AlertDialog waitForDialog(String title) {
        // String.valueOf turns a missing title into "null", so an untitled dialog simply fails to
        // match rather than breaking the comparison.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Takes the offer of the new version and waits for the package to be downloaded. */
    private static void download(MainActivity activity) throws Exception {
        StandIn.press(waitForDialog("🎉 发现新版本 v1.0.4"), DialogInterface.BUTTON_POSITIVE);
        // Among all dialogs shown so far, reduce keeps the last one that holds the download
        // progress bar, which is the one for this download.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.pbUpdateDownload) != null).reduce((first, last) -> last).get();
        StandIn.waitFor(() -> !progress.isShowing());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RT创作者-v1.0.4.apk");
        // The latest toast is the assertion message, so a failed download reports whatever the app
        // toasted. The saved file must be exactly as long as the package under stubs/files.
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), Files.size(Paths.get("stubs/files/creator 1.0.4.apk")), apk.length());
    }

    private static void assertInstallerStarted(MainActivity activity) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.ralnoro.creator.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("RT创作者-v1.0.4.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // This flag bit must be set for the installer to be allowed to read the content Uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void dashboardOffersTheNewVersionThenDownloadsAndInstallsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog offer = waitForDialog("🎉 发现新版本 v1.0.4");
        assertEquals("提现记录支持查看打款凭证；修复若干已知问题。\n\n📦 安装包大小: 2.5 KB", shadowOf(offer).getMessage().toString());
        // An optional update keeps its cancel button visible, and its dialog can be dismissed.
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(shadowOf(offer).isCancelable());

        download(activity);
        assertInstallerStarted(activity);
    }

    @Test
    public void withoutTheInstallRightItAsksAndInstallsWhenTheDashboardComesBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        download(activity);
        // After the download, the missing install right leads to a permission dialog. Its positive
        // button opens the setting for this package.
        StandIn.press(waitForDialog("权限申请"), DialogInterface.BUTTON_POSITIVE);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:com.ralnoro.creator", setting.getDataString());
        // Resuming while installs are still refused starts nothing; only a resume after the right
        // is granted starts the installer.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallerStarted(activity);
    }

    @Test
    public void tappingTheBadgeSaysUpToDateOrWhyTheCheckFailedOrForcesTheUpdate() throws Exception {
        // Pins the offered code to the app's own, so the manual check reports the app as current.
        version.put("versionCode", BuildConfig.VERSION_CODE);
        MainActivity activity = MainActivityTest.open("200001");
        activity.findViewById(R.id.tvTenantBadge).performClick();
        assertEquals("正在检测最新版本...", ShadowToast.getTextOfLatestToast());
        assertEquals("当前创作者应用已是最新正式版 v1.0.3，无需升级。", shadowOf(waitForDialog("版本检测")).getMessage().toString());
        assertEquals("✔ 当前已是最新版本 (v1.0.3)", ShadowToast.getTextOfLatestToast());

        // Without latestVersion the back end cannot handle the check, and the dialog shows the
        // failure message after a fixed prefix.
        version.remove("latestVersion");
        activity.findViewById(R.id.ivAvatar).performClick();
        String why = shadowOf(waitForDialog("检测提示")).getMessage().toString();
        assertTrue(why, why.startsWith("未能获取到最新版本信令: 请求无法处理"));

        // A forced update hides the negative button and cannot be cancelled.
        version.put("versionCode", 105).put("latestVersion", "1.0.5").put("forceUpdate", true);
        activity.findViewById(R.id.tvTenantBadge).performClick();
        AlertDialog forced = waitForDialog("🎉 发现新版本 v1.0.5");
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
    }
}
