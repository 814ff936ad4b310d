/*
 * Tests the payment setting screen, opened from the dashboard's button, against StandIn's back
 * end. The tests cover uploading a picked QR image and saving the payee so the creator's record on
 * the back end changes, loading an account that is already saved, and the save checks for a blank
 * payee name or no QR code. The image picker is simulated: bytes are registered for a content Uri
 * with the shadow content resolver, and a result is fed back to the activity.
 */
package com.ralnoro.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import backend.CreatorBackend;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentSettingActivityTest {
    private CreatorBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.startWithoutUpdate();
    }

    /** Opens the setting from the dashboard's button, and waits for the saved account to load. */
    private static PaymentSettingActivity open(String tenantId) {
        PaymentSettingActivity activity = MainActivityTest.openFromDashboard(tenantId, R.id.btnSettingPayment, PaymentSettingActivity.class);
        // Relies on the screen having shown a dialog while it loads the saved account, and returns
        // once that dialog has closed.
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void uploadedQrCodeAndPayeeAreSavedOnTheStandIn() throws Exception {
        PaymentSettingActivity activity = open("200001");
        activity.findViewById(R.id.btnUploadAlipayQr).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // From here on, any read of the picked Uri through the content resolver returns the sample
        // PNG's bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/files/qr-sample.png"))));
        // The returned Intent carries the picked Uri as its data, as a gallery pick would report
        // it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        StandIn.waitFor(() -> "支付宝收款码上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        ImageView qr = activity.findViewById(R.id.ivAlipayQr);
        StandIn.waitFor(() -> qr.getDrawable() != null);

        // The spaces around the name are typed on purpose; the stored payeeName checked below has
        // them trimmed.
        setText(activity, R.id.etPayeeName, " 林青禾 ");
        setText(activity, R.id.etAlipayAccount, "qinghe@example.com");
        activity.findViewById(R.id.btnSavePaymentConfig).performClick();
        StandIn.waitFor(activity::isFinishing);
        assertEquals("收款档案保存成功！", ShadowToast.getTextOfLatestToast());
        // Index 0 of creators is tenant 200001. Only its Alipay code was uploaded, so its WeChat
        // code stays an empty string.
        JSONObject creator = backend.data().getJSONArray("creators").getJSONObject(0);
        assertEquals("林青禾", creator.getString("payeeName"));
        assertEquals("qinghe@example.com", creator.getString("alipayAccount"));
        // The stored path starts with the channel and the tenant id; the rest of the file name is
        // not fixed.
        assertTrue(creator.getString("alipayQrCode").startsWith("/files/qr-alipay-200001-"));
        assertEquals("", creator.getString("wechatQrCode"));
    }

    @Test
    public void savedAccountLoadsAndSaveRefusesAMissingPayeeOrQrCode() {
        PaymentSettingActivity configured = open("200002");
        assertEquals("周山岚", ((EditText) configured.findViewById(R.id.etPayeeName)).getText().toString());
        assertEquals("shanlan@example.com", ((EditText) configured.findViewById(R.id.etAlipayAccount)).getText().toString());
        ImageView qr = configured.findViewById(R.id.ivAlipayQr);
        StandIn.waitFor(() -> qr.getDrawable() != null);
        setText(configured, R.id.etPayeeName, "  ");
        configured.findViewById(R.id.btnSavePaymentConfig).performClick();
        // The screen refuses a blank name by itself, so the toast is there right after the click.
        assertEquals("请输入收款人真实姓名", ShadowToast.getTextOfLatestToast());

        PaymentSettingActivity empty = open("200001");
        setText(empty, R.id.etPayeeName, "林青禾");
        empty.findViewById(R.id.btnSavePaymentConfig).performClick();
        assertEquals("请至少上传一张支付宝或微信收款二维码", ShadowToast.getTextOfLatestToast());
        // A cancelled pick uploads nothing.
        empty.findViewById(R.id.btnUploadWechatQr).performClick();
        // A cancelled result with no data intent shows no upload dialog and leaves the earlier
        // refusal as the latest toast.
        shadowOf(empty).receiveResult(shadowOf(empty).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("请至少上传一张支付宝或微信收款二维码", ShadowToast.getTextOfLatestToast());
    }
}
