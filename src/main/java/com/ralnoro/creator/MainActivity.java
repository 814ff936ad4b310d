/*
 * Dashboard for a logged-in creator. onCreate reads tenant_id from the creator_prefs store and
 * sends the user to LoginActivity when it is empty. Otherwise it binds the views, shows the cached
 * name and avatar, wires the buttons and fetches data. loadData runs loadProfile and
 * loadWithdrawRecords, both keyed by currentTenantId, and runs again on every onResume and on the
 * refresh button. loadProfile keeps the withdrawable balance in currentAvailableBalance, which the
 * withdraw button hands to WithdrawActivity. Logout clears all of creator_prefs and the API token
 * before going back to login.
 */
package com.ralnoro.creator;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.creator.adapter.WithdrawRecordAdapter;
import com.ralnoro.creator.api.ApiClient;
import com.ralnoro.creator.model.WithdrawRecordItem;
import com.ralnoro.creator.util.ImageLoader;
import com.ralnoro.creator.util.UpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 控制台大盘页
 */
public class MainActivity extends AppCompatActivity {
    private ImageView ivAvatar;
    private TextView tvWorkshopName;
    private TextView tvTenantBadge;
    private TextView tvContactUser;
    private Button btnLogout;

    private TextView tvAvailableBalance;
    private TextView tvSpuCount;
    private TextView tvMerchantCount;
    private TextView tvSettledIncome;
    
    private Button btnSettingPayment;
    private Button btnApplyWithdraw;
    private Button btnRefresh;
    
    private TextView tvRecordCountBadge;
    private RecyclerView rvWithdrawRecords;
    private View layoutEmpty;
    
    private WithdrawRecordAdapter recordAdapter;
    /**
     * Set once in onCreate from prefs and used as the key for every request on this screen; an
     * empty value closes the activity before any request is made.
     */
    private String currentTenantId = "";
    /**
     * Last balance parsed by loadProfile; it stays 0.0 until a profile response with code 200
     * arrives, so a tap on withdraw before that passes zero.
     */
    private double currentAvailableBalance = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 读取持久化 tenantId
        SharedPreferences prefs = getSharedPreferences("creator_prefs", MODE_PRIVATE);
        currentTenantId = prefs.getString("tenant_id", "");
        
        // An empty id means nobody is logged in. finish() inside onCreate skips onStart and
        // onResume, so loadData never runs with an empty id. The return keeps the view lookups
        // below from running on a layout that was never set.
        if (TextUtils.isEmpty(currentTenantId)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        
        setContentView(R.layout.activity_main);
        initViews();
        setupListeners();
        // onResume follows onCreate and calls loadData too, so on first start both requests are
        // sent twice.
        loadData();

        // 工作台加载完毕，静默检查 App 最新安装包版本
        UpdateManager.getInstance().checkUpdate(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查有无待安装的更新包
        UpdateManager.getInstance().checkPendingInstall(this);
        // Runs on every return to this screen, for example after WithdrawActivity or
        // PaymentSettingActivity close, so balance and records are fetched again.
        loadData();
    }

    private void initViews() {
        ivAvatar = findViewById(R.id.ivAvatar);
        tvWorkshopName = findViewById(R.id.tvWorkshopName);
        tvTenantBadge = findViewById(R.id.tvTenantBadge);
        tvContactUser = findViewById(R.id.tvContactUser);
        btnLogout = findViewById(R.id.btnLogout);
        
        tvAvailableBalance = findViewById(R.id.tvAvailableBalance);
        tvSpuCount = findViewById(R.id.tvSpuCount);
        tvMerchantCount = findViewById(R.id.tvMerchantCount);
        tvSettledIncome = findViewById(R.id.tvSettledIncome);
        
        btnSettingPayment = findViewById(R.id.btnSettingPayment);
        btnApplyWithdraw = findViewById(R.id.btnApplyWithdraw);
        btnRefresh = findViewById(R.id.btnRefresh);
        
        tvRecordCountBadge = findViewById(R.id.tvRecordCountBadge);
        rvWithdrawRecords = findViewById(R.id.rvWithdrawRecords);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        
        rvWithdrawRecords.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before loadData, because loadWithdrawRecords hands its parsed
        // list to recordAdapter.setData.
        recordAdapter = new WithdrawRecordAdapter(this);
        rvWithdrawRecords.setAdapter(recordAdapter);
        
        tvTenantBadge.setText("创作者编号：" + currentTenantId);
        
        // 加载本地缓存的头像及名称
        SharedPreferences prefs = getSharedPreferences("creator_prefs", MODE_PRIVATE);
        // Cached values fill the header at once, before the network profile arrives; the defaults
        // apply when nothing was saved.
        String name = prefs.getString("company_name", "创作者工坊");
        String contact = prefs.getString("contact_user", "掌门人");
        String avatar = prefs.getString("avatar", "");
        
        tvWorkshopName.setText(name);
        tvContactUser.setText(contact);
        // An empty avatar keeps whatever image the layout defines.
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.load(this, avatar, ivAvatar);
        }
    }

