package com.vs98.tsclient.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.utils.EncryptUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.QrCodeGenerator;

import java.io.File;

public class ShareActivity extends TsclientBaseActivity{
    private static final String TAG = "ShareActivity";
    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    TextView shareInfoText;
    TextView qrButton;
    ImageView qrImage;
    /**
     * Built in initViews before the worker starts. Thread.start guarantees the worker sees the
     * finished contents.
     */
    StringBuilder qrContent;
    /**
     * Stays null when initViews returns early because no device matched.
     */
    String qrFilePath;

    @Override
    public void initData() {
        shareInfoText = (TextView) findView(R.id.share_info);
        qrButton = (TextView) findView(R.id.add_btn_qr);
        qrButton.setOnClickListener(this);
        super.setMiddleText(R.string.share);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_btn_qr:
                startActivity(new Intent(this, InnerNetSearchActivity.class));
                break;
            case R.id.tsclient_right_img:
                // Without "share_ssid" the right image shares the QR image; with it, the right
                // image closes all activities.
                if (getIntent().getStringExtra("share_ssid") == null) {
                    onRightClick();
                } else {
                    super.finishAllActivities();
                }
                break;
            case R.id.tsclient_left_img:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initViews() {
        // Whether the "share_ssid" extra is present decides the payload. The worker thread also
        // captures this value, which requires it to be effectively final.
        boolean shareMode = getIntent().getStringExtra("share_ssid") != null;
        qrImage = (ImageView) findView(R.id.share_QR);
        qrContent = new StringBuilder();
        if (shareMode) {
            super.setMiddleText(R.string.Wired_mode_qr);
            shareInfoText.setText(getResources().getString(R.string.scan_qr));
            qrButton.setOnClickListener(this);
            // For example, share_ssid "Home" and share_passwd "abc" give "Home:abc:7:". A missing
            // share_passwd is appended as the text "null".
            qrContent.append(getIntent().getStringExtra("share_ssid"))
                    .append(":")
                    .append(getIntent().getStringExtra("share_passwd"))
                    .append(":7:");
        } else {
            super.setRightImage(R.drawable._selector_share);
            qrButton.setVisibility(View.GONE);
            DbUtils db = DatabaseHelper.getDatabase(this);
            DevItem device;
            try {
                // A DbException is handled like a missing row.
                device = db.findFirst(Selector.from(DevItem.class).where("devID", "=", getIntent().getStringExtra("devID")));
            } catch (DbException e) {
                e.printStackTrace();
                device = null;
            }
            if (device == null) {
                return;
            }
            qrContent.append("p2p://")
                    .append(device.getUser())
                    .append(":")
                    .append(device.getPass())
                    .append("@")
                    .append(device.getDevID())
                    .append("/" + device.getDevName() + "/")
                    .append(EncryptUtils.encryptMD5ToString(getIntent().getStringExtra("sharepwd")).toLowerCase());
        }
        // The millisecond timestamp gives each opening of the screen its own file name.
        qrFilePath = getSaveDir(this) + File.separator + "qr_" + System.currentTimeMillis() + ".png";

        Log.d(TAG, "initView: " + qrContent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Generation runs off the main thread. The file is decoded and shown on the UI
                // thread only when createQrCodeFile returns true; otherwise the ImageView stays
                // empty.
                boolean result = QrCodeGenerator.createQrCodeFile(qrContent.toString(),
                        800, 800, null, qrFilePath, shareMode ? 2 : 8);
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImage.setImageBitmap(BitmapFactory.decodeFile(qrFilePath));
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Prefers the app's external files directory when storage is mounted. getExternalFilesDir can
     * still return null, so the internal files directory is the fallback in both cases.
     */
    private String getSaveDir(Context context) {
        String cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                cacheDir = external.getAbsolutePath();
                return cacheDir;
            }
        }
        cacheDir = context.getFilesDir().getAbsolutePath();
        return cacheDir;
    }

    @Override
    public void onRightClick() {
        if (qrFilePath == null) { // no device, no QR image
            return;
        }
        File qrcodeFile = new File(qrFilePath);
        // If the worker has not finished writing the file, or writing failed, the click does
        // nothing.
        if (qrcodeFile.exists()) {
            Intent intent = new Intent();
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(qrcodeFile);
                intent.setAction(Intent.ACTION_SEND);
            } else {
                uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        qrcodeFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setAction(Intent.ACTION_SEND);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.share_to)));
        }
    }
}
