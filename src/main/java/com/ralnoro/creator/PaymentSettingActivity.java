/*
 * Lets a creator edit the payout profile: payee name, Alipay account and up to two QR code images.
 * On start it needs tenant_id from creator_prefs and fills the form from getProfile. Picking an
 * image goes through onActivityResult into uploadQrImage, which reads the bytes on a worker thread
 * and uploads them; the returned URL is kept in currentAlipayQrUrl or currentWechatQrUrl.
 * saveConfig sends the text fields with those two URLs, so a new QR code takes effect only once it
 * is uploaded and the form is saved. A single ProgressDialog is shared by all requests.
 */
package com.ralnoro.creator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoro.creator.api.ApiClient;
import com.ralnoro.creator.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 创作者结算账户管理页
 */
public class PaymentSettingActivity extends AppCompatActivity {
    private Button btnBack;
    
    private EditText etPayeeName;
    private EditText etAlipayAccount;
    
    private ImageView ivAlipayQr;
    private Button btnUploadAlipayQr;
    
    private ImageView ivWechatQr;
    private Button btnUploadWechatQr;
    
    private Button btnSavePaymentConfig;
    
    private ProgressDialog loadingDialog;
    private String currentTenantId = "";
    /**
     * Server URL of the QR image, filled by loadExistingConfig or by a successful upload;
     * saveConfig sends it unchanged, and an empty string means no image.
     */
    private String currentAlipayQrUrl = "";
    private String currentWechatQrUrl = "";
    