    private void setupListeners() {
        btnSettingPayment.setOnClickListener(v -> {
            startActivity(new Intent(this, PaymentSettingActivity.class));
        });
        
        btnApplyWithdraw.setOnClickListener(v -> {
            Intent intent = new Intent(this, WithdrawActivity.class);
            // Sent as a double extra under the key availableBalance, holding whatever the last
            // loadProfile stored.
            intent.putExtra("availableBalance", currentAvailableBalance);
            startActivity(intent);
        });
        
        btnRefresh.setOnClickListener(v -> {
            loadData();
            // The toast shows at once, before the asynchronous requests complete, so it does not
            // mean new data has arrived.
            Toast.makeText(this, "数据已刷新", Toast.LENGTH_SHORT).show();
        });

        // 手动检测新版本升级点击事件
        View.OnClickListener checkUpgradeClickListener = v -> {
            // true marks a check the user asked for, against the false passed from onCreate for
            // the silent check.
            UpdateManager.getInstance().checkUpdate(this, true);
        };
        // The badge and the avatar share one listener, so either tap starts the same check.
        tvTenantBadge.setOnClickListener(checkUpgradeClickListener);
        ivAvatar.setOnClickListener(checkUpgradeClickListener);

        btnLogout.setOnClickListener(v -> showLogoutConfirm());
    }

    private void loadData() {
        loadProfile();
        loadWithdrawRecords();
    }
    
    private void loadProfile() {
        ApiClient.getInstance().getProfile(currentTenantId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Only code 200 with a data object updates the screen; other codes, and onError,
                // leave the shown values as they were.
                if (json.optInt("code", -1) == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        String companyName = data.optString("companyName", "创作者工坊");
                        String contactUser = data.optString("contactUser", "掌门人");
                        String avatar = data.optString("avatar", "");
                        
                        int spuCount = data.optInt("spuCount", 0);
                        int merchantCount = data.optInt("merchantCount", 0);
                        // Uses settledTotalAmount when that key exists, else settledIncome. For
                        // example, {settledIncome: 12.5} gives 12.5, and with neither key the
                        // value is 0.0.
                        double settledIncome = data.optDouble(data.has("settledTotalAmount") ? "settledTotalAmount" : "settledIncome", 0.0);
                        // Same fallback rule: withdrawableBalance wins over availableBalance, and
                        // 0.0 applies when neither is present.
                        currentAvailableBalance = data.optDouble(data.has("withdrawableBalance") ? "withdrawableBalance" : "availableBalance", 0.0);
                        
                        tvWorkshopName.setText(companyName);
                        tvContactUser.setText(contactUser);
                        if (!TextUtils.isEmpty(avatar)) {
                            ImageLoader.load(MainActivity.this, avatar, ivAvatar);
                        }
                        
                        tvSpuCount.setText(String.valueOf(spuCount));
                        tvMerchantCount.setText(String.valueOf(merchantCount));
                        // Two decimals, so 1234.5 shows as 1234.50.
                        tvSettledIncome.setText(String.format("%.2f", settledIncome));
                        tvAvailableBalance.setText(String.format("¥ %.2f", currentAvailableBalance));
                    }
                }
            }
            @Override
            public void onError(String msg) {}
        });
    }
    
    private void loadWithdrawRecords() {
        ApiClient.getInstance().getWithdrawRecords(currentTenantId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.optInt("code", -1) == 200) {
                    JSONArray array = json.optJSONArray("data");
                    // A new list is built for each response. Entries that are not JSON objects are
                    // skipped, so the count badge counts only parsed items.
                    List<WithdrawRecordItem> list = new ArrayList<>();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            if (obj != null) {
                                list.add(WithdrawRecordItem.fromJson(obj));
                            }
                        }
                    }
                    recordAdapter.setData(list);
                    tvRecordCountBadge.setText("共 " + list.size() + " 条");
                    
                    // A missing data array also gives an empty list, which swaps the RecyclerView
                    // for the layoutEmpty placeholder.
                    if (list.isEmpty()) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                        rvWithdrawRecords.setVisibility(View.GONE);
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        rvWithdrawRecords.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onError(String msg) {}
        });
    }

    private void showLogoutConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录确认")
                .setMessage("确定要退出当前创作者工坊工作台吗？")
                .setPositiveButton("退出登录", (dialog, which) -> {
                    // clear() removes every key in creator_prefs, including tenant_id and the
                    // cached profile, so the next start of MainActivity goes to login.
                    getSharedPreferences("creator_prefs", MODE_PRIVATE).edit().clear().apply();
                    // Drops the token held by the shared ApiClient so later requests carry no
                    // credentials from this session.
                    ApiClient.getInstance().setAuthToken(null);
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
