/*
 * Checks the update flow of AppHelper.checkUpdate and UpdateManager against an UpdateServer that
 * each test starts with a version code and name. Requests run on other threads while dialogs and
 * callbacks land on the Robolectric main looper. For that reason waitFor keeps idling that looper
 * and sleeping until a condition holds or eight seconds pass. offer picks the latest alert dialog
 * that is not a progress dialog, and the ended flag is set by the end callback that check hands to
 * checkUpdate. The server field is stopped after each test.
 */
package com.vs98.tsclient.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.vs98.manager.UpdateManager;
import com.vs98.stubs.UpdateServer;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.widget.MainViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The update check against the stand-in update server (stubs/hosts names it). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Null until a test starts a server; stopServer checks this before stopping it.
     */
    private UpdateServer server;
    /**
     * Set by the end callback of check; a test that runs a second check resets it by hand first.
     */
    private boolean ended;

    @Before
    public void sdCard() {
        // External storage reads as mounted in every test, so the code under test can write there;
        // the first test checks the package file is absent from that directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Polls about every 20 ms for at most 8000 ms of wall time, idling the main looper each round
     * so work posted from other threads runs. It returns the final value of the condition instead
     * of throwing, so the caller's assertTrue reports a timeout.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static AlertDialog offer() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is filtered out; the result is null both when
        // no alert was shown and when the latest one is the progress dialog.
        return dialog == null || dialog instanceof ProgressDialog ? null : dialog;
    }

    private void check() {
        // A plain Activity hosts the check, so none of MainViewActivity's own start logic runs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.checkUpdate(host, () -> ended = true);
    }

    @Test
    public void newerVersionIsOfferedAndItsUnsignedPackageRefused() throws Exception {
        server = UpdateServer.start(2, "1.0.1");
        // No check call is made here: starting MainViewActivity is expected to run the update
        // check by itself.
        Robolectric.buildActivity(MainViewActivity.class).setup();
        assertTrue(waitFor(() -> offer() != null));
        AlertDialog offer = offer();
        assertEquals("New version 1.0.1", shadowOf(offer).getTitle().toString());
        assertEquals(UpdateServer.DETAIL_EN, shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs a dialog other than the offer; the identity comparison tells the refusal
        // apart from the offer that is still recorded.
        assertTrue(waitFor(() -> offer() != offer && offer() != null));
        assertEquals("update package signature does not match installed package",
                shadowOf(offer()).getMessage().toString());
        ProgressDialog progress = null;
        // The loop keeps the last ProgressDialog among the shown dialogs; if none was shown,
        // progress stays null and the next line throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
        }
        assertFalse(progress.isShowing());
        // A reading of 99 or more shows the download ran almost to its end before the package was
        // refused.
        assertTrue(progress.getProgress() >= 99);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sv_update.apk").exists());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // A server reporting code 1 and name 1.0.0 is expected to end the check with no alert at
        // all.
        server = UpdateServer.start(1, "1.0.0");
        check();
        assertTrue(waitFor(() -> ended));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chinesePhoneGetsChineseNotesAndLaterDownloadsNothing() throws Exception {
        server = UpdateServer.start(3, "1.0.2");
        check();
        assertTrue(waitFor(() -> offer() != null));
        assertEquals(UpdateServer.DETAIL_CN, shadowOf(offer()).getMessage().toString());
        // The end callback waits on the user; it runs only once the negative button is clicked.
        assertFalse(ended);
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ended);
        // The offer is still the latest alert; had a download started, its progress dialog would
        // be latest and offer would return null.
        assertNotNull(offer());
    }

    @Test
    public void serverThatDoesNotAnswerEndsTheCheck() throws Exception {
        // Nobody listening: the request fails and the check ends at once.
        check();
        // server is still null at this point, so nothing is listening and the request fails
        // quickly.
        assertTrue(waitFor(() -> ended));

        // A server that takes the request and stays silent: the check ends at its 5 s timeout.
        ended = false;
        server = UpdateServer.startSilent();
        check();
        // The short real sleep lets the request reach the server; idling afterwards shows the
        // check is still open.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ended);
        // idleFor advances the main looper's clock by five seconds, so the timeout runs on looper
        // time rather than wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ended);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** One manager, made on a thread with no looper: it is made, answers two checks, downloads after a cancel. */
    @Test
    public void managerMadeOffTheMainThreadChecksTwiceAndDownloadsAfterACancel() throws Exception {
        server = UpdateServer.start(2, "1.0.1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Callbacks arrive from worker threads, so the list is synchronized.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        UpdateManager.UpdateCallback events = new UpdateManager.UpdateCallback() {
            public void setManager(UpdateManager manager, UpdateManager.UpadteUICallback rule) {
            }

            public void downloadProgressChanged(int progress) {
            }

            public void downloadCompleted(Boolean sucess, CharSequence errMsg) {
                got.add("downloaded " + sucess);
            }

            public void checkUpdateCompleted(Boolean hasUpdate, CharSequence curVersion) {
                got.add("checked " + curVersion);
            }

            public void downloadCanceled() {
                got.add("canceled");
            }
        };
        // A one-element array lets the lambda hand the manager back to this thread.
        UpdateManager[] made = new UpdateManager[1];
        Thread worker = new Thread(() -> made[0] = new UpdateManager(host, null, events));
        worker.start();
        // The join is limited to two seconds; if construction blocks on the looperless thread, the
        // thread is still alive and the assertion fails.
        worker.join(2000);
        assertFalse("still making the manager", worker.isAlive());

        made[0].checkUpdate();
        // Each check adds one entry, so two calls must give two entries; the second must report
        // curVersion 1.0.1.
        assertTrue(waitFor(() -> got.size() == 1));
        made[0].checkUpdate();
        assertTrue(waitFor(() -> got.size() == 2));
        assertEquals("checked 1.0.1", got.get(1));

        made[0].downloadPackage();
        // Cancelling right after starting must produce the canceled event, and a later download
        // must still complete, as the fourth entry, reported as unsuccessful.
        made[0].cancelDownload();
        assertTrue(waitFor(() -> got.contains("canceled")));
        made[0].downloadPackage();
        assertTrue(waitFor(() -> got.size() == 4));
        assertEquals("downloaded false", got.get(3));
    }
}
