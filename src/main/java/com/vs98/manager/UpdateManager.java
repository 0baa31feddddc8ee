/*
 * Checks a server for a newer build of the running app, downloads the package to external storage
 * and opens the system installer for it. checkUpdate and downloadPackage each do their network
 * work on a new thread. That thread writes shared fields (new version info, update URL, progress,
 * cancel flag) and then posts a message code to mUpdateHandler, whose handleMessage turns each
 * code into one UpdateCallback call. A check must finish before downloadPackage, because the
 * download reads the mUpdateURL the check fills in. The finished download and IntsallAPK both
 * compare the package's name and signatures with the installed app before going on.
 */
package com.vs98.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager
{
    private static final String TAG = "UpdateManager";

    /**
     * Message codes posted to mUpdateHandler by the worker threads and by the timeout runnable;
     * each one selects one case in handleMessage.
     */
    private static final int UPDATE_CHECKCOMPLETED = 1;
    private static final int UPDATE_DOWNLOADING = 2;
    private static final int UPDATE_DOWNLOAD_ERROR = 3;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
    private static final int UPDATE_DOWNLOAD_CANCELED = 5;
    

    /**
     * Only versionCode is compared when deciding whether an update exists; version is just passed
     * to the callback.
     */
    class VersionInfo
    {
        public int versionCode;
        public String version;
    }

    /**
     * Filled from PackageManager in the constructor, while mNewVersionInfo is filled by the check
     * thread from the server's JSON.
     */
    private VersionInfo mCurrVersionInfo = new VersionInfo();
    private VersionInfo mNewVersionInfo = new VersionInfo();
    /**
     * Taken from the server's "url" key; it stays empty until a check parses every key, and is
     * blanked again when one is missing.
     */
    private String mUpdateURL = "";
    private String mUpdateInfo_cn;
    private String mUpdateInfo_en;

    private UpdateCallback mEventCB = null;
    private Context mContext = null;
    private Handler mUpdateHandler;
    /**
     * Percentage written by the download thread and read when UPDATE_DOWNLOADING is handled.
     */
    private int mProgress = 0;
    private Boolean mHasNewVersion = false;
    /**
     * Polled by the download loop after each write; set by cancelDownload and cleared by
     * downloadPackage.
     */
    private Boolean mCanceled = false;
    /**
     * Makes checkUpdateCompleted fire once per check, even though both the check thread and the
     * timeout can send UPDATE_CHECKCOMPLETED.
     */
    private Boolean mChekOver = false;

    /**
     * Posted with a 5 second delay by checkUpdate; if the check thread has not reported by then,
     * it reports completion with whatever mHasNewVersion holds at that moment.
     */
    private Runnable mRunnable;

    /**
     * This class never calls done; it only hands the object to the UpdateCallback through
     * setManager.
     */
    public interface UpadteUICallback{
        public void done();
    }

    public interface UpdateCallback
    {
        public void setManager(UpdateManager manager,UpadteUICallback rule);
        public void downloadProgressChanged(int progress);
        public void downloadCompleted(Boolean sucess, CharSequence errMsg);
        public void checkUpdateCompleted(Boolean hasUpdate, CharSequence curVersion);
        public void downloadCanceled();
    }

    public UpdateManager(Context context, UpadteUICallback cb,UpdateCallback callback)
    {
        this.mContext = context;
        this.mEventCB = callback;
        mCanceled = false;
        // The callback receives the manager before the installed version is read and before
        // initHandler creates the handler.
        mEventCB.setManager(this,cb);

        try{
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            mCurrVersionInfo.version = packageInfo.versionName;
            mCurrVersionInfo.versionCode = packageInfo.versionCode;
            Log.i("lh",""+ packageInfo.versionCode);
        }catch (PackageManager.NameNotFoundException e){
            Log.e("update", e.getMessage());
            // With this fallback code of 1, any server verCode above 1 counts as newer.
            mCurrVersionInfo.version = "1.0.000000";
            mCurrVersionInfo.versionCode = 1;
        }
        initHandler();
    }

    public void initHandler() {
        // The Handler binds to the looper of the thread that runs this, so every UpdateCallback
        // method runs on that thread; a thread with no looper hands them to the main thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mUpdateHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg){
                switch (msg.what) {
                    case UPDATE_CHECKCOMPLETED:
                        // Removing the pending timeout means a check that finishes in time sends
                        // no second message; if the timeout fires first, the thread's later
                        // message is absorbed by mChekOver.
                        mUpdateHandler.removeCallbacks(mRunnable);
                        if (!mChekOver) {
                            mChekOver = true;
                            mEventCB.checkUpdateCompleted(mHasNewVersion, mNewVersionInfo.version);
                        }
                        break;
                    case UPDATE_DOWNLOAD_COMPLETED:
                        mEventCB.downloadCompleted(true, "");
                        break;
                    case UPDATE_DOWNLOADING:
                        mEventCB.downloadProgressChanged(mProgress);
                        break;
                    case UPDATE_DOWNLOAD_ERROR:
                        // msg.obj holds the error text, either an exception message or the fixed
                        // signature-mismatch string from the download thread.
                        mEventCB.downloadCompleted(false, msg.obj.toString());
                        break;
                    case UPDATE_DOWNLOAD_CANCELED:
                        mEventCB.downloadCanceled();
                        break;
                }
            }
        };
        mRunnable = new Runnable() {
            public void run() {
                Log.e(TAG, "5秒超时");
                mUpdateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
            }
        };
    }

    public Context getContext()
    {
        return mContext;
    }

    public VersionInfo getNewVersion()
    {
        return mNewVersionInfo;
    }
    private VersionInfo getCurVersion()
    {
        return mCurrVersionInfo;
    }

    public String getmUpdateInfo(String lang){
        // Any lang other than exactly "zh" gets the English text; both are null until a check has
        // parsed them.
        if (lang.equals("zh"))
            return mUpdateInfo_cn;
        return mUpdateInfo_en;
    }

    private String getSavePath()
    {
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        // Returns an empty string when external storage is not mounted, and callers then build the
        // APK File from that empty parent.
        return sdCardExist ? Environment.getExternalStorageDirectory().toString() : "";
    }

    public void checkUpdate()
    {
        // Reset first so a result from an earlier check is never reported again, and this check
        // reports its own completion.
        mHasNewVersion = false;
        mChekOver = false;

        Thread checkThread = new Thread()
        {
            public void run()
            {
                Log.i(TAG, ">>>>>>>getServerVerCode() ");
                try
                {
                    // The response must be a JSON object; a network or parse failure is only
                    // logged, and completion is still reported with mHasNewVersion false.
                    String serverInfo = NetHelper.httpStringGet("http://updates.example:8080/app/appup/smart", "UTF-8");
                    Log.i(TAG, "version: " + serverInfo);
                    JSONObject info = new JSONObject(serverInfo);
                    if (info.length() > 0)
                    {
                        try
                        {
                            // verCode arrives as a string and is parsed; a missing key or
                            // non-numeric code jumps to the catch, which blanks every new-version
                            // field and sets versionCode to -1.
                            mNewVersionInfo.versionCode = Integer.parseInt(info.getString("verCode"));
                            mNewVersionInfo.version = info.getString("verName");
                            mUpdateURL = info.getString("url");
                            mUpdateInfo_cn = info.getString("detail-cn");
                            mUpdateInfo_en = info.getString("detail-en");
                            Log.i(TAG, String.format("getServerVerCode(): verCode:[%d], verName:[%s], URL:[%s]",
                                    mNewVersionInfo.versionCode, mNewVersionInfo.version, mUpdateURL));

                            // Example: installed versionCode 12 and server verCode "13" set
                            // mHasNewVersion true; "12" or lower leaves it false.
                            if (mNewVersionInfo.versionCode > mCurrVersionInfo.versionCode)
                            {
                                mHasNewVersion = true;
                                Log.i("lh",""+ mNewVersionInfo.versionCode+ mCurrVersionInfo.versionCode);
                            }
                        } catch (Exception e)
                        {
                            mNewVersionInfo.versionCode = -1;
                            mNewVersionInfo.version = "";
                            mUpdateURL = "";
                            mUpdateInfo_cn =  "";
                            mUpdateInfo_en =  "";
                        }
                    }
                } catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }

                // Reached on success and after either catch, so a failed check still reports
                // before the timeout.
                mUpdateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
            }
        };

        checkThread.start();
        // The timeout is queued right after the thread starts; UPDATE_CHECKCOMPLETED removes it.
        mUpdateHandler.postDelayed(mRunnable,5 * 1000);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and carries at
     * least one signature, and that array matches the installed package's element by element in
     * order; a failed lookup gives false.
     */
    private boolean isSignedLikeInstalledPackage(File apk)
    {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void IntsallAPK() {

        // The file on disk is tested again here, so the installer is never opened for a package
        // that fails the signature test, whatever happened after the download.
        if (!isSignedLikeInstalledPackage(new File(getSavePath(), "sv_update.apk"))) {
            Log.e(TAG, "update package signature does not match installed package");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when starting an activity from a Context that may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           uri  = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(getSavePath(), "sv_update.apk"));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }else {
            uri = Uri.fromFile(new File(getSavePath(), "sv_update.apk"));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    public void downloadPackage()
    {
        // Cleared so a cancel left over from an earlier download does not stop this one at once.
        mCanceled = false;
        Thread downLoadThread = new Thread()
        {
            public void run()
            {
                try
                {
                    URL url = new URL(mUpdateURL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int filesize = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File file = new File(getSavePath(), "sv_update.apk");
                    // Removes any package left by an earlier download before the new one is
                    // written.
                    if (file.exists()) file.delete();

                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[512];
                    int count = 0;
                    do
                    {
                        int read = is.read(buf);
                        count += read;
                        // Example: 51200 bytes read of a 102400-byte file gives 50; a progress
                        // message is posted after every read, the last one included.
                        mProgress = (int) (((float) count / filesize) * 100);
                        // 更新进度
                        mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(UPDATE_DOWNLOADING));

                        // read is -1 at end of stream; otherwise the chunk is written and the loop
                        // goes on until mCanceled is set.
                        if (read <= 0)
                        {
                            // 下载完成
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, read);
                    } while (!mCanceled);// 取消后停止下载.
                    fos.close();
                    is.close();
                    // A canceled download leaves the partial file in place and reports only the
                    // cancel.
                    if (mCanceled)
                    {
                        mUpdateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
                    }
                    else if (isSignedLikeInstalledPackage(file))
                    {
                        mUpdateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                    }
                    else
                    {
                        // A package that fails the signature test is deleted before the error is
                        // reported, so IntsallAPK finds no file to open.
                        file.delete();
                        mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR,
                                "update package signature does not match installed package"));
                    }
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                } catch (IOException e)
                {
                    e.printStackTrace();
                    mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                }
            }
        };
        downLoadThread.start();
    }

    public void cancelDownload()
    {
        // Only sets the flag; the thread sees it after its current read and write, so a progress
        // message may still arrive before downloadCanceled.
        mCanceled = true;
    }

}
