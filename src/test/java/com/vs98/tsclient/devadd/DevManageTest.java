/*
 * Drives the device screens through Robolectric against the app's real database and checks both
 * what the user sees and what gets stored. One test builds the manage list from two saved rows,
 * then edits, shares with a password and deletes. It also checks the result handed back when the
 * back arrow closes the screen. Another walks the add form through its empty-field refusals, a
 * first save, and an edit with and without a change. A third feeds QR images through the scan flow
 * into the form, while two plain tests pin down share-code parsing and the share password rule.
 */
package com.vs98.tsclient.devadd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lidroid.xutils.db.sqlite.Selector;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.e.QrCodeGenerator;
import com.vs98.tsclient.widget.AddDevStepActivity;
import com.vs98.tsclient.widget.ManAddDevActivity;
import com.vs98.tsclient.widget.ManageDevActivity;
import com.vs98.tsclient.widget.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Device management, the device form and QR add, and the share code and password rules. */
@RunWith(RobolectricTestRunner.class)
public class DevManageTest extends DevTestBase {

    /**
     * Reads the row whose devID column equals id, or null when none is stored, as the delete check
     * relies on.
     */
    private static DevItem stored(String id) throws Exception {
        return db().findFirst(Selector.from(DevItem.class).where("devID", "=", id));
    }

    /**
     * Sets all four form fields in one go, so each call replaces whatever an earlier call typed;
     * an empty string leaves that field blank.
     */
    private static void fill(Activity form, String id, String user, String pass, String name) {
        ((EditText) form.findViewById(R.id.edt_ID)).setText(id);
        ((EditText) form.findViewById(R.id.edite_user_name)).setText(user);
        ((EditText) form.findViewById(R.id.edite_password)).setText(pass);
        ((EditText) form.findViewById(R.id.equipment_name)).setText(name);
    }

