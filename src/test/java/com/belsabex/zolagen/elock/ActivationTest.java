/*
 * Robolectric tests of the activation screen: each test types a code, presses Activate and checks
 * what follows. That is either the saved user, phone and lock settings and the move to the main
 * screen, or the toast or dialog that refuses the code. The shared LockServer logs every request
 * as URL, a space, then the body, so tests can assert both what the app sent and that nothing was
 * sent.
 */
package com.belsabex.zolagen.elock;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: activation, and the rules that refuse a code. */
public class ActivationTest extends AppTestCase {

    /**
     * A fresh activation screen is built on each call, so one test may enter several codes in
     * turn; the latest toast is what the next assertion reads.
     */
    private ActivateActivity enter(String code) {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtCode)).setText(code);
        activity.findViewById(R.id.btnActivate).performClick();
        return activity;
    }

    @Test
    public void codeFromServerActivatesAndOpensMainScreen() throws Exception {
        ActivateActivity activity = enter(CODE);

        // The smiley shows on success while no activity has been started yet; MainActivity is only
        // started once the screen is finishing.
        await(() -> activity.findViewById(R.id.smileyImage).getVisibility() == View.VISIBLE);
        // The body carries PHONE_MAC and the typed code as form fields.
        assertEquals("http://api.doorlock.example/api/activate mac=" + PHONE_MAC + "&token=" + CODE, server.requests.get(0));
        assertEquals(USER_ID, SettingsManager.getUserId(app));
        assertEquals(PHONE_MAC, SettingsManager.getMac(app));
        assertEquals(LOCK_MAC, SettingsManager.getLockMac(app));
        assertEquals(LOCK_ID, SettingsManager.getLockIdentifier(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtAwesome).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void malformedCodesAreRefusedBeforeAnyRequest() throws Exception {
        enter("");
        assertEquals("You have not entered the activation code.", ShadowToast.getTextOfLatestToast());
        // Seven characters, one short of CODE, is refused on the phone; the empty request log
        // afterwards shows neither malformed code was posted.
        enter("K7Q2M9X");
        assertEquals("You have entered the activation code wrongly.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void serverRefusalsShowTheirOwnToasts() throws Exception {
        enter("ZZZZZZZZ");
        awaitToast("Wrong activation code.");

        // Two other phones first use the same code directly through HttpHelper, so this phone's
        // attempt is the third and is refused, leaving no phone MAC stored.
        for (String phone : new String[]{"aaaaaaaaaaaa0000", "bbbbbbbbbbbb0000"}) {
            HttpHelper.excutePost("http://api.doorlock.example/api/activate", "mac=" + phone.substring(0, 12) + "&token=P3L8R6T1");
        }
        enter("P3L8R6T1");
        awaitToast("You cannot activate the application more than twice with the same activation code.");
        assertNull(SettingsManager.getMac(app));
    }

    @Test
    public void noReplyShowsFailure() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Proxy port 1 leaves the request without a reply; the finally block restores the old port
        // so later tests reach the server again.
        System.setProperty("http.proxyPort", "1");
        try {
            enter(CODE);
            awaitToast("Activation failed. Please try again later.");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertNull(SettingsManager.getMac(app));
    }

    @Test
    public void noNetworkShowsDialog() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes CommonMethods.isNetworkAvaliable return false, so the dialog
        // is expected and no request.
        shadowOf(manager).setActiveNetworkInfo(null);
        enter(CODE);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You need an Internet connection to activate the application", shadowOf(dialog).getMessage().toString());
        assertEquals("Try again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(server.requests.isEmpty());
    }
}
