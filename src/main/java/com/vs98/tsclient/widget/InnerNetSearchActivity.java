/*
 * Searches the local network for devices, lists those not already saved, and opens
 * ManAddDevActivity with the devID of a tapped row. initListeners reads the saved devices from the
 * database and starts a thread running NetUtils.lanSearchStart. Its callback puts each unsaved
 * device into the shared devices map under a lock and posts message -2, and the handler rebuilds
 * the adapter's list from the map on the main thread. A swipe refresh restarts the search only
 * when the previous thread has ended, and onDestroy stops the search and drops pending messages.
 */
package com.vs98.tsclient.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.DeviceListAdapter;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.base.ItemInfo;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.customview.LoadingDialog;
import com.vs98.tsclient.d.DividerItemDecoration2;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.vscore.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InnerNetSearchActivity extends TsclientBaseActivity implements SwipeRefreshLayout.OnRefreshListener, DeviceListAdapter.DeviceClickListener {


	private DeviceListAdapter adapter;
    private RecyclerView recyclerView;
	private Thread searchThread;
    private LoadingDialog loadingDialog;

    /**
     * Keyed by device ID, so a device reported more than once replaces its earlier entry instead
     * of adding a row. Guarded by its own lock, as the search callback and the handler use it from
     * different threads.
     */
    private Map<String, ItemInfo> devices = new HashMap<String, ItemInfo>();
    private SwipeRefreshLayout refreshLayout;
    /**
     * Loaded again at each search start, so devices saved in the meantime are filtered out of
     * later results.
     */
    private List<DevItem> savedDevices = null;

    @Override
    public int getLayoutId() {
        return R.layout.activity_inner_net_search;
    }

    @Override
    public void initData() {
        super.setMiddleText(R.string.local_seach);

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_dev_swiperefresh);
        recyclerView = (RecyclerView) findViewById(R.id.inner_net_search_Rec);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_dev_swiperefresh);
        refreshLayout.setOnRefreshListener(this);

        adapter = new DeviceListAdapter(this);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration2(this, DividerItemDecoration2.HORIZONTAL));
        recyclerView.setAdapter(adapter);

        loadingDialog.showMessageFor(R.string.scanning, 4000);
    }

    @Override
    public void initListeners() {
        DbUtils dbUtils = DatabaseHelper.getDatabase(this);
        try {
            savedDevices = dbUtils.findAll(DevItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetUtils.lanSearchStart(4000, new NetUtils.CBScanEvent(){
                    @Override
                    public void onEvent(String cid, String dev_name, int dev_type,
                                        String ver_t, String local_addr, int is_wifi, int onLine) {
                        synchronized (devices) {
                            // Saved devices are skipped and post no message.
                            if (!isSaved(cid)) {
                                devices.put(cid, new ItemInfo(cid, dev_name, dev_type, ver_t, local_addr));
                                handler.sendEmptyMessage(-2);
                            }
                        }
                    }
                });
            }
        });
		searchThread.start();

		// A message 5 seconds after the start refreshes the list and shows the no-device toast
		// even if the search callback never fires.
		handler.sendEmptyMessageDelayed(-2, 5000);
	}

	private boolean isSaved(String devId) {
        // 数据库表不存在或读取失败时列表为空
        if (savedDevices == null) {
            return false;
        }
        // Linear scan that compares device IDs with equals and stops at the first match.
        for (DevItem devItem : savedDevices) {
            if (devItem.getDevID().equals(devId)) {
                return  true;
            }
        }
        return false;
    }


    @Override
    public void onDeviceClick(View v, String devID) {
        Intent intent = new Intent();
        intent.setClass(this, ManAddDevActivity.class);
        intent.putExtra("devID", devID);
        startActivity(intent);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -2:
                    // The loading dialog closes on the first -2 message, whether it comes from a
                    // found device or from the 5 second timer.
                    loadingDialog.dismiss();

                    synchronized (devices) {
                        if (devices.isEmpty()) {
                            ToastUtils.showShortToastSafe(R.string.failed_to_seach_dev);
                        }

                        // A new list copied from the map values is passed to the adapter, so the
                        // order follows the HashMap and not the order of discovery.
                        List<ItemInfo> items = new ArrayList<ItemInfo>();
                        items.addAll(devices.values());
                        adapter.setDevices(items);

                        adapter.notifyDataSetChanged();

                    }
                    break;
            }
        }
    };

    @Override
    public void onRightClick() {
        super.finishAllActivities();

    }

    @Override
    protected void onDestroy() {
        NetUtils.lanSearchStop();
        // Passing null clears every pending message, including the 5 second one.
        handler.removeCallbacksAndMessages(null);
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // The devices map is not cleared, so devices found by earlier searches stay listed. A
        // refresh while a search is still running only shows the toast.
        if (!searchThread.isAlive()) {
            initListeners();
        }

        // The spinner stops after a fixed second, whether or not the search has finished.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShortToastSafe(R.string.refresh);
                refreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

}
