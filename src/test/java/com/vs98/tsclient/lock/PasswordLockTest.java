/*
 * Tests the PIN screen in PwdActivity under Robolectric by pressing its keypad buttons by id and
 * then checking the four digit slots, the latest toast, the protection checkbox, the keypad's
 * visibility and the "conf" preferences that hold the "protect" flag and the "pwd" PIN. The
 * helpers share the activity field that open() sets, so open() must run before type, delete,
 * slots, box or keypadShown. protect() seeds the preferences before a screen is built, so that
 * screen starts by asking for the PIN. The last test pauses and resumes the screen to check the
 * lock dialog shown on return, together with the application's unlocked flag.
 */
package com.vs98.tsclient.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.widget.PwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN screen (set, mismatch, verify, off) and the lock dialog when the app returns. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {
    /**
     * Indexed by digit value, so KEYS[d] is the button for digit d, and type() depends on this
     * order.
     */
    private static final int[] KEYS = {R.id.btn_preset_0, R.id.btn_preset_1, R.id.btn_preset_2,
            R.id.btn_preset_3, R.id.btn_preset_4, R.id.btn_preset_5, R.id.btn_preset_6,
            R.id.btn_preset_7, R.id.btn_preset_8, R.id.btn_preset_9};

    private PwdActivity activity;

    /**
     * The preferences that the screen reads and writes, used both to seed state and to check what
     * was saved.
     */
    private SharedPreferences conf() {
        return MyApplication.getAppContext().getSharedPreferences("conf", Context.MODE_PRIVATE);
    }

    private void protect(String pin) {
        // commit() writes synchronously, so the PIN is stored before a later open() builds the
        // screen.
        conf().edit().putBoolean("protect", true).putString("pwd", pin).commit();
    }

    private ActivityController<PwdActivity> open() {
        // setup() runs create, start and resume, and idling the main looper then runs any UI work
        // the screen posted before the first assertion.
        ActivityController<PwdActivity> controller = Robolectric.buildActivity(PwdActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Maps a character to its key, so '7' becomes KEYS[7]; any non-digit character gives
            // an index outside 0 to 9 and throws ArrayIndexOutOfBoundsException.
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private void delete(int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.btn_preset_del).performClick();
        }
    }

    /**
     * Joins the text of the four slots; judging by the assertions an empty slot shows "__", so one
     * typed 5 reads "5______" and no digits read "________".
     */
    private String slots() {
        int[] ids = {R.id.one, R.id.two, R.id.three, R.id.four};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(((TextView) activity.findViewById(id)).getText());
        }
        return shown.toString();
    }

    private CheckBox box() {
        return activity.findViewById(R.id.password_protection);
    }

    private boolean keypadShown() {
        return activity.findViewById(R.id.keyboard).getVisibility() == View.VISIBLE;
    }

    private String toast() {
        // Gives null when no toast has been shown, so tests can compare it directly with a string
        // resource.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void setsPinTwiceThenTurnsItOff() {
        open();
        // With no PIN saved, the keypad stays hidden until the box is ticked.
        assertFalse(keypadShown());
        box().setChecked(true);
        assertTrue(keypadShown());
        type("1234");
        assertEquals("1234", slots());
        assertEquals(activity.getString(R.string.next_pwd),
                ((TextView) activity.findViewById(R.id.input_hint_next)).getText().toString());
        // Four digits turn the hint into a "next" prompt, and tapping it clears the slots for the
        // confirmation entry.
        activity.findViewById(R.id.input_hint_next).performClick();
        assertEquals("________", slots());
        type("1234");
        // A matching confirmation saves both keys, keeps the box ticked and hides the keypad.
        assertEquals(activity.getString(R.string.set_pwd_ok), toast());
        assertTrue(conf().getBoolean("protect", false));
        assertEquals("1234", conf().getString("pwd", null));
        assertTrue(box().isChecked());
        assertFalse(keypadShown());

        box().setChecked(false);
        assertFalse(conf().getBoolean("protect", true));
        // Turning protection off stores an empty PIN rather than removing the key, which is why
        // the default null is not returned.
        assertEquals("", conf().getString("pwd", null));
        // Setting it again starts from empty slots that take digits.
        box().setChecked(true);
        type("5");
        assertEquals("5______", slots());
    }

    @Test
    public void mismatchedConfirmationSavesNothingAndBackCancelsSetup() {
        open();
        box().setChecked(true);
        type("1234");
        activity.findViewById(R.id.input_hint_next).performClick();
        type("5678");
        // A confirmation that does not match saves nothing and keeps the keypad up so the entry
        // can be corrected.
        assertEquals(activity.getString(R.string.no_match_pwd), toast());
        assertFalse(conf().getBoolean("protect", false));
        assertTrue(keypadShown());
        // Extra digits are ignored until deleted; the corrected entry then saves.
        type("9");
        assertEquals("5678", slots());
        delete(4);
        assertEquals("________", slots());
        type("1234");
        assertEquals("1234", conf().getString("pwd", null));

        box().setChecked(false);
        box().setChecked(true);
        type("12");
        // Backing out during setup keeps the screen open but drops the partial entry, unticks the
        // box and hides the keypad.
        activity.onLeftClick();
        assertFalse(activity.isFinishing());
        assertFalse(keypadShown());
        assertFalse(box().isChecked());
        assertEquals("________", slots());
        assertFalse(conf().getBoolean("protect", false));
    }

    @Test
    public void protectedScreenAsksForPinBeforeTheBox() {
        protect("2580");
        // With unlocked already true, opening the screen shows no lock dialog (the last test
        // checks this), so only the PIN screen is exercised here.
        MyApplication.getInstance().unlocked = true;
        open();
        assertTrue(keypadShown());
        assertEquals(View.GONE, box().getVisibility());
        // The last digit is wrong, so the PIN is refused; deleting it and typing 0 then gives the
        // saved 2580, which shows the box ticked.
        type("2581");
        assertEquals(activity.getString(R.string.no_match_pwd), toast());
        assertEquals(View.GONE, box().getVisibility());
        delete(1);
        type("0");
        assertEquals(View.VISIBLE, box().getVisibility());
        assertTrue(box().isChecked());
        box().setChecked(false);
        assertFalse(conf().getBoolean("protect", true));

        // Leaving while the PIN is asked closes the screen.
        protect("2580");
        open();
        activity.onLeftClick();
        assertTrue(activity.isFinishing());
    }

    private Dialog lockDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Counts the latest dialog only when it has a password field, so any other dialog reads as
        // null.
        return dialog != null && dialog.findViewById(R.id.password) != null ? dialog : null;
    }

    private void background(ActivityController<?> controller) {
        // Stopping and then restarting the controller stands for leaving the app and coming back,
        // and idling lets the screen show its dialog.
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void returningAppAsksForPinAndRefusesEmptyOrWrong() {
        protect("1234");
        MyApplication.getInstance().unlocked = true;
        ActivityController<PwdActivity> controller = open();
        assertNull(lockDialog());

        background(controller);
        Dialog dialog = lockDialog();
        assertTrue(dialog.isShowing());
        // Back does not dismiss the lock dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        EditText pin = dialog.findViewById(R.id.password);
        View yes = dialog.findViewById(R.id.yes);
        // An empty entry is refused with the no_null toast before any comparison is made.
        yes.performClick();
        assertEquals(activity.getString(R.string.no_null), toast());
        pin.setText("4321");
        yes.performClick();
        assertEquals(activity.getString(R.string.no_match_pwd), toast());
        assertTrue(dialog.isShowing());

        // Leaving again while it asks leaves no second dialog behind once the PIN is given.
        background(controller);
        Dialog again = lockDialog();
        ((EditText) again.findViewById(R.id.password)).setText(" 1234 ");
        again.findViewById(R.id.yes).performClick();
        assertFalse(again.isShowing());
        // Both the first and the second dialog close once the PIN is right.
        assertFalse(dialog.isShowing());
        assertTrue(MyApplication.getInstance().unlocked);

        // A screen recreated for a configuration change is no return: it stays unlocked.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.getInstance().unlocked);

        // Unlocked, a return asks again, on a new dialog.
        background(controller);
        // After unlocking, the next return builds a fresh dialog rather than reshowing the one
        // that was dismissed.
        assertNotSame(again, lockDialog());
        assertTrue(lockDialog().isShowing());
    }
}
