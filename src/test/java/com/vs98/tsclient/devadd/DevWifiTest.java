/*
 * Exercises the Wi-Fi and LAN steps of adding a device, using Robolectric shadows for Wi-Fi,
 * location and permissions and StubCameras for the cameras. LAN search results leave out saved
 * devices. The Wi-Fi list leads to the SSID screen, which stores the network, offers its history,
 * passes the credentials to camera CABLE and then starts a search. ShareActivity is checked for
 * device and Wi-Fi QR codes and for its send intent, and the method screens route each button
 * onward. Much of this runs on worker threads, so the tests sleep in short rounds while moving the
 * main looper, through waitStarted and waitQr.
 */
package com.vs98.tsclient.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.blankj.utilcode.utils.EncryptUtils;
import com.tutk.IOTC.StubCameras;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.WlanAccountBean;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.widget.AddCameraActivity;
import com.vs98.tsclient.widget.AddDevMethodTwoActivity;
import com.vs98.tsclient.widget.ConfWiFiMethodActivity;
import com.vs98.tsclient.widget.InnerNetSearchActivity;
import com.vs98.tsclient.widget.ManAddDevActivity;
import com.vs98.tsclient.widget.SSIDActivity;
import com.vs98.tsclient.widget.ShareActivity;
import com.vs98.tsclient.widget.WifiListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** LAN search, Wi-Fi setup, share and the Wi-Fi method screens. */
@RunWith(RobolectricTestRunner.class)
public class DevWifiTest extends DevTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A LAN search run to its end (the 5 s notice); the screen stays open. */
    private InnerNetSearchActivity search() throws InterruptedException {
        // The 300 ms sleep lets the search thread answer in real time before the main clock is
        // moved past the 5 s end of the search.
        InnerNetSearchActivity search = open(InnerNetSearchActivity.class);
        Thread.sleep(300);
        advance(5000);
        return search;
    }

    private static RecyclerView found(InnerNetSearchActivity search) {
        return search.findViewById(R.id.inner_net_search_Rec);
    }

    @Test
    public void lanSearchListsUnsavedCamerasAndTapOpensTheForm() throws Exception {
        // With CAM1 saved, the search lists only CAM2, so saved devices are left out of the
        // results.
        saveDev(CAM1, "admin", "admin123", "Front door");
        InnerNetSearchActivity search = search();
        RecyclerView list = found(search);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(CAM2, text(row(list, 0), R.id.tv_dev));
        row(list, 0).findViewById(R.id.add_dev).performClick();
        ManAddDevActivity form = open(ManAddDevActivity.class, started(search, ManAddDevActivity.class));
        assertEquals(CAM2, ((EditText) form.findViewById(R.id.edt_ID)).getText().toString());

        // Once CAM2 is saved as well, the list is empty and the failed_to_seach_dev toast is
        // shown.
        saveDev(CAM2, "admin", "888888", "Garage");
        InnerNetSearchActivity none = search();
        assertEquals(0, found(none).getAdapter().getItemCount());
        assertEquals(str(R.string.failed_to_seach_dev), toast());
    }

    @Test
    public void wifiListSsidSavedWithHistoryAndHandedToTheCableCamera() throws Exception {
        // Grants coarse location and turns location and GPS on, then gives the Wi-Fi shadow two
        // scan results, all before any screen opens.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:66", "[WPA2]", -60, 2437)));

        AddCameraActivity add = open(AddCameraActivity.class);
        add.findViewById(R.id.add_btn_next).performClick();
        WifiListActivity wifiList = open(WifiListActivity.class, started(add, WifiListActivity.class));
        // The list fills after a delay on the main clock; after 1000 ms both networks are there in
        // scan order, with HomeNet at row 0.
        advance(1000);
        RecyclerView networks = wifiList.findViewById(R.id.wifi_list_recycView);
        assertEquals(2, networks.getAdapter().getItemCount());
        assertEquals("Office", text(row(networks, 1), R.id.wifi_ssid));
        row(networks, 0).performClick();
        SSIDActivity ssid = open(SSIDActivity.class, started(wifiList, SSIDActivity.class));
        EditText name = ssid.findViewById(R.id.edit_wifi_ssid);
        assertBelowTitle(ssid, R.id.edit_wifi_ssid);
        assertEquals("HomeNet", name.getText().toString());

        // Next with an empty password gives no_null; once a password is typed, the network is
        // stored, and exactly one WlanAccountBean row exists.
        ssid.findViewById(R.id.wifi_perzi_next).performClick();
        assertEquals(str(R.string.no_null), toast());
        ((EditText) ssid.findViewById(R.id.edit_user_wifi_pwd)).setText("wifi1234");
        ssid.findViewById(R.id.wifi_perzi_next).performClick();
        List<WlanAccountBean> saved = db().findAll(WlanAccountBean.class);
        assertEquals(1, saved.size());
        assertEquals("wifi1234", saved.get(0).getPwd());
        // Tapping the SSID field opens a popup whose list shows stored networks, here the one just
        // saved.
        name.performClick();
        PopupWindow history = shadowOf(app()).getLatestPopupWindow();
        RecyclerView historyList = history.getContentView().findViewById(R.id.history_list);
        assertEquals("HomeNet", text(row(historyList, 0), R.id.history_list_item_info));

        // The credentials reach CABLE from a worker, so this polls up to 100 rounds of 20 ms for
        // its wifiSsid. waitStarted then moves the main clock in 5000 ms steps until the SSID
        // screen starts InnerNetSearchActivity.
        for (int i = 0; i < 100 && StubCameras.camera(CABLE).wifiSsid == null; i++) {
            Thread.sleep(20);
        }
        Intent next = waitStarted(ssid, 5000);
        assertNotNull(next);
        assertEquals(InnerNetSearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HomeNet", StubCameras.camera(CABLE).wifiSsid);
        assertEquals("wifi1234", StubCameras.camera(CABLE).wifiPassword);
        // A fresh search must include CABLE; every row is checked because any row may hold it.
        RecyclerView lan = found(search());
        boolean listed = false;
        for (int i = 0; i < lan.getAdapter().getItemCount(); i++) {
            listed |= CABLE.equals(text(row(lan, i), R.id.tv_dev));
        }
        assertTrue(listed);
    }

    @Test
    public void shareMakesTheQrFilesAndSendsThem() throws Exception {
        // The device must be stored, because the share code is built from its stored user,
        // password and name.
        saveDev(CAM2, "admin", "888888", "Garage");
        ShareActivity share = open(ShareActivity.class, new Intent(app(), ShareActivity.class)
                .putExtra("devID", CAM2).putExtra("sharepwd", "share123"));
        // The decoded text ends in the lowercase MD5 hex of the share password rather than the
        // password itself.
        File qr = waitQr(share);
        assertEquals("p2p://admin:888888@" + CAM2 + "/Garage/"
                + EncryptUtils.encryptMD5ToString("share123").toLowerCase(), decodeQr(qr.getPath()));
        // from Android 7 (API 24) on, the file goes as a content URI
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 24 only around the click and restored in finally, so later tests
        // see the runtime's own value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            share.findViewById(R.id.tsclient_right_img).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The send is wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT. Its stream is a FileProvider URI, checked by authority and by a path
        // ending in the QR file's name.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.vs98.tsclient.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(qr.getName()));

        // With share_ssid and share_passwd instead of a device, the screen encodes the network
        // text asserted below, and no stored row is needed.
        ShareActivity wifiQr = open(ShareActivity.class, new Intent(app(), ShareActivity.class)
                .putExtra("share_ssid", "HomeNet").putExtra("share_passwd", "wifi1234"));
        assertEquals("HomeNet:wifi1234:7:", decodeQr(waitQr(wifiQr).getPath()));

        // a device no longer stored has no QR: sharing sends nothing; the closed screen is let go
        ActivityController<ShareActivity> none = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app(), ShareActivity.class).putExtra("devID", "VS98NOPE").putExtra("sharepwd", "x")).setup();
        none.get().findViewById(R.id.tsclient_right_img).performClick();
        assertNull(shadowOf(none.get()).getNextStartedActivity());
        none.pause().stop().destroy();
        assertFalse(MyApplication.activities.contains(none.get()));
    }

    /** A new password for a stored network stays in the field and goes into its row. */
    @Test
    public void newPasswordOfAStoredNetworkIsKept() throws Exception {
        // A network stored in advance makes SSIDActivity, opened with that SSID extra, fill in its
        // password.
        WlanAccountBean stored = new WlanAccountBean();
        stored.setSsid("HomeNet");
        stored.setPwd("oldpass1");
        db().save(stored);
        SSIDActivity ssid = open(SSIDActivity.class, new Intent(app(), SSIDActivity.class).putExtra("SSID", "HomeNet"));
        EditText pwd = ssid.findViewById(R.id.edit_user_wifi_pwd);
        assertEquals("oldpass1", pwd.getText().toString());
        // The new password must survive the tap on next and overwrite the existing row rather than
        // add a second one.
        pwd.setText("newpass2");
        ssid.findViewById(R.id.wifi_perzi_next).performClick();
        assertEquals("newpass2", pwd.getText().toString());
        List<WlanAccountBean> saved = db().findAll(WlanAccountBean.class);
        assertEquals(1, saved.size());
        assertEquals("newpass2", saved.get(0).getPwd());
        assertNotNull(waitStarted(ssid, 5000)); // the cable camera took it
    }

    /** The QR file the screen's worker wrote (bounded wait), once shown. */
    private static File waitQr(ShareActivity share) throws InterruptedException {
        // Same 150 by 20 ms budget as waitStarted, but it only idles the looper. The folder is
        // external files when storage is mounted, internal files otherwise. A drawable on the
        // ImageView marks the QR as done, and the last qr_ file by name is returned.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            idle();
            File[] files = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? share.getExternalFilesDir(null) : share.getFilesDir()).listFiles((d, n) -> n.startsWith("qr_"));
            if (share.<android.widget.ImageView>findViewById(R.id.share_QR).getDrawable() != null) {
                Arrays.sort(files);
                return files[files.length - 1];
            }
        }
        // Reached only when no QR image was shown within about 3 s.
        throw new AssertionError("no QR image");
    }

    @Test
    public void currentWifiGoesToTheMethodScreenWhoseMethodsWork() throws Exception {
        // The SSID is set with quotes around it, and the method screen must show it without them.
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf(wifi).setConnectionInfo(info);

        AddDevMethodTwoActivity two = open(AddDevMethodTwoActivity.class);
        assertEquals("HomeNet", text(two.getWindow().getDecorView(), R.id.wifi_ssid));
        // Next with no password gives no_null; with one, it starts ConfWiFiMethodActivity with the
        // extras SSID and PWD.
        byText(two.getWindow().getDecorView(), str(R.string.dev_next)).performClick();
        assertEquals(str(R.string.no_null), toast());
        ((EditText) two.findViewById(R.id.user_wifi_pwd)).setText("wifi1234");
        byText(two.getWindow().getDecorView(), str(R.string.dev_next)).performClick();
        Intent method = started(two, ConfWiFiMethodActivity.class);
        assertEquals("HomeNet", method.getStringExtra("SSID"));
        assertEquals("wifi1234", method.getStringExtra("PWD"));
        // A new instance shows the password just used, so the screen kept it.
        AddDevMethodTwoActivity again = open(AddDevMethodTwoActivity.class);
        assertEquals("wifi1234", ((EditText) again.findViewById(R.id.user_wifi_pwd)).getText().toString());

        ConfWiFiMethodActivity conf = open(ConfWiFiMethodActivity.class, method);
        // The QR method opens ShareActivity with the Wi-Fi extras, smartlink opens the LAN search,
        // and p2p starts nothing.
        conf.findViewById(R.id.qr_connect).performClick();
        Intent qr = started(conf, ShareActivity.class);
        assertEquals("HomeNet", qr.getStringExtra("share_ssid"));
        assertEquals("wifi1234", qr.getStringExtra("share_passwd"));
        conf.findViewById(R.id.smartlink_method).performClick();
        started(conf, InnerNetSearchActivity.class);
        conf.findViewById(R.id.p2p_connect).performClick();
        assertNull(shadowOf(conf).getNextStartedActivity());

        // lan_connect passes the credentials to CABLE from a worker and then starts the search;
        // waitStarted moves the clock 1000 ms per round.
        conf.findViewById(R.id.lan_connect).performClick();
        Intent search = waitStarted(conf, 1000);
        assertNotNull(search);
        assertEquals(InnerNetSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("HomeNet", StubCameras.camera(CABLE).wifiSsid);

        // With CABLE off the cable, the same button ends with the cable_configuration toast, which
        // is polled because a worker posts it.
        StubCameras.camera(CABLE).onCable = false;
        conf.findViewById(R.id.lan_connect).performClick();
        for (int i = 0; i < 100 && !str(R.string.cable_configuration).equals(toast()); i++) {
            Thread.sleep(20);
        }
        assertEquals(str(R.string.cable_configuration), toast());
    }
}
