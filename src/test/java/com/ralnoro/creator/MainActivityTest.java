/*
 * Tests the dashboard against StandIn's back end, with the offered version pinned to the app's own
 * so no update dialog covers the screen. The tests cover the profile and balances, each record
 * state in the list, the proof dialog, an empty list followed by a refresh, and logging out. The
 * static helpers open, openFromDashboard and text are also used by the payment, withdrawal and
 * update tests, so a change to their waiting rules reaches those tests too. Rows are checked by
 * binding them through the list's adapter rather than from laid-out children.
 */
package com.ralnoro.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.CreatorBackend;

import com.ralnoro.creator.api.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can edit the back end's data between two loads of the same screen.
     */
    private CreatorBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.startWithoutUpdate();
    }

    /**
     * Saves a session for the tenant and sets up MainActivity. The third wait condition holds
     * until ApiClient's OkHttp dispatcher has no call in flight, which the two text checks cannot
     * show once the first load has filled them.
     */
    static MainActivity open(String tenantId) {
        StandIn.logIn(tenantId);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The dashboard loads at create and again at resume; all its answers are in before a test goes on.
        StandIn.waitFor(() -> text(activity, R.id.tvRecordCountBadge).startsWith("共")
                && text(activity, R.id.tvAvailableBalance).startsWith("¥")
                && ApiClient.getInstance().getClient().dispatcher().runningCallsCount() == 0);
        return activity;
    }

    /** Opens the dashboard and, with one of its buttons, the screen that the button starts. */
    static <T extends Activity> T openFromDashboard(String tenantId, int button, Class<T> type) {
        MainActivity main = open(tenantId);
        main.findViewById(button).performClick();
        // The intent that MainActivity started on the click is handed to the new activity, so
        // whatever it carries reaches the tested screen.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView or a subclass such as
     * EditText.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The record row at a position, as the list's adapter makes and binds it. */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvWithdrawRecords);
        // Each call creates and binds a fresh holder of view type 0, so the row shows the
        // adapter's binding for that position without depending on the list's layout pass. Every
        // row is taken to use view type 0.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void dashboardShowsTheProfileAndEachRecordByItsState() {
        MainActivity activity = open("200001");
        assertEquals("青禾手作创作者工坊", text(activity, R.id.tvWorkshopName));
        assertEquals("林青禾", text(activity, R.id.tvContactUser));
        assertEquals("创作者编号：200001", text(activity, R.id.tvTenantBadge));
        assertEquals("36", text(activity, R.id.tvSpuCount));
        assertEquals("3", text(activity, R.id.tvMerchantCount));
        assertEquals("5280.50", text(activity, R.id.tvSettledIncome));
        assertEquals("¥ 1260.75", text(activity, R.id.tvAvailableBalance));
        ImageView avatar = activity.findViewById(R.id.ivAvatar);
        // The avatar image arrives after the text, so the test waits for a drawable instead of
        // checking at once.
        StandIn.waitFor(() -> avatar.getDrawable() != null);

        assertEquals("共 4 条", text(activity, R.id.tvRecordCountBadge));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rvWithdrawRecords).getVisibility());
        // Newest first: pending, issued, rejected, settled.
        String[] labels = {"待平台审核", "平台已下发 · 待代售者结算", "审核已驳回", "已结清到账"};
        // The label, color and background arrays line up by index with the list order, so index 2
        // is the rejected record and index 3 is the settled one.
        int[] colors = {R.color.brand_gold, R.color.brand_primary, R.color.brand_red, R.color.brand_green};
        int[] backgrounds = {R.drawable.bg_badge_gold, R.drawable.bg_badge_blue, R.drawable.bg_credit_badge_red, R.drawable.bg_badge_green};
        for (int i = 0; i < 4; i++) {
            View row = row(activity, i);
            TextView badge = row.findViewById(R.id.tvStatusBadge);
            assertEquals(labels[i], badge.getText().toString());
            assertEquals(activity.getColor(colors[i]), badge.getCurrentTextColor());
            assertEquals(backgrounds[i], shadowOf(badge.getBackground()).getCreatedFromResId());
            // Only the settled row offers the proof action, and only the rejected row shows its
            // audit remark.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.layoutActionProof).getVisibility());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tvAuditRemark).getVisibility());
        }
        View rejected = row(activity, 2);
        assertEquals("驳回原因：收款码无法识别，请重新上传", text(rejected, R.id.tvAuditRemark));
        assertEquals("单号：RT202611150814002", text(rejected, R.id.tvOrderNo));
        assertEquals("¥ 120.50", text(rejected, R.id.tvAmount));
        assertEquals("微信收款", text(rejected, R.id.tvChannel));
        assertEquals("南巷文创小铺 (100002)", text(rejected, R.id.tvMerchantName));
    }

    @Test
    public void settledRecordShowsItsProofToCopyAndClose() {
        MainActivity activity = open("200001");
        // The click goes to the detached, bound row, and its listener still opens the dialog.
        row(activity, 3).findViewById(R.id.btnViewProof).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("RT202611020930001", ((TextView) dialog.findViewById(R.id.tvDialogOrderNo)).getText().toString());
        assertEquals("云集好物商行 (100001)", ((TextView) dialog.findViewById(R.id.tvDialogMerchant)).getText().toString());
        assertEquals("2026110322001456780012", ((TextView) dialog.findViewById(R.id.tvDialogExternalOrderNo)).getText().toString());
        assertEquals("2026-11-03 10:05:00", ((TextView) dialog.findViewById(R.id.tvDialogSettleTime)).getText().toString());
        ImageView proof = dialog.findViewById(R.id.ivProofImage);
        // The proof image loads apart from the dialog's text fields.
        StandIn.waitFor(() -> proof.getDrawable() != null);

        dialog.findViewById(R.id.btnCopyExternalNo).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2026110322001456780012", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("外部流水单号已复制至剪贴板", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btnDialogClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyListThenRefreshShowsTheNewRecordInAnotherStateAndTheNewBalance() throws Exception {
        MainActivity activity = open("200002");
        assertEquals("共 0 条", text(activity, R.id.tvRecordCountBadge));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvWithdrawRecords).getVisibility());

        // The platform's review side adds a record in a state the app has no label for.
        JSONObject record = new JSONObject().put("settleId", 9).put("orderNo", "RT9").put("creatorTenantId", "200002")
                .put("auditStatus", "4").put("auditStatusDesc", "平台复核中").put("createTime", "2026-12-12 10:00:00");
        // data() exposes the back end's live JSON, so the appended record and the new balance are
        // served on the next request without a reset.
        backend.data().getJSONArray("records").put(record);
        // Index 1 of creators is tenant 200002, whose balance this test reads. The value 250 is
        // shown as "¥ 250.00", with two decimals.
        backend.data().getJSONArray("creators").getJSONObject(1).put("withdrawableBalance", 250);
        activity.findViewById(R.id.btnRefresh).performClick();
        // The refresh toast appears at once on the click, before any reply arrives.
        assertEquals("数据已刷新", ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> text(activity, R.id.tvRecordCountBadge).equals("共 1 条")
                && text(activity, R.id.tvAvailableBalance).equals("¥ 250.00"));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEmpty).getVisibility());
        View row = row(activity, 0);
        // For status "4", which has no label of its own, the badge shows the back end's
        // auditStatusDesc and shows neither the proof action nor the remark.
        assertEquals("平台复核中", text(row, R.id.tvStatusBadge));
        assertEquals(View.GONE, row.findViewById(R.id.layoutActionProof).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tvAuditRemark).getVisibility());
    }

    @Test
    public void logOutAsksFirstThenClearsTheSessionAndOpensLogin() {
        MainActivity activity = open("200001");
        activity.findViewById(R.id.btnLogout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出当前创作者工坊工作台吗？", shadowOf(dialog).getMessage().toString());
        // The first click only asks; the session stays until the positive button is pressed.
        assertFalse(activity.isFinishing());

        StandIn.press(dialog, DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(activity::isFinishing);
        assertEquals("", activity.getSharedPreferences(LoginActivity.PREF_NAME, Context.MODE_PRIVATE)
                .getString(LoginActivity.KEY_TENANT_ID, ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
