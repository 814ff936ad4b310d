/*
 * Sends the creator app's requests to its back end through one shared OkHttpClient. Each public
 * method builds a JSON, query-string or multipart request against BASE_URL, or against HOST for
 * checkUpdate, and hands it to execute. execute enqueues the call and posts the outcome to the
 * main thread through mainHandler. Any body that parses as a JSON object reaches onSuccess
 * whatever the HTTP status, while transport failures and unparsable bodies reach onError.
 * getInstance returns a single lazily created instance, which also stores an auth token that
 * callers set and read.
 */
package com.ralnoro.creator.api;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {

    // The back end's address; the system property creator.host points it elsewhere, e.g. at a stand-in.
    private static final String HOST = System.getProperty("creator.host", "https://www.creator-api.example");
    /**
     * Every API method builds its URL from this prefix except checkUpdate, which goes to HOST
     * directly.
     */
    private static final String BASE_URL = HOST + "/prod-api";
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json; charset=utf-8");

    /**
     * volatile lets the double-checked lock below publish a fully constructed instance to other
     * threads.
     */
    private static volatile ApiClient instance;

    private final OkHttpClient client;
    private final Handler mainHandler;
    private String authToken;

    private ApiClient() {
        // Connecting may take up to 15 seconds, and each read or write up to 20 seconds.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        // Tied to the main looper so that callbacks posted by execute run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static ApiClient getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both waited on the lock from each creating one.
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Each request that reaches execute ends in one of these two calls, delivered on the main
     * thread.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String errorMsg);
    }

    /**
     * 创作者账号登录
     */
    public void login(String tenantId, String password, final ApiCallback callback) {
        // A failure while building the JSON or the request is reported at once through onError on
        // the caller's thread, with its own message prefix, and no call is made.
        try {
            JSONObject json = new JSONObject();
            json.put("tenantId", tenantId);
            json.put("password", password);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/rongtong/app/creator/login")
                    .post(RequestBody.create(JSON_MEDIA, json.toString()))
                    .build();

            execute(request, callback);
        } catch (Exception e) {
            callback.onError("构建登录请求异常: " + e.getMessage());
        }
    }

    /**
     * 获取创作者详细档案
     */
    public void getProfile(String tenantId, final ApiCallback callback) {
        // Unlike the POST methods, nothing here is inside a try, so an exception while building
        // the request reaches the caller instead of the callback.
        String url = BASE_URL + "/rongtong/app/creator/profile?tenantId=" + tenantId;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        execute(request, callback);
    }

    /**
     * 保存/更新创作者二维码收款配置
     */
    public void savePaymentConfig(String tenantId, String payeeName, String alipayAccount,
                                  String alipayQrCode, String wechatQrCode, final ApiCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("tenantId", tenantId);
            json.put("payeeName", payeeName);
            json.put("alipayAccount", alipayAccount);
            json.put("alipayQrCode", alipayQrCode);
            // org.json drops a key whose value is null, so any null argument is left out of the
            // body rather than sent as null.
            json.put("wechatQrCode", wechatQrCode);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/rongtong/app/creator/payment-config/save")
                    .post(RequestBody.create(JSON_MEDIA, json.toString()))
                    .build();

            execute(request, callback);
        } catch (Exception e) {
            callback.onError("保存收款配置异常: " + e.getMessage());
        }
    }

    /**
     * 发起提现申请
     */
    public void applyWithdraw(String creatorTenantId, String merchantTenantId, String amount,
                              String channel, String payeeName, String payeeAccount, String qrCodeUrl,
                              final ApiCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("creatorTenantId", creatorTenantId);
            json.put("merchantTenantId", merchantTenantId);
            // The amount goes to the server as the string given, with no number check here.
            json.put("amount", amount);
            json.put("channel", channel);
            json.put("payeeName", payeeName);
            json.put("payeeAccount", payeeAccount);
            json.put("qrCodeUrl", qrCodeUrl);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/rongtong/app/creator/withdraw/apply")
                    .post(RequestBody.create(JSON_MEDIA, json.toString()))
                    .build();

            execute(request, callback);
        } catch (Exception e) {
            callback.onError("发起提现申请异常: " + e.getMessage());
        }
    }

    /**
     * 查询该创作者的提现记录
     */
    public void getWithdrawRecords(String creatorTenantId, final ApiCallback callback) {
        // The creator id is added to the query string as given.
        String url = BASE_URL + "/rongtong/app/creator/withdraw/records?creatorTenantId=" + creatorTenantId;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        execute(request, callback);
    }

    /**
     * 获取商家列表
     */
    public void getMerchantsList(final ApiCallback callback) {
        String url = BASE_URL + "/rongtong/app/creator/merchants/list";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        execute(request, callback);
    }

    /**
     * 图片二维码文件上传
     */
    public void uploadPaymentQr(byte[] fileBytes, String fileName, String tenantId, String type, final ApiCallback callback) {
        // The tenant and upload type travel in the query string; only the file itself is in the
        // multipart body.
        String url = BASE_URL + "/rongtong/app/creator/upload-qr?tenantId=" + tenantId + "&type=" + type;
        // The bytes are sent exactly as passed, labelled with the generic image type under the
        // form field "file".
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), fileBytes);
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, requestFile)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        execute(request, callback);
    }

    /**
     * 检查更新版本信息
     */
    public void checkUpdate(final ApiCallback callback) {
        // Reads a static JSON file at the host root, outside the "/prod-api" path.
        Request request = new Request.Builder()
                .url(HOST + "/creator/version.json")
                .get()
                .build();

        execute(request, callback);
    }

    /**
     * 封装统一异步请求及错误回调
     */
    private void execute(Request request, final ApiCallback callback) {
        // enqueue runs the call on OkHttp's own threads, which is why both results below are
        // posted to mainHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The message carries the IOException text, e.g. a timeout after the limits set in
                // the constructor.
                mainHandler.post(() -> callback.onError("网络连接异常: " + e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    // string() reads and closes the body; a missing body becomes "", which the
                    // JSONObject constructor rejects, so it ends in onError.
                    String resStr = response.body() != null ? response.body().string() : "";
                    // A JSON array or non-JSON text also throws here; the HTTP status is never
                    // checked, so an error reply with a JSON object body still reaches onSuccess.
                    JSONObject resJson = new JSONObject(resStr);
                    mainHandler.post(() -> callback.onSuccess(resJson));
                } catch (Throwable e) {
                    // Catching Throwable also covers IOException while reading the body, so every
                    // failure at this step gets the same parse-error message.
                    mainHandler.post(() -> callback.onError("服务端返回数据解析异常"));
                }
            }
        });
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Returns the shared client itself, with the timeouts set in the constructor.
     */
    public OkHttpClient getClient() {
        return client;
    }
}
