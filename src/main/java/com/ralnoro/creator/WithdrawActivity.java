/*
 * Lets a creator request a payout of their income through a chosen merchant, with validation of
 * the amount, payee details and the merchant id before sending. onCreate reads the tenant id and
 * starting balance, then initViews wires the UI before two independent requests:
 * loadPaymentProfile refreshes the balance and the payee fields, and loadMerchants fills the
 * spinner and a default merchant id. updateChannelDisplay shows the payee details for the checked
 * channel and reruns whenever the channel changes or the profile arrives. submitWithdraw uses the
 * balance and payee fields those requests leave behind, so a tap before the profile loads is
 * checked against the intent's balance with empty payee data.
 */
package com.ralnoro.creator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoro.creator.api.ApiClient;
import com.ralnoro.creator.model.MerchantPickItem;
import com.ralnoro.creator.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创客提现申请
 */
public class WithdrawActivity extends AppCompatActivity {

    private Button btnBack, btnSubmitWithdraw;
    private TextView tvAvailableBalance, tvMaxAmount, tvPayeeName, tvPayeeAccount, tvQrTip;
    private EditText etAmount, etMerchantTenantId;
    private Spinner spMerchant;
    private RadioGroup rgChannel;
    private RadioButton rbAlipay, rbWechat;
    private ImageView ivQrCode;
    private ProgressDialog loadingDialog;

    /**
     * Creator tenant id from preferences; onCreate closes the screen when it is empty, so every
     * later request has a non-empty id.
     */
    private String currentTenantId = "";
    /**
     * Upper limit for a withdrawal: starts from the intent extra and is replaced by the profile
     * response once it arrives.
     */
    private double availableBalance = 0.0;

    /**
     * Payee data from the profile response; an empty string means not configured, which blocks
     * submission in submitWithdraw.
     */
    private String savedPayeeName = "";
    private String savedAlipayAccount = "";
    private String savedAlipayQrUrl = "";
    private String savedWechatQrUrl = "";

    /**
     * Kept index-aligned with merchantDisplayList while it has entries; when no merchants load,
     * the display list holds one placeholder that has no entry here, so index lookups check
     * merchantList's size first.
     */
    private final List<MerchantPickItem> merchantList = new ArrayList<>();
    private final List<String> merchantDisplayList = new ArrayList<>();
    private ArrayAdapter<String> spinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        SharedPreferences prefs = getSharedPreferences("creator_prefs", MODE_PRIVATE);
        currentTenantId = prefs.getString("tenant_id", "");
        if (TextUtils.isEmpty(currentTenantId)) {
            finish();
            return;
        }

        // A missing extra gives 0.0, which makes every positive amount fail the balance check
        // until the profile supplies a balance.
        availableBalance = getIntent().getDoubleExtra("availableBalance", 0.0);

        // The views and the spinner adapter must exist before the two requests start, because
        // their callbacks write to them.
        initViews();
        loadPaymentProfile();
        loadMerchants();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvAvailableBalance = findViewById(R.id.tvAvailableBalance);
        tvMaxAmount = findViewById(R.id.tvMaxAmount);
        etAmount = findViewById(R.id.etAmount);
        etMerchantTenantId = findViewById(R.id.etMerchantTenantId);
        spMerchant = findViewById(R.id.spMerchant);
        rgChannel = findViewById(R.id.rgChannel);
        rbAlipay = findViewById(R.id.rbAlipay);
        rbWechat = findViewById(R.id.rbWechat);
        tvPayeeName = findViewById(R.id.tvPayeeName);
        tvPayeeAccount = findViewById(R.id.tvPayeeAccount);
        ivQrCode = findViewById(R.id.ivQrCode);
        tvQrTip = findViewById(R.id.tvQrTip);
        btnSubmitWithdraw = findViewById(R.id.btnSubmitWithdraw);

        // For example, a balance of 88.5 is shown as "¥ 88.50".
        tvAvailableBalance.setText(String.format("¥ %.2f", availableBalance));

        btnBack.setOnClickListener(v -> finish());