    /**
     * Request codes that tell onActivityResult which slot the picked image belongs to.
     */
    private static final int REQUEST_PICK_ALIPAY = 1001;
    private static final int REQUEST_PICK_WECHAT = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_setting);
        
        SharedPreferences prefs = getSharedPreferences("creator_prefs", MODE_PRIVATE);
        currentTenantId = prefs.getString("tenant_id", "");
        // Without a tenant id there is nothing to load or save, so the screen closes at once;
        // unlike MainActivity, it does not open login.
        if (TextUtils.isEmpty(currentTenantId)) {
            finish();
            return;
        }
        
        initViews();
        loadExistingConfig();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        
        etPayeeName = findViewById(R.id.etPayeeName);
        etAlipayAccount = findViewById(R.id.etAlipayAccount);
        
        ivAlipayQr = findViewById(R.id.ivAlipayQr);
        btnUploadAlipayQr = findViewById(R.id.btnUploadAlipayQr);
        
        ivWechatQr = findViewById(R.id.ivWechatQr);
        btnUploadWechatQr = findViewById(R.id.btnUploadWechatQr);
        
        btnSavePaymentConfig = findViewById(R.id.btnSavePaymentConfig);

        btnBack.setOnClickListener(v -> finish());
        
        btnUploadAlipayQr.setOnClickListener(v -> pickImage(REQUEST_PICK_ALIPAY));
        btnUploadWechatQr.setOnClickListener(v -> pickImage(REQUEST_PICK_WECHAT));
        
        btnSavePaymentConfig.setOnClickListener(v -> saveConfig());
    }
    
    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, results without a URI, and unknown request codes are ignored, with no
        // upload and no message.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if (requestCode == REQUEST_PICK_ALIPAY) {
                uploadQrImage(uri, "alipay");
            } else if (requestCode == REQUEST_PICK_WECHAT) {
                uploadQrImage(uri, "wechat");
            }
        }
    }
    
    private void uploadQrImage(Uri uri, String type) {
        // The dialog is shown on the main thread before the worker starts, and every exit path
        // below hides it again.
        showLoading("正在智能压缩并上传收款码...");
        new Thread(() -> {
            try {
                // openInputStream can return null for some providers, which is reported here
                // instead of reaching the read loop.
                InputStream is = getContentResolver().openInputStream(uri);
                if (is == null) {
                    runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(this, "无法读取图片文件", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                
                // 原图读入缓存流
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in 8 KB chunks until read returns -1, so the whole file is held in memory
                // before upload.
                byte[] buffer = new byte[8192];
                int len;
                try {
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                } finally {
                    // Closing in finally releases the stream even when read throws; that exception
                    // then reaches the catch below.
                    is.close();
                }
                
                byte[] bytes = baos.toByteArray();
                // The name has the form creator_qr_<type>_<millis>.jpg whatever the picked format,
                // and the bytes are sent exactly as read.
                String fileName = "creator_qr_" + type + "_" + System.currentTimeMillis() + ".jpg";
                
                ApiClient.getInstance().uploadPaymentQr(bytes, fileName, currentTenantId, type, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        hideLoading();
                        if (json.optInt("code", -1) == 200) {
                            // The URL is read from the top level of the response, not from data,
                            // and is empty when the key is missing.
                            String url = json.optString("url", "");
                            // Any type other than alipay fills the WeChat slot; only alipay and
                            // wechat are passed in.
                            if ("alipay".equalsIgnoreCase(type)) {
                                currentAlipayQrUrl = url;
                                ImageLoader.load(PaymentSettingActivity.this, url, ivAlipayQr);
                                Toast.makeText(PaymentSettingActivity.this, "支付宝收款码上传成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                currentWechatQrUrl = url;
                                ImageLoader.load(PaymentSettingActivity.this, url, ivWechatQr);
                                Toast.makeText(PaymentSettingActivity.this, "微信收款码上传成功！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String msg = json.optString("msg", "上传收款码失败");
                            Toast.makeText(PaymentSettingActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onError(String msg) {
                        hideLoading();
                        Toast.makeText(PaymentSettingActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideLoading();
                    Toast.makeText(this, "图片读取异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
    
    private void loadExistingConfig() {
        // Shown while the stored profile loads, so the form is not edited before it is filled.
        showLoading("正在拉取收款配置档案...");
        ApiClient.getInstance().getProfile(currentTenantId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                hideLoading();
                // A code other than 200, or no data object, leaves the form empty and both URLs
                // unchanged.
                if (json.optInt("code", -1) == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        String payee = data.optString("payeeName", "");
                        String account = data.optString("alipayAccount", "");
                        // Keeping the stored URLs lets saveConfig send the existing QR codes again
                        // when the user uploads no new image.
                        currentAlipayQrUrl = data.optString("alipayQrCode", "");
                        currentWechatQrUrl = data.optString("wechatQrCode", "");
                        
                        etPayeeName.setText(payee);
                        etAlipayAccount.setText(account);
                        
                        if (!TextUtils.isEmpty(currentAlipayQrUrl)) {
                            ImageLoader.load(PaymentSettingActivity.this, currentAlipayQrUrl, ivAlipayQr);
                        }
                        if (!TextUtils.isEmpty(currentWechatQrUrl)) {
                            ImageLoader.load(PaymentSettingActivity.this, currentWechatQrUrl, ivWechatQr);
                        }
                    }
                }
            }
            @Override
            public void onError(String msg) {
                hideLoading();
            }
        });
    }
    
    private void saveConfig() {
        String payeeName = etPayeeName.getText().toString().trim();
        String alipayAccount = etAlipayAccount.getText().toString().trim();
        
        // The payee name is required; the Alipay account may be sent as an empty string.
        if (TextUtils.isEmpty(payeeName)) {
            Toast.makeText(this, "请输入收款人真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // At least one QR URL, stored or newly uploaded, must be present before saving.
        if (TextUtils.isEmpty(currentAlipayQrUrl) && TextUtils.isEmpty(currentWechatQrUrl)) {
            Toast.makeText(this, "请至少上传一张支付宝或微信收款二维码", Toast.LENGTH_LONG).show();
            return;
        }
        
        showLoading("正在保存收款配置档案...");
        ApiClient.getInstance().savePaymentConfig(currentTenantId, payeeName, alipayAccount, currentAlipayQrUrl, currentWechatQrUrl, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                hideLoading();
                if (json.optInt("code", -1) == 200) {
                    Toast.makeText(PaymentSettingActivity.this, "收款档案保存成功！", Toast.LENGTH_SHORT).show();
                    // Closing on success returns to the previous screen; MainActivity reloads its
                    // data in onResume.
                    finish();
                } else {
                    String msg = json.optString("msg", "保存收款配置失败");
                    Toast.makeText(PaymentSettingActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(String msg) {
                hideLoading();
                Toast.makeText(PaymentSettingActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showLoading(String msg) {
        // Created on first use and reused; setMessage runs on every call, so a later request
        // replaces the text of an earlier one.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    private void hideLoading() {
        // The isShowing check makes repeated or unmatched hide calls do nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
