/*
 * Tests the withdrawal request screen, opened from the dashboard, against StandIn's back end. The
 * tests cover the loaded balance, merchants and payee, and a request that adds a record and lowers
 * the balance. They also cover the amount and merchant id checks made before any request, the
 * redirect to the payment setting when the payee or the chosen channel's QR code is missing, and
 * the fallback when no merchant exists. Tests read and change the back end's data directly, to
 * check what was stored or to set up a case.
 */
package com.ralnoro.creator;

import static com.ralnoro.creator.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import backend.CreatorBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {
    private CreatorBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.startWithoutUpdate();
    }

    /** Opens the request from the dashboard's button, and waits for the merchants and the payee. */
    private static WithdrawActivity open(String tenantId) {
        WithdrawActivity activity = MainActivityTest.openFromDashboard(tenantId, R.id.btnApplyWithdraw, WithdrawActivity.class);
        // Replies fill both fields, the merchant id from the merchant list and the payee name from
        // the saved account, so text in both marks that loading is done.
        StandIn.waitFor(() -> text(activity, R.id.etMerchantTenantId).length() > 0
                && text(activity, R.id.tvPayeeName).length() > 0);
        return activity;
    }

    private static void submit(WithdrawActivity activity, String amount, String merchantId) {
        ((EditText) activity.findViewById(R.id.etAmount)).setText(amount);
        ((EditText) activity.findViewById(R.id.etMerchantTenantId)).setText(merchantId);
        activity.findViewById(R.id.btnSubmitWithdraw).performClick();
    }

    @Test
    public void requestIsSentAndTheDashboardListsItWithTheLowerBalance() throws Exception {
        WithdrawActivity activity = open("200002");
        assertEquals("¥ 300.00", text(activity, R.id.tvAvailableBalance));
        Spinner merchants = activity.findViewById(R.id.spMerchant);
        assertEquals(2, merchants.getCount());
        // Each spinner entry shows the merchant name, its id in brackets and its score.
        assertEquals("云集好物商行 (100001) · 信誉分 98", merchants.getItemAtPosition(0));
        assertEquals("100001", text(activity, R.id.etMerchantTenantId));
        assertEquals("收款姓名：周山岚", text(activity, R.id.tvPayeeName));
        assertEquals("收款账号：shanlan@example.com", text(activity, R.id.tvPayeeAccount));
        assertEquals(View.GONE, activity.findViewById(R.id.tvQrTip).getVisibility());
        ImageView qr = activity.findViewById(R.id.ivQrCode);
        StandIn.waitFor(() -> qr.getDrawable() != null);
        // The max link copies the whole balance, formatted with two decimals.
        activity.findViewById(R.id.tvMaxAmount).performClick();
        assertEquals("300.00", text(activity, R.id.etAmount));
        merchants.setSelection(1);
        // The id field follows the spinner's selection only after the main looper runs, so the
        // test waits for it.
        StandIn.waitFor(() -> text(activity, R.id.etMerchantTenantId).equals("100002"));

        submit(activity, "120", "100002");
        // ProgressDialog is a subclass of AlertDialog, so the wait ends only once a newer alert
        // that is not the progress dialog is the latest one.
        StandIn.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        JSONArray records = backend.data().getJSONArray("records");
        // The request is appended, so the last record is the new one. Its channel defaults to
        // Alipay and its account is taken from the payee.
        JSONObject record = records.getJSONObject(records.length() - 1);
        assertTrue(shadowOf(done).getMessage().toString().contains("系统单号：" + record.getString("orderNo")));
        assertEquals("alipay", record.getString("channel"));
        assertEquals("shanlan@example.com", record.getString("payeeAccount"));
        StandIn.press(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        MainActivity dashboard = MainActivityTest.open("200002");
        // 300.00 minus the 120 requested leaves 180.00, and the new record is this creator's only
        // one.
        assertEquals("¥ 180.00", text(dashboard, R.id.tvAvailableBalance));
        assertEquals("共 1 条", text(dashboard, R.id.tvRecordCountBadge));
    }

    @Test
    public void submitRefusesBadAmountsAndMerchantIds() throws Exception {
        WithdrawActivity activity = open("200002");
        // Each row holds an amount, a merchant id and the expected toast. The cases are empty,
        // non-numeric, zero, one cent over the 300.00 balance, a five-digit id and an id with a
        // non-digit.
        String[][] cases = {
                {"", "100001", "请输入提现金额"},
                {"12a", "100001", "提现金额格式不正确"},
                {"0", "100001", "提现金额必须大于 0 元"},
                {"300.01", "100001", "提现金额超过当前可提现收益余额 (¥ 300.00)"},
                {"10", "10001", "请输入或选择有效的6位代售商户号（如 000000 或 100001）"},
                {"10", "1000a1", "请输入或选择有效的6位代售商户号（如 000000 或 100001）"},
        };
        for (String[] c : cases) {
            submit(activity, c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // The four records the back end starts with are all still there, so no refused case
        // reached it.
        assertEquals(4, backend.data().getJSONArray("records").length());
    }

    @Test
    public void missingPayeeOrChannelQrCodeLeadsToThePayoutSetting() {
        // Tenant 200001 has no payee name saved, so the submit asks to go to the payment setting.
        WithdrawActivity noPayee = open("200001");
        submit(noPayee, "10", "100001");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您尚未配置真实收款人姓名，请先前往【设置收款】完善档案", shadowOf(ask).getMessage().toString());
        StandIn.press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PaymentSettingActivity.class.getName(), shadowOf(noPayee).getNextStartedActivity().getComponent().getClassName());

        WithdrawActivity noWechatQr = open("200002");
        // Choosing WeChat for tenant 200002, whose WeChat code is missing, shows the tip and makes
        // the submit ask for the missing code.
        noWechatQr.findViewById(R.id.rbWechat).performClick();
        assertEquals("收款账号：微信扫码直付", text(noWechatQr, R.id.tvPayeeAccount));
        assertEquals("尚未配置微信收款码，请先前往设置收款", text(noWechatQr, R.id.tvQrTip));
        submit(noWechatQr, "10", "100001");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("收款码缺失提示", shadowOf(ask).getTitle().toString());
        StandIn.press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PaymentSettingActivity.class.getName(), shadowOf(noWechatQr).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoMerchantsTheOfficialSpaceStandsInAndNoBalanceFillsNothing() throws Exception {
        // An empty merchant list makes the screen offer the official space, id 000000, as its only
        // entry. A zero balance makes the max link show a toast instead of filling the amount.
        backend.data().put("merchants", new JSONArray());
        backend.data().getJSONArray("creators").getJSONObject(1).put("withdrawableBalance", 0);
        WithdrawActivity activity = open("200002");
        Spinner merchants = activity.findViewById(R.id.spMerchant);
        assertEquals(1, merchants.getCount());
        assertEquals("创客空间 · 官方创作者空间 (000000)", merchants.getItemAtPosition(0));
        assertEquals("000000", text(activity, R.id.etMerchantTenantId));
        activity.findViewById(R.id.tvMaxAmount).performClick();
        assertEquals("当前暂无可提现收益余额", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.etAmount));
    }
}
