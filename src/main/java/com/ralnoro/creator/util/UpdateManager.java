/*
 * Checks the server for a newer build, offers it in a dialog, downloads the APK with a progress
 * dialog and hands it to the system installer. checkUpdate leads to showUpdateDialog, whose
 * positive button calls startDownload, whose finished download calls installApk on the main
 * thread. When the install-unknown-apps permission is missing on Android O and later, installApk
 * keeps the file in pendingInstallApk. checkPendingInstall later launches that install once the
 * permission is granted.
 */
package com.ralnoro.creator.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralnoro.creator.BuildConfig;
import com.ralnoro.creator.R;
import com.ralnoro.creator.api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile UpdateManager instance;
    /**
     * Set by installApk before the permission check and cleared when launchSystemInstall starts
     * the installer or checkPendingInstall takes it; it lives only in memory.
     */
    private File pendingInstallApk = null;
    /**
     * OkHttp callbacks run off the main thread, so dialog, toast and progress-view work is posted
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * showFeedback decides whether the no-update and failure outcomes are reported; with it false,
     * only a newer build produces any UI.
     */
    public void checkUpdate(final Activity activity, final boolean showFeedback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (showFeedback) {
            Toast.makeText(activity, "正在检测最新版本...", Toast.LENGTH_SHORT).show();
        }

        ApiClient.getInstance().checkUpdate(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The Activity may have finished while the request was in flight, so liveness is
                // checked again before showing anything.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                // Only code 200 counts as success; any other code or a null response goes to the
                // branch that reports msg.
                if (json != null && json.optInt("code", 0) == 200) {
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object or versionCode yields 0, which cannot exceed an
                    // installed version code, so it reads as already up to date.
                    int latestVersionCode = data != null ? data.optInt("versionCode", 0) : 0;
                    // 当前安装版本号为 103 (v1.0.3)
                    if (latestVersionCode > BuildConfig.VERSION_CODE) {
                        String latestVersion = data.optString("latestVersion", "1.0.2");
                        String releaseNotes = data.optString("releaseNotes", "优化若干细节与体验。");
                        // The URL is the first non-empty value among downloadUrl, apkUrl,
                        // fallbackUrl and apkDownloadUrl; if all are empty, startDownload rejects
                        // it with a toast.
                        String downloadUrl = data.optString("downloadUrl", "");
                        if (TextUtils.isEmpty(downloadUrl)) {
                            downloadUrl = data.optString("apkUrl", "");
                        }
                        if (TextUtils.isEmpty(downloadUrl)) {
                            downloadUrl = data.optString("fallbackUrl", "");
                        }
                        if (TextUtils.isEmpty(downloadUrl)) {
                            downloadUrl = data.optString("apkDownloadUrl", "");
                        }
                        // Size text likewise falls back from fileSize to apkSizeFormatted and is
                        // left out of the dialog when both are empty.
                        String fileSize = data.optString("fileSize", "");
                        if (TextUtils.isEmpty(fileSize)) {
                            fileSize = data.optString("apkSizeFormatted", "");
                        }
                        boolean forceUpdate = data.optBoolean("forceUpdate", false);

                        showUpdateDialog(activity, latestVersion, releaseNotes, downloadUrl, fileSize, forceUpdate);
                    } else {
                        if (showFeedback) {
                            Toast.makeText(activity, "✔ 当前已是最新版本 (v1.0.3)", Toast.LENGTH_SHORT).show();
                            new AlertDialog.Builder(activity)
                                    .setTitle("版本检测")
                                    .setMessage("当前创作者应用已是最新正式版 v1.0.3，无需升级。")
                                    .setPositiveButton("我知道了", null)
                                    .show();
                        }
                    }
                } else {
                    if (showFeedback) {
                        String msg = json != null ? json.optString("msg", "服务端连接异常") : "服务端连接异常";
                        Toast.makeText(activity, "检测更新失败: " + msg, Toast.LENGTH_SHORT).show();
                        new AlertDialog.Builder(activity)
                                .setTitle("检测提示")
                                .setMessage("未能获取到最新版本信令: " + msg)
                                .setPositiveButton("确定", null)
                                .show();
                    }
                }
            }

            @Override
            public void onError(String err) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                if (showFeedback) {
                    Toast.makeText(activity, "检测更新失败: " + err, Toast.LENGTH_SHORT).show();
                    new AlertDialog.Builder(activity)
                            .setTitle("网络提示")
                            .setMessage("连接版本检测服务失败: " + err)
                            .setPositiveButton("确定", null)
                            .show();
                }
            }
        });
    }

    /**
     * For a forced update the dialog has no negative button and cannot be cancelled, so starting
     * the download is the only way out.
     */
    private void showUpdateDialog(final Activity activity, final String version, final String releaseNotes, final String downloadUrl, final String fileSize, final boolean forceUpdate) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("🎉 发现新版本 v" + version);
        
        // Either part may be missing; notes plus a size give the notes, a blank line, then the
        // size line.
        StringBuilder msgBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(releaseNotes)) {
            msgBuilder.append(releaseNotes);
        }
        if (!TextUtils.isEmpty(fileSize)) {
            msgBuilder.append("\n\n📦 安装包大小: ").append(fileSize);
        }
        builder.setMessage(msgBuilder.toString());

        builder.setPositiveButton("立即应用内更新", (dialog, which) -> {
            startDownload(activity, downloadUrl, version, forceUpdate);
        });

        if (!forceUpdate) {
            builder.setNegativeButton("稍后再说", null);
        }

        builder.setCancelable(!forceUpdate);
        builder.show();
    }

    private void startDownload(final Activity activity, final String downloadUrl, final String version, final boolean forceUpdate) {
        if (activity == null || activity.isFinishing()) return;

        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(activity, "安装包下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // Encodes spaces or non-ASCII file names before OkHttp parses the URL; see safeEncodeUrl.
        final String finalUrl = safeEncodeUrl(downloadUrl);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null, false);
        TextView tvTitle = dialogView.findViewById(R.id.tvUpdateTitle);
        TextView tvSubtitle = dialogView.findViewById(R.id.tvUpdateSubtitle);
        ProgressBar pb = dialogView.findViewById(R.id.pbUpdateDownload);
        TextView tvProgress = dialogView.findViewById(R.id.tvUpdateProgressText);

        tvTitle.setText("正在极速下载更新包...");
        tvSubtitle.setText("RT创作者 v" + version + " 官方发布版");
        pb.setMax(100);
        pb.setProgress(0);
        tvProgress.setText("准备连接极速更新节点...");

        final AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        progressDialog.show();

        // App-specific external Downloads is preferred; when it is unavailable the internal cache
        // directory is used.
        File updateDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (updateDir == null) {
            updateDir = activity.getCacheDir();
        }
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        // The file name embeds the version, and an older file with that name is deleted so the
        // download starts from an empty file.
        final File apkFile = new File(updateDir, "RT创作者-v" + version + ".apk");
        if (apkFile.exists()) {
            apkFile.delete();
        }

        Request request = new Request.Builder().url(finalUrl).build();
        ApiClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    if (!activity.isFinishing()) {
                        Toast.makeText(activity, "下载安装包失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses close the body and report the HTTP code without writing a
                // file.
                if (!response.isSuccessful()) {
                    response.close();
                    mainHandler.post(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity, "下载失败，服务端状态码: " + response.code(), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // contentLength is -1 when the server sends no length; progress then shows an
                // indeterminate bar with only the megabytes received.
                long totalBytes = response.body() != null ? response.body().contentLength() : -1;
                InputStream inputStream = null;
                FileOutputStream fos = null;
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytesRead = 0;
                long lastProgressTime = 0;

                try {
                    inputStream = response.body().byteStream();
                    fos = new FileOutputStream(apkFile);
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        long currentTime = System.currentTimeMillis();
                        // UI updates are throttled to one per 100 ms, plus one when the last byte
                        // of a known length arrives so the bar reaches 100.
                        if (currentTime - lastProgressTime > 100 || (totalBytes > 0 && totalBytesRead == totalBytes)) {
                            // Worked example: 3,145,728 of 6,291,456 bytes gives
                            // 3145728*100/6291456 = 50, shown as "50% (3.00 MB / 6.00 MB)"; the
                            // product is computed in long, so large files do not overflow.
                            final int progress = totalBytes > 0 ? (int) (totalBytesRead * 100 / totalBytes) : -1;
                            final long downloadedBytes = totalBytesRead;
                            mainHandler.post(() -> {
                                if (progress >= 0) {
                                    pb.setIndeterminate(false);
                                    pb.setProgress(progress);
                                    tvProgress.setText(String.format(Locale.getDefault(), "%d%% (%.2f MB / %.2f MB)",
                                            progress, downloadedBytes / (1024f * 1024f), totalBytes / (1024f * 1024f)));
                                } else {
                                    pb.setIndeterminate(true);
                                    tvProgress.setText(String.format(Locale.getDefault(), "已下载 %.2f MB", downloadedBytes / (1024f * 1024f)));
                                }
                            });
                            lastProgressTime = currentTime;
                        }
                    }
                    fos.flush();
                    // 先关闭文件与网络流，关闭失败同样按写入失败处理
                    fos.close();
                    // Nulling each stream after it is closed keeps the finally block from closing
                    // it again.
                    fos = null;
                    inputStream.close();
                    inputStream = null;

                    // installApk runs on the main thread after the dialog is dismissed, because it
                    // may show dialogs and start activities.
                    mainHandler.post(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        installApk(activity, apkFile);
                    });

                } catch (Exception e) {
                    mainHandler.post(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity, "写入安装包失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Streams are non-null here only when reading, writing or closing threw; they
                    // are closed quietly so a cleanup error does not replace the reported one.
                    try {
                        if (fos != null) fos.close();
                    } catch (Exception ignored) {}
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * A missing or zero-length file is rejected first, so an empty download never reaches the
     * installer.
     */
    public void installApk(final Activity activity, File apkFile) {
        if (activity == null || activity.isFinishing()) return;

        if (apkFile == null || !apkFile.exists() || apkFile.length() == 0) {
            Toast.makeText(activity, "安装包不存在或下载不完整", Toast.LENGTH_SHORT).show();
            return;
        }

        // Recorded before the permission check so checkPendingInstall can resume the install after
        // the user returns from settings.
        pendingInstallApk = apkFile;

        // From Android O the per-app install-unknown-apps grant is required; without it the user
        // is offered the settings screen and this call returns without installing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                        .setTitle("权限申请")
                        .setMessage("应用内更新需要允许「安装未知应用」权限，请在设置中开启后返回即可自动安装。")
                        .setPositiveButton("前往设置", (di, i) -> {
                            try {
                                Uri pkgUri = Uri.parse("package:" + activity.getPackageName());
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri));
                            } catch (Exception e) {
                                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return;
            }
        }

        launchSystemInstall(activity, apkFile);
    }

    private void launchSystemInstall(final Activity activity, File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority must match a FileProvider declared with this package-name suffix,
            // otherwise getUriForFile throws and the toast below is shown.
            String authority = activity.getPackageName() + ".provider";
            Uri contentUri = FileProvider.getUriForFile(activity, authority, apkFile);

            // The content URI plus the read-grant flag lets the package installer read a file held
            // in app storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
            // Cleared only after startActivity returns, so a failed launch keeps the file pending.
            pendingInstallApk = null;
        } catch (Exception e) {
            Toast.makeText(activity, "调起系统安装程序失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless a pending file still exists and, on O and later, the install permission
     * has since been granted.
     */
    public void checkPendingInstall(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (pendingInstallApk != null && pendingInstallApk.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!activity.getPackageManager().canRequestPackageInstalls()) return;
            }
            // The field is cleared before launching, so a repeated call cannot start the installer
            // twice for the same file.
            File apk = pendingInstallApk;
            pendingInstallApk = null;
            launchSystemInstall(activity, apk);
        }
    }

    /**
     * Returns "" for null or empty input, and the input unchanged if it is not a valid URL or
     * cannot be encoded.
     */
    public static String safeEncodeUrl(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) return "";
        try {
            URL url = new URL(urlStr);
            try {
                // 已是合规 URI（如文件名已做百分号编码）时直接使用，避免 % 被再次编码成 %25
                return new URI(urlStr).toASCIIString();
            } catch (URISyntaxException ignored) {
            }
            // 否则拆解 URL 的各个构成组件，调用 URI 标准合规的自动编码生成器
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), 
                              url.getPath(), url.getQuery(), url.getRef());
            return uri.toASCIIString();
        } catch (Exception e) {
            // 拆解失败，原样返回
            return urlStr;
        }
    }
}