    /**
     * The save button has no id, so it is found by its label; the returned text is the latest
     * toast after the main looper has drained, which is how each save outcome is checked.
     */
    private static String save(Activity form) {
        byText(form.getWindow().getDecorView(), str(R.string.dev_save)).performClick();
        return toast();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void manageListsEditsSharesAndDeletes() throws Exception {
        // Both rows are stored before the screen opens, so the list is built from the database;
        // they appear in saving order, putting CAM2 at position 1.
        saveDev(CAM1, "admin", "admin123", "Front door");
        saveDev(CAM2, "admin", "888888", "Garage");
        ManageDevActivity manage = open(ManageDevActivity.class);
        RecyclerView list = manage.findViewById(R.id.dev_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Garage", text(row(list, 1), R.id.dev_item_name));
        assertEquals(CAM2, text(row(list, 1), R.id.dev_item_id));

        // Edit hands the whole DevItem over as the serializable extra devItem, not just its ID.
        row(list, 1).findViewById(R.id.dev_item_edit).performClick();
        Intent edit = started(manage, ManAddDevActivity.class);
        assertEquals(CAM2, ((DevItem) edit.getSerializableExtra("devItem")).getDevID());

        // Share first asks for a password in a dialog; nothing is started until the password
        // passes the rule tested in sharePasswordRule.
        row(list, 1).findViewById(R.id.dev_item_share).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText pwd = ask.findViewById(R.id.password);
        // Three letters are under the six-character minimum, so a pwd_err_info toast appears and
        // the same dialog is used again for the next try.
        pwd.setText("abc");
        ask.findViewById(R.id.yes).performClick();
        assertEquals(str(R.string.pwd_err_info), toast());
        pwd.setText("share123");
        ask.findViewById(R.id.yes).performClick();
        // The accepted password and the device ID travel as the extras devID and sharepwd, the
        // same pair the Wi-Fi test passes when it opens ShareActivity directly.
        Intent share = started(manage, ShareActivity.class);
        assertEquals(CAM2, share.getStringExtra("devID"));
        assertEquals("share123", share.getStringExtra("sharepwd"));

        // Deleting needs the confirm dialog; afterwards the adapter shrinks, the row is gone from
        // the database and the remaining device moves up to position 0.
        row(list, 0).findViewById(R.id.dev_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(stored(CAM1));
        assertEquals("Garage", text(row(list, 0), R.id.dev_item_name));

        manage.findViewById(R.id.tsclient_left_img).performClick(); // the title's back arrow
        assertTrue(manage.isFinishing());
        // Closing reports RESULT_OK with every deleted item in the list extra delDevList; only
        // CAM1 was deleted, so it holds one entry.
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        List<DevItem> deleted = (List<DevItem>) shadowOf(manage).getResultIntent().getSerializableExtra("delDevList");
        assertEquals(1, deleted.size());
        assertEquals(CAM1, deleted.get(0).getDevID());
    }

    @Test
    public void formRefusesEmptyAddsReportsNoChangeAndUpdates() throws Exception {
        // Opened without extras, the form is in add mode, and the ID is checked before user and
        // password.
        ManAddDevActivity form = open(ManAddDevActivity.class);
        assertBelowTitle(form, R.id.edt_ID);
        assertEquals(str(R.string.dev_id_not_null), save(form));
        // A blank user or a blank password each give the no_null toast; the name is blank on every
        // try, so it is not required.
        fill(form, CAM2, "", "888888", "");
        assertEquals(str(R.string.no_null), save(form));
        fill(form, CAM2, "admin", "", "");
        assertEquals(str(R.string.no_null), save(form));
        fill(form, CAM2, "admin", "888888", "");
        // With a blank name, the saved device takes its ID as its name, and NetDevManager now
        // knows the device too.
        assertEquals(str(R.string.add_the_device_done), save(form));
        DevItem dev = stored(CAM2);
        assertEquals(CAM2, dev.getDevName());
        assertTrue(NetDevManager.getInstance().devExist(CAM2));

        // Edit (from the manage list): the id is locked, the rest can change.
        ManAddDevActivity edit = open(ManAddDevActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ManAddDevActivity.class).putExtra("devItem", dev));
        // Opening with the stored item puts the form in edit mode: the ID field is disabled and
        // saving unchanged values gives no_updelete. A changed name then updates the same row
        // rather than adding one, as the count of 1 shows.
        assertFalse(edit.findViewById(R.id.edt_ID).isEnabled());
        assertEquals(str(R.string.no_updelete), save(edit));
        ((EditText) edit.findViewById(R.id.equipment_name)).setText("Garage");
        assertEquals(str(R.string.updelete_successfully), save(edit));
        assertEquals("Garage", stored(CAM2).getDevName());
        assertEquals(1, db().findAll(DevItem.class).size());
    }

    @Test
    public void qrShareCodeFillsTheFormAndBadCodeIsRefused() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "seen.png");
        QrCodeGenerator.createQrCodeFile("p2p://admin:888888@" + CAM2 + "/Garage/0123abcd", 400, 400,
                null, png.getPath(), 2);
        // The QR button starts the scanner for a result; scanInto answers it with this image, and
        // the screen then starts the form carrying the parsed fields.
        AddDevStepActivity choose = open(AddDevStepActivity.class);
        choose.findViewById(R.id.qr_connect).performClick();
        scanInto(choose, png.getPath());
        Intent formIntent = started(choose, ManAddDevActivity.class);
        ManAddDevActivity form = open(ManAddDevActivity.class, formIntent);
        assertEquals(CAM2, text(form, R.id.edt_ID));
        assertEquals("admin", text(form, R.id.edite_user_name));
        assertEquals("888888", text(form, R.id.edite_password));
        assertEquals("Garage", text(form, R.id.equipment_name));

        // The form's own scan icon, with a code that is not a share code.
        QrCodeGenerator.createQrCodeFile("http://example.com/x", 400, 400, null, png.getPath(), 2);
        form.findViewById(R.id.image_scan).performClick();
        scanInto(form, png.getPath());
        assertEquals(str(R.string.Unsupported_format), toast());
        assertEquals("admin", text(form, R.id.edite_user_name));
    }

    /**
     * Reads from the activity's whole decor view, so any view in the window is found.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void shareCodeForms() {
        assertArrayEquals(new String[]{"admin", "pw", "ID1", "Door/ab12"},
                AppHelper.parseQRCode("p2p://admin:pw@ID1/Door/ab12"));
        assertArrayEquals(new String[]{"admin", "", "ID1", ""}, AppHelper.parseQRCode("p2p://admin:@ID1"));
        assertArrayEquals(new String[]{"u", "p:q", "ID1", "/x"}, AppHelper.parseQRCode("p2p://u:p:q@ID1//x"));
        assertNull(AppHelper.parseQRCode("admin:pw@ID1/Door/ab12"));
        assertNull(AppHelper.parseQRCode("p2p://adminpw@ID1/Door"));
        assertNull(AppHelper.parseQRCode("p2p://admin@ID1:x/Door"));
        assertNull(AppHelper.parseQRCode(null));
    }

    @Test
    public void sharePasswordRule() {
        // Accepts 6 to 16 letters and digits: 16 characters pass, while 5 and 17 fail, as do a
        // space, a hyphen, the empty string and null.
        assertTrue(AppHelper.isValid("abc123"));
        assertTrue(AppHelper.isValid("ABCdef1234567890"));
        assertFalse(AppHelper.isValid("abc12"));
        assertFalse(AppHelper.isValid("abcdef12345678901"));
        assertFalse(AppHelper.isValid("abc 123"));
        assertFalse(AppHelper.isValid("abc-123"));
        assertFalse(AppHelper.isValid(""));
        assertFalse(AppHelper.isValid(null));
    }
}
