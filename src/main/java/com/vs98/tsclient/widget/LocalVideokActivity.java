/*
 * Shows locally recorded videos grouped by the distinct dates stored in the VideoModel table, and
 * lets the user play, delete one, or select several for deletion. VideoDateGroupAdapter reports
 * checks, taps and long clicks back to this activity, which keeps the selected paths in
 * selectedPaths. The title bar drives the flow: one action toggles selection mode through
 * initTitle and the other confirms and deletes the selection. Each deletion removes the database
 * row and then its video and picture files, after which the date list is queried again and handed
 * to the adapter.
 */
package com.vs98.tsclient.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.VideoDateGroupAdapter;
import com.vs98.tsclient.base.BaseActivity;
import com.vs98.tsclient.bean.VideoImageBean;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.database.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频
 */
public class LocalVideokActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Paths of the currently checked videos, kept free of duplicates by updateSelection; cleared
     * on every mode switch and after a bulk delete.
     */
    List<String> selectedPaths = new ArrayList<String>();
    /**
     * Flipped only in initTitle, together with adapter.editMode, so both start false and stay
     * equal there.
     */
    boolean isEditMode = false;
    VideoDateGroupAdapter adapter;
    private TextView leftTitleView;

    @Override
    public void initViews() {
        recyclerView = (RecyclerView) findView(R.id.rec_video_recyclerview);
        leftTitleView = (TextView) findView(R.id.tv_left_title);
    }

    @Override
    public void initData() {
        titleBar.setMiddleText(R.string.local_video);
        titleBar.setRightText(R.string.choose);
        titleBar.refreshView();
    }

    @Override
    public void initListeners() {
        // The adapter is created here, so initTitle and the title actions rely on initListeners
        // having run first.
        adapter = new VideoDateGroupAdapter(this);
        adapter.setDates(loadDateList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        adapter.setListener(new VideoDateGroupAdapter.VideoDateGroupListener() {
            @Override
            public void onVideoChecked(VideoImageBean video) {
                updateSelection(video);
            }

            @Override
            public void onVideoClick(View view, List<VideoImageBean> list, int position) {
                // Outside selection mode a tap opens playback; in selection mode the tap does
                // nothing here and checks arrive through onVideoChecked instead.
                if (!isEditMode) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The tapped bean is passed whole as a Parcelable under the key "GLdata" for
                    // the playback screen.
                    bundle.putParcelable("GLdata", list.get(position));
                    intent.putExtras(bundle);
                    intent.setClass(LocalVideokActivity.this, LocalPlayBackActivity.class);
                    LocalVideokActivity.this.startActivity(intent);
                }
            }

            /**
             * 删除视频并刷新列表
             */
            @Override
            public void onVideoLongClick(View view, String videoPath) {
                deleteVideo(videoPath);
                // Dates are re-queried because removing a date's last video drops that date from
                // the distinct list.
                adapter.setDates(loadDateList());
                adapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * Toggles selection mode, choosing the branch from adapter.editMode: entering swaps the right
     * text to "no" and puts the "del" text where the back arrow was; leaving restores "choose" and
     * the back arrow.
     */
    public void initTitle() {
        if (!adapter.editMode) {
            adapter.setEditMode(true);
            titleBar.setRightText(R.string.no);
            titleBar.setLeftText(R.string.del);
            titleBar.clearLeftDrawables();
        } else {//除去选择
            adapter.setEditMode(false);
            titleBar.setRightText(R.string.choose);
            titleBar.setLeftText(0);
            titleBar.setLeftDrawable(R.drawable.back);
        }
        // Uses the value before the flip, e.g. entering mode with isEditMode false sets the
        // intercept tag to true and then isEditMode becomes true.
        titleBar.setInterceptTag(!isEditMode);
        isEditMode = !isEditMode;

        // Both selection lists are emptied so each mode starts with nothing checked, in the
        // adapter and here.
        adapter.selectedPaths.clear();
        selectedPaths.clear();

        adapter.notifyDataSetChanged();
    }


    @Override
    public int getLayoutId() {
        return R.layout.list_vodeo;
    }

    @Override
    public void onClick(View v) {
    }



    /**
     * Adds the path only when the video is checked and not yet listed, and removes it only when
     * unchecked and listed; e.g. checking the same video twice still leaves one entry.
     */
    public void updateSelection(VideoImageBean video) {
        if (video.isSelect && !selectedPaths.contains(video.video_path)) {
            selectedPaths.add(video.video_path);
        } else if (!video.isSelect && selectedPaths.contains(video.video_path)) {
            selectedPaths.remove(video.video_path);
        }
    }

    /**
     * 查找删除
     */
    public void deleteVideo(String videoPath) {
        // Looks up the first VideoModel row whose VideoPath matches; if the lookup fails or finds
        // nothing, nothing is deleted.
        VideoModel vm = null;
        DbUtils db = DatabaseHelper.getDatabase(this);
        try {
            vm = db.findFirst(Selector.from(VideoModel.class).where("VideoPath", "=", videoPath));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (vm == null) return;
        try {
            // A failed row delete is only logged; the files below are still removed using the
            // paths read from the row.
            db.delete(vm);
        } catch (DbException e) {
            e.printStackTrace();
        }

        File videoFile = new File(vm.VideoPath);
        File picFile = new File(vm.FilePath);
        // isFile skips directories, so only a regular file at the stored path is deleted.
        if (videoFile.isFile() && videoFile.exists()) {
            videoFile.delete();
        }
        if (picFile.isFile() && picFile.exists()) {
            picFile.delete();
        }
    }

    /**
     * Does not refresh the list; the confirm handler reloads the dates after calling this.
     */
    public void deleteSelected() {

        for (String selectedPath : selectedPaths) {
            deleteVideo(selectedPath);
        }
        selectedPaths.clear();
    }

    /**
     * Returns each distinct integer date from the VideoModel table, an empty list when there are
     * no rows, and null when the query throws.
     */
    public List<Integer> loadDateList() {
        List<Integer> dates = new ArrayList<>();
        DbUtils db = DatabaseHelper.getDatabase(this);
        Cursor cursor = null;
        try {
            //distinct去除重复的日期 按id降序
            cursor = db.execQuery("SELECT distinct date FROM com_vs98_tsclient_bean_VideoModel ORDER BY id DESC");
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (cursor == null) return null;
        while (cursor.moveToNext()) {
            dates.add(cursor.getInt(cursor.getColumnIndex("date")));
        }
        cursor.close();
        return dates;
    }


    /**
     * Action 1 deletes the current selection after a confirmation dialog; action 2 toggles
     * selection mode.
     */
    @Override
    public void onTitleAction(int action) {
        switch (action) {
            case 1:
                // With nothing selected only a toast appears and no dialog is built.
                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtils.showShortToastSafe(R.string.no_choose, false);
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(LocalVideokActivity.this);
                View DelectView = View.inflate(LocalVideokActivity.this, R.layout.mydialog, null);
                builder.setView(DelectView);
                builder.setCancelable(true);
                TextView mDialog_Title = (TextView) DelectView.findViewById(R.id.dialog_title);
                TextView mDialog_Info = (TextView) DelectView.findViewById(R.id.dialog_info);
                Button mDialog_Cancel = (Button) DelectView.findViewById(R.id.dialog_cancel);
                Button mDialog_Confirm = (Button) DelectView.findViewById(R.id.dialog_confirm);

                mDialog_Title.setText(R.string.prompt);
                mDialog_Info.setText(R.string.really_delete);
                // show() returns the dialog so both button handlers below can dismiss it.
                final AlertDialog dialog = builder.show();

                mDialog_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling also leaves selection mode, which clears the selection.
                        initTitle();
                        dialog.dismiss();
                    }
                });
                mDialog_Confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion must come before initTitle, because initTitle empties
                        // selectedPaths and would leave nothing to delete.
                        deleteSelected();
                        initTitle();
                        adapter.setDates(loadDateList());
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();

                    }
                });
                return;
            case 2:
                // Selection mode is only entered when at least one date exists; a null result
                // counts as empty.
                if (loadDateList() == null || loadDateList().size() == 0) {
                    ToastUtils.showShortToastSafe(R.string.no_pic, false);
                    return;
                }
                initTitle();
                return;

        }

    }

}
