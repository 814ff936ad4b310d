/*
 * Fetches an image asynchronously over the shared OkHttp client and shows it in an ImageView. load
 * resolves root-relative paths against a configured host and tags the view with the final URL. It
 * then enqueues a GET and decodes the bytes on the callback thread. The Bitmap is posted to the
 * main looper and applied only if the view's tag still matches and the hosting Activity is alive.
 */
package com.ralnoro.creator.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnoro.creator.api.ApiClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 极简、安全的异步图片加载器（支持异步加载、解决列表异步复用错位问题）
 */
public class ImageLoader {
    /**
     * Read once at class load; a path such as "/img/a.png" becomes this host followed by
     * "/img/a.png".
     */
    private static final String BASE_HOST = System.getProperty("creator.host", "https://www.app.example");
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void load(Context context, String url, ImageView targetView) {
        if (targetView == null || TextUtils.isEmpty(url)) return;
        // Trimming happens before the leading-slash test, so " /a.png" is still treated as
        // relative.
        String trimmedUrl = url.trim();
        if (trimmedUrl.startsWith("/")) {
            trimmedUrl = BASE_HOST + trimmedUrl;
        }
        final String finalUrl = trimmedUrl;

        // 标记以便在异步回调时判断是否与 ImageView 复用列表项一致
        targetView.setTag(finalUrl);

        try {
            Request request = new Request.Builder()
                    .url(finalUrl)
                    .get()
                    .build();
            ApiClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            byte[] bytes = response.body().bytes();
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                MAIN_HANDLER.post(() -> {
                                    // Only an Activity context is checked for finishing or
                                    // destroyed; any other Context goes straight to the tag check.
                                    if (context instanceof Activity) {
                                        Activity a = (Activity) context;
                                        if (a.isFinishing() || a.isDestroyed()) return;
                                    }
                                    // 验证 ImageView 是否被复用给了别的 URL
                                    if (finalUrl.equals(targetView.getTag())) {
                                        targetView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        } catch (Throwable ignored) {}
                    } else {
                        response.close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // 静默失败
                }
            });
        } catch (Throwable ignored) {}
    }
}