        // Copies the full balance into the amount field, e.g. 88.5 becomes "88.50", which passes
        // the balance check on submit.
        tvMaxAmount.setOnClickListener(v -> {
            if (availableBalance > 0) {
                etAmount.setText(String.format("%.2f", availableBalance));
            } else {
                Toast.makeText(this, "当前暂无可提现收益余额", Toast.LENGTH_SHORT).show();
            }
        });

        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, merchantDisplayList);
        spMerchant.setAdapter(spinnerAdapter);

        spMerchant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check skips the placeholder row, whose position 0 has no merchantList
                // entry when the list is empty. A real selection overwrites any id typed by hand.
                if (position >= 0 && position < merchantList.size()) {
                    MerchantPickItem item = merchantList.get(position);
                    etMerchantTenantId.setText(item.tenantId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Changing channel only refreshes the payee display; the channel read on submit comes
        // straight from rbAlipay.
        rgChannel.setOnCheckedChangeListener((group, checkedId) -> updateChannelDisplay());

        btnSubmitWithdraw.setOnClickListener(v -> submitWithdraw());
    }

    private void loadPaymentProfile() {
        ApiClient.getInstance().getProfile(currentTenantId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                // Anything but code 200, or a missing data object, leaves the balance and payee
                // fields as they were.
                if (body.optInt("code", -1) == 200) {
                    JSONObject data = body.optJSONObject("data");
                    if (data != null) {
                        // 优先使用后台返回的可提现余额，缺失时退回 availableBalance
                        if (data.has("withdrawableBalance")) {
                            // The second argument keeps the current balance when the key holds a
                            // value that is not a number.
                            availableBalance = data.optDouble("withdrawableBalance", availableBalance);
                        } else {
                            availableBalance = data.optDouble("availableBalance", availableBalance);
                        }
                        tvAvailableBalance.setText(String.format("¥ %.2f", availableBalance));

                        // 记录收款配置
                        savedPayeeName = data.optString("payeeName", "");
                        savedAlipayAccount = data.optString("alipayAccount", "");
                        savedAlipayQrUrl = data.optString("alipayQrCode", "");
                        savedWechatQrUrl = data.optString("wechatQrCode", "");

                        // Redraws the payee block now that the saved fields are filled.
                        updateChannelDisplay();
                    }
                }
            }

            @Override
            public void onError(String message) {
                // 忽略档案抓取异常，不影响主流程
            }
        });
    }

    private void updateChannelDisplay() {
        // The group has two buttons, so anything other than Alipay is treated as WeChat.
        boolean isAlipay = rbAlipay.isChecked();
        tvPayeeName.setText("收款姓名：" + (TextUtils.isEmpty(savedPayeeName) ? "未设置" : savedPayeeName));

        if (isAlipay) {
            tvPayeeAccount.setText("收款账号：" + (TextUtils.isEmpty(savedAlipayAccount) ? "未设置支付宝账号" : savedAlipayAccount));
            if (!TextUtils.isEmpty(savedAlipayQrUrl)) {
                ImageLoader.load(this, savedAlipayQrUrl, ivQrCode);
                tvQrTip.setVisibility(View.GONE);
            } else {
                ivQrCode.setImageDrawable(null);
                tvQrTip.setVisibility(View.VISIBLE);
                tvQrTip.setText("尚未配置支付宝收款码，请先前往设置收款");
            }
        } else {
            // WeChat has no account field, so only the QR image identifies the payee.
            tvPayeeAccount.setText("收款账号：微信扫码直付");
            if (!TextUtils.isEmpty(savedWechatQrUrl)) {
                ImageLoader.load(this, savedWechatQrUrl, ivQrCode);
                tvQrTip.setVisibility(View.GONE);
            } else {
                ivQrCode.setImageDrawable(null);
                tvQrTip.setVisibility(View.VISIBLE);
                tvQrTip.setText("尚未配置微信收款码，请先前往设置收款");
            }
        }
    }

    private void loadMerchants() {
        ApiClient.getInstance().getMerchantsList(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                if (body.optInt("code", -1) == 200) {
                    JSONArray data = body.optJSONArray("data");
                    // Both lists are cleared together on each success so their indexes stay
                    // aligned.
                    merchantList.clear();
                    merchantDisplayList.clear();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.optJSONObject(i);
                            if (obj != null) {
                                MerchantPickItem item = MerchantPickItem.fromJson(obj);
                                merchantList.add(item);
                                merchantDisplayList.add(item.companyName + " (" + item.tenantId + ") · 信誉分 " + item.creditScore);
                            }
                        }
                    }
                    // The placeholder gives the spinner a visible row; it carries the same id,
                    // 000000, that is used as the fallback below.
                    if (merchantList.isEmpty()) {
                        merchantDisplayList.add("创客空间 · 官方创作者空间 (000000)");
                    }
                    spinnerAdapter.notifyDataSetChanged();

                    // 默认选择或回填
                    String originalId = etMerchantTenantId.getText().toString().trim();
                    // An id already typed or set by a spinner selection is kept; only an empty
                    // field receives the default.
                    if (TextUtils.isEmpty(originalId)) {
                        if (!merchantList.isEmpty()) {
                            etMerchantTenantId.setText(merchantList.get(0).tenantId);
                        } else {
                            etMerchantTenantId.setText("000000");
                        }
                    }
                }
            }

            @Override
            public void onError(String message) {
                // 拉取失败时保留手动输入
            }
        });
    }

    private void submitWithdraw() {
        // Checks run in a fixed order and the first failure shows a message and returns: amount
        // present, numeric, positive, within balance, payee name, channel QR code, then merchant
        // id.
        String amtTxt = etAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amtTxt)) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
            return;
        }

        double enteredAmount;
        try {
            // Accepts any Java double text, such as "50" or "1e2"; "abc" lands in the catch.
            enteredAmount = Double.parseDouble(amtTxt);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "提现金额格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        if (enteredAmount <= 0) {
            Toast.makeText(this, "提现金额必须大于 0 元", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, 100 against a balance of 88.5 is rejected with "(¥ 88.50)" in the message.
        if (enteredAmount > availableBalance) {
            Toast.makeText(this, "提现金额超过当前可提现收益余额 (¥ " + String.format("%.2f", availableBalance) + ")", Toast.LENGTH_LONG).show();
            return;
        }

        // 检查是否填写过收款信息
        if (TextUtils.isEmpty(savedPayeeName)) {
            // Opens the payment settings screen; the profile is not reloaded afterwards, so the
            // saved fields stay stale until the screen is opened again.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您尚未配置真实收款人姓名，请先前往【设置收款】完善档案")
                    .setPositiveButton("前往设置", (dialog, which) -> {
                        startActivity(new Intent(this, PaymentSettingActivity.class));
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }

        // 核验收款信息对应二维码
        boolean isAlipay = rbAlipay.isChecked();
        // For WeChat the account argument carries the payee name, since no WeChat account is
        // stored.
        String channel = isAlipay ? "alipay" : "wechat";
        String qrUrl = isAlipay ? savedAlipayQrUrl : savedWechatQrUrl;
        String actualAcc = isAlipay ? savedAlipayAccount : savedPayeeName;

        // A QR code for the selected channel is required even when an Alipay account is set.
        if (TextUtils.isEmpty(qrUrl)) {
            new AlertDialog.Builder(this)
                    .setTitle("收款码缺失提示")
                    .setMessage("您尚未上传所选渠道的收款二维码，商户将无法扫码打款，请先前往【设置收款】上传原图")
                    .setPositiveButton("前往设置", (dialog, which) -> {
                        startActivity(new Intent(this, PaymentSettingActivity.class));
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }

        String merchantId = etMerchantTenantId.getText().toString().trim();
        if (TextUtils.isEmpty(merchantId)) {
            // 回退到 Spinner 中选中的商户
            int pos = spMerchant.getSelectedItemPosition();
            // The same bounds check as the spinner listener; a placeholder-only list falls back to
            // 000000.
            if (pos >= 0 && pos < merchantList.size()) {
                merchantId = merchantList.get(pos).tenantId;
            } else {
                merchantId = "000000";
            }
        }

        // Exactly six digits: "100001" passes, while "12345" or "1000012" are rejected.
        if (!merchantId.matches("^\\d{6}$")) {
            Toast.makeText(this, "请输入或选择有效的6位代售商户号（如 000000 或 100001）", Toast.LENGTH_SHORT).show();
            return;
        }

        // 提交提现
        showLoading("正在提交提现申请并生成RT工单...");
        // The amount is sent as String.valueOf of the double, so an input of "50" is sent as
        // "50.0".
        ApiClient.getInstance().applyWithdraw(currentTenantId, merchantId, String.valueOf(enteredAmount),
                channel, savedPayeeName, actualAcc, qrUrl, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        // Both outcomes close the loading dialog before showing anything else.
                        hideLoading();
                        if (body.optInt("code", -1) == 200) {
                            JSONObject data = body.optJSONObject("data");
                            // A success without data still shows the dialog, with an empty order
                            // number.
                            String orderNo = data != null ? data.optString("orderNo", "") : "";

                            new AlertDialog.Builder(WithdrawActivity.this)
                                    .setTitle("提现申请提交成功")
                                    .setMessage("提现工单已生成！\n\n系统单号：" + orderNo + "\n申请金额：¥ " + String.format("%.2f", enteredAmount) +
                                            "\n\n目前状态为【待平台审核】，审核通过后将正式下发代售商户扫码转账履约。")
                                    .setPositiveButton("我知道了", (dialog, which) -> {
                                        // The dialog cannot be cancelled, so this button is the
                                        // only way to close it, and it also closes the screen.
                                        finish();
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else {
                            // The server message is shown when present; otherwise a default
                            // failure text is used.
                            String msg = body.optString("msg", "提现申请提交失败");
                            Toast.makeText(WithdrawActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // The error text from ApiClient is shown as given; the form stays filled
                        // so the user can retry.
                        hideLoading();
                        Toast.makeText(WithdrawActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showLoading(String msg) {
        // The dialog is created once and reused, with only its message changed; outside touches do
        // not close it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    private void hideLoading() {
        // The isShowing check makes extra calls harmless, even when loading was never shown.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
