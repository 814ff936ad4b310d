/*
 * Signs a creator in with a tenant ID and password and keeps the session in the "creator_prefs"
 * store. onCreate skips the form and opens MainActivity when a tenant ID is already saved;
 * otherwise the button runs doLogin, which checks the input locally before calling ApiClient's
 * login. A response with code 200 stores the token and profile fields, passes the token to
 * ApiClient and opens MainActivity. Any other code, or an error callback, shows a toast.
 * showLoading and hideLoading share one progress dialog that is created on first use.
 */
package com.ralnoro.creator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoro.creator.api.ApiClient;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Public file name and keys under which the session fields below are stored.
     */
    public static final String PREF_NAME = "creator_prefs";
    public static final String KEY_TENANT_ID = "tenant_id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_COMPANY_NAME = "company_name";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_CONTACT_USER = "contact_user";

    private EditText etTenantId, etPassword;
    private Button btnLogin;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedTenantId = prefs.getString(KEY_TENANT_ID, "");

        // Only a non-empty saved tenant ID decides that a session exists, and the token is not
        // checked. finish() drops this screen from the back stack, and return skips inflating the
        // layout.
        if (!TextUtils.isEmpty(savedTenantId)) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        etTenantId = findViewById(R.id.etTenantId);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> doLogin());
    }

    private void doLogin() {
        String tenantId = etTenantId.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // 前置填写级合规拦截
        if (TextUtils.isEmpty(tenantId)) {
            Toast.makeText(this, "请输入创作者专属用户识别码", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // For example, "200150" parses and passes, "200501" fails the range check, and "20a"
            // throws NumberFormatException, which the catch below turns into a format toast.
            int tid = Integer.parseInt(tenantId);
            if (tid < 200001 || tid > 200500) {
                Toast.makeText(this, "用户识别码不在创作者合法号段范围 (200001~200500)", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "用户识别码格式不正确，必须为纯数字", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入安全登录密码", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading("正在验证创作者身份...");

        // The trimmed string is what is sent and later saved, not the parsed number.
        ApiClient.getInstance().login(tenantId, password, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                // A missing "code" falls back to -1, so the response takes the failure branch.
                int code = response.optInt("code", -1);
                if (code == 200) {
                    JSONObject data = response.optJSONObject("data");
                    // When "data" is absent, every field takes its default, so the token becomes
                    // an empty string.
                    String token = data != null ? data.optString("token", "") : "";
                    String companyName = data != null ? data.optString("companyName", "创作者工坊") : "创作者工坊";
                    String avatar = data != null ? data.optString("avatar", "") : "";
                    String contactUser = data != null ? data.optString("contactUser", "掌门人") : "掌门人";

                    // 借助 SharedPreferences 将关键信息持久缓存
                    SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                    // apply() writes in the background; the saved tenant ID is what lets the next
                    // launch skip the form.
                    p.edit()
                            .putString(KEY_TENANT_ID, tenantId)
                            .putString(KEY_TOKEN, token)
                            .putString(KEY_COMPANY_NAME, companyName)
                            .putString(KEY_AVATAR, avatar)
                            .putString(KEY_CONTACT_USER, contactUser)
                            .apply();

                    // Besides being stored, the token is handed to the shared ApiClient instance.
                    ApiClient.getInstance().setAuthToken(token);

                    Toast.makeText(LoginActivity.this, "欢迎进入创作者工作台！", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    String msg = response.optString("msg", "登录认证失败，请核对识别码与密码");
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                // Both callback paths hide the dialog before showing a toast.
                hideLoading();
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showLoading(String message) {
        // The dialog is built once and reused, and taps outside it do not dismiss it while the
        // request runs.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    private void hideLoading() {
        // The isShowing check makes an extra hide call do nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
