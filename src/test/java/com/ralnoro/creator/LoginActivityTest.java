/*
 * Drives LoginActivity against the CreatorBackend that StandIn starts and resets before each test.
 * The tests cover routing between login and dashboard by saved session, form checks that refuse
 * input without sending a request, a successful login that stores the session, and a refused
 * password. Clicking the button returns at once, so the form's own checks are read straight after
 * typeAndLogIn. Outcomes that need the back end's reply go through StandIn.waitFor instead.
 */
package com.ralnoro.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    private LoginActivity typeAndLogIn(String tenantId, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.etTenantId)).setText(tenantId);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void savedSessionSkipsLoginAndNoSessionLeadsToLogin() {
        // Robolectric starts each test with empty preferences, so no session is saved here and
        // MainActivity finishes into LoginActivity.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // StandIn.logIn writes only the tenant id, and that is enough for LoginActivity to skip
        // its form and go straight on to MainActivity.
        StandIn.logIn("200001");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formChecksStopBeforeTheNetwork() {
        // Each row holds the typed id, the typed password and the expected toast. Ids 200000 and
        // 200501 sit one past each end of the allowed range, and a password made only of spaces
        // counts as empty.
        String[][] cases = {
                {"", "pw", "请输入创作者专属用户识别码"},
                {"200000", "pw", "用户识别码不在创作者合法号段范围 (200001~200500)"},
                {"200501", "pw", "用户识别码不在创作者合法号段范围 (200001~200500)"},
                {"2000a1", "pw", "用户识别码格式不正确，必须为纯数字"},
                {"200001", "   ", "请输入安全登录密码"},
        };
        for (String[] c : cases) {
            LoginActivity activity = typeAndLogIn(c[0], c[1]);
            // The typed id is the assertion message, so a failing row names itself. No started
            // activity shows that the check stopped the login.
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void logInThroughTheStandInSavesTheSessionAndOpensTheDashboard() {
        LoginActivity activity = typeAndLogIn("200001", "creator2026");
        StandIn.waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(LoginActivity.PREF_NAME, Context.MODE_PRIVATE);
        assertEquals("200001", prefs.getString(LoginActivity.KEY_TENANT_ID, ""));
        assertEquals("青禾手作创作者工坊", prefs.getString(LoginActivity.KEY_COMPANY_NAME, ""));
        assertEquals("林青禾", prefs.getString(LoginActivity.KEY_CONTACT_USER, ""));
        // Only the token's prefix is fixed; whatever follows the tenant id is not checked.
        assertTrue(prefs.getString(LoginActivity.KEY_TOKEN, "").startsWith("creator-200001-"));
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndStays() {
        LoginActivity activity = typeAndLogIn("200001", "wrong");
        StandIn.waitFor(() -> "创作者识别码或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
