/*
 * Lists locally stored pictures grouped by date and lets the user browse, select, delete and share
 * them. The date groups come from a distinct-date query on the picture table, and the adapter
 * reports clicks, long clicks and check changes back to this activity. The activity keeps its own
 * list of selected file paths in step with those check events. The title-bar action toggles an
 * edit mode that shows the share/delete bar and clears the selection. Deleting removes each
 * selected path's database row and file, then reloads the dates; initData calls initListeners,
 * which uses recyclerView, so initViews must already have run.
 */
package com.vs98.tsclient.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.DateGroupAdapter;
import com.vs98.tsclient.adapter.ImagePagerAdapter;
import com.vs98.tsclient.base.BaseActivity;
import com.vs98.tsclient.bean.ImageBean;
import com.vs98.tsclient.bean.Pcture;
import com.vs98.tsclient.database.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    ImageButton shareButton, deleteButton;
    /**
     * Tracks the same state as adapter.editMode and is flipped by initTitle. While true, an image
     * click does not open the picture browser.
     */
    boolean editModel;
    DateGroupAdapter adapter;
    /**
     * File paths of the checked images, kept free of duplicates by updateSelection. This is
     * separate from adapter.selectedPaths; initTitle clears both.
     */
    List<String> selectedPaths = new ArrayList<>();
    RelativeLayout optionView;
    /**
     * Replaced in showPictureBrowser by the pager inside the popup it inflates.
     */
    private ViewPager viewPager;

    @Override
    public int getLayoutId() {
        return R.layout.activity_local_media;
    }

    @Override
    public void onTitleAction(int action) {
        switch (action){
            case 1:
                finish();
                break;
            case 2:
                // queryDates returns null when the query throws and an empty list when the table
                // has no rows. In either case only a toast is shown and edit mode is not entered.
                // A non-empty result runs the query twice.
                if(queryDates() == null || queryDates().size() == 0){
                    ToastUtils.showShortToastSafe(R.string.no_pic, false);
                }else{
                    initTitle();
                }
                break;
            default:
                break;
        }
    }

    public void initTitle() {
        // Decides from the adapter's flag, not from editModel, which way to switch. It swaps the
        // right title text and shows or hides the share/delete bar.
        if (!adapter.editMode) {
            adapter.setEditMode(true);
            titleBar.setRightText(R.string.no);
            optionView.setVisibility(View.VISIBLE);
        }else {
            adapter.setEditMode(false);
            titleBar.setRightText(R.string.choose);
            optionView.setVisibility(View.GONE);
        }

        // editModel has not been flipped yet, so this passes the value it is about to take.
        titleBar.setInterceptTag(!editModel);
        //对象取反
        editModel = !editModel;
        // Both selection lists are emptied on every switch, so entering or leaving edit mode
        // always starts with nothing selected. notifyDataSetChanged redraws the check states.
        adapter.selectedPaths.clear();
        selectedPaths.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void initViews() {
        viewPager = (ViewPager) findView(R.id.popwind_viewpager);
        recyclerView = (RecyclerView) findView(R.id.rec_video_recyclerview);
        deleteButton = (ImageButton) findViewById(R.id.del_img);
        deleteButton.setOnClickListener(this);
        shareButton = (ImageButton) findViewById(R.id.share_img);
        shareButton.setOnClickListener(this);
        optionView = (RelativeLayout) findViewById(R.id.option_view);
    }

    @Override
    public void initData() {
            titleBar.setMiddleText(R.string.local_media);
            titleBar.setRightText(R.string.choose);
            titleBar.refreshView();
            initListeners();
    }

    @Override
    public void initListeners() {

        // The adapter is built here rather than in initViews. setDates may receive null if the
        // date query failed.
        adapter = new DateGroupAdapter(LocalMediaActivity.this);
        adapter.setDates(queryDates());


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        adapter.setListener(new DateGroupAdapter.DateGroupListener() {
            @Override
            public void onImageLongClick(View v, String imagePath) {
                // A long click deletes the picture at once, without confirmation and whatever the
                // edit mode, then reloads the date groups.
                deletePicture(imagePath);
                adapter.setDates(queryDates());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onImageClick(View v, List<ImageBean> images, int currentIndex) {
                // In edit mode the click is ignored here; selection changes arrive through
                // onImageChecked instead.
                if (!editModel){
                    showPictureBrowser(v, images, currentIndex);
                }
            }

            @Override
            public void onImageChecked(ImageBean imageBean) {
                updateSelection(imageBean);
            }
        });
    }


    /**
     * Returns each distinct date value, ordered by id descending, or null if the query throws.
     */
    public List<Integer> queryDates() {
        List<Integer> dates = new ArrayList<Integer>();
        DbUtils db = DatabaseHelper.getDatabase(this);

        Cursor cursor = null;
        try {
            // Queries the table named after the Pcture bean's class.
            cursor = db.execQuery("SELECT distinct date FROM com_vs98_tsclient_bean_Pcture ORDER BY id DESC");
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
     * 显示删除提示对话框
     */

    private void showDeleteDialog() {
        // With nothing selected, only a toast is shown and no dialog opens.
        if(selectedPaths == null || selectedPaths.size()==0){
            ToastUtils.showShortToastSafe(R.string.no_choose, false);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.mydialog, null);
            builder.setView(view);
            builder.setCancelable(true);
            TextView title = (android.widget.TextView) view.findViewById(R.id.dialog_title);
            TextView info = (android.widget.TextView) view.findViewById(R.id.dialog_info);
            Button mCancel = (android.widget.Button) view.findViewById(R.id.dialog_cancel);
            Button mSure = (android.widget.Button) view.findViewById(R.id.dialog_confirm);
            title.setText(R.string.prompt);
            info.setText(R.string.really_delete);
            final AlertDialog dialog = builder.show();
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling also leaves edit mode and clears the selection, not just the
                    // dialog.
                    initTitle();
                    dialog.dismiss();
                }
            });
            mSure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // deleteSelected must run before initTitle, because initTitle clears
                    // selectedPaths; in the reverse order nothing would be deleted. The dates are
                    // reloaded afterwards so that emptied groups disappear.
                    deleteSelected();
                    initTitle();
                    adapter.setDates(queryDates());
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Adds the path on a check event and removes it on an uncheck event, and otherwise does
     * nothing. For example, two check events for path "a" leave "a" in the list once.
     */
    public void updateSelection(ImageBean imageBean) {
        if (imageBean.isSelect && !selectedPaths.contains(imageBean.str_imagePath)) {
            selectedPaths.add(imageBean.str_imagePath);
        } else if (!imageBean.isSelect && selectedPaths.contains(imageBean.str_imagePath)) {
            selectedPaths.remove(imageBean.str_imagePath);
        }
    }

    /**
     * Deletes the database row for this path first, then the file on disk at that path (the row's
     * FilePath). Database errors are only logged.
     */
    public void deletePicture(String filePath) {
        Pcture pcture = null;
        DbUtils db = DatabaseHelper.getDatabase(this);
        try {
            pcture = db.findFirst(Selector.from(Pcture.class).where("FilePath", "=", filePath));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (pcture != null) {
            try {
                db.delete(pcture);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        File file = new File(filePath);

        // isFile skips directories. The result of delete is not checked, so a file that fails to
        // delete stays while its row is gone.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    public void deleteSelected() {
        // deletePicture does not touch selectedPaths, so iterating the list while deleting is
        // fine. The list is cleared only after all paths are done.
        for (String filePath : selectedPaths) {
           deletePicture(filePath);
        }
        selectedPaths.clear();
    }


    /**
     * 显示PopWind效果，如左右滑动看图
     */
    private void showPictureBrowser(View v, final List<ImageBean> datas, int currentItem) {
        View popupWindowsView = View.inflate(this, R.layout.picturebrow_viewpager, null);
        final TextView countView = (TextView) popupWindowsView.findViewById(R.id.tvCountPage);
        // A full-screen popup. Setting a background drawable together with outside-touchable lets
        // touches outside the popup dismiss it.
        final PopupWindow popupWindows = new PopupWindow(popupWindowsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindows.setOutsideTouchable(true);
        popupWindows.setBackgroundDrawable(new BitmapDrawable());
        popupWindows.update();
        popupWindows.setTouchable(true);
        popupWindows.setFocusable(true);
        popupWindows.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        RelativeLayout container = (RelativeLayout) popupWindowsView.findViewById(R.id.popwind);

        // The counter is 1-based: currentItem 0 of 5 images shows "1 / 5".
        countView.setText(currentItem + 1 + " / " + datas.size());
        viewPager = (ViewPager) popupWindowsView.findViewById(R.id.popwind_viewpager);

        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(datas, popupWindows);
        pagerAdapter.setActivity(this);
        pagerAdapter.setContainer(container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentItem);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // Keeps the counter in step as the user swipes, using the same 1-based format.
                countView.setText(index + 1 + " / " + datas.size() );
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del_img:
                showDeleteDialog();
                break;
            case R.id.share_img:
                sharePictures();
                break;
            default:
                break;
        }
    }
    /**
     * Shares the selected files that still exist, then opens the system chooser.
     */
    protected void sharePictures() {
        if(selectedPaths == null || selectedPaths.size()==0){
            ToastUtils.showShortToast(R.string.no_choose);
        }else{
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            imageUris.clear();
            for(String filePath: selectedPaths){
                File file = new File(filePath);
                if(file.exists()){
                    // Chooses the URI kind by API level. From LOLLIPOP upward, except on N
                    // exactly, it uses a FileProvider content URI with authority package name plus
                    // ".fileprovider". Otherwise it uses a plain file URI.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        imageUris.add(Uri.fromFile(file));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() +
                                ".fileprovider", file);
                        imageUris.add(fileUri);
                    } else {
                        imageUris.add(Uri.fromFile(file));
                    }
                }
            }
            Intent shareIntent = new Intent();
            // The read/write grant flags let the receiving app open the content URIs.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Exactly one URI goes out as ACTION_SEND with a single stream extra. Any other count,
            // including zero when none of the files exist, goes as ACTION_SEND_MULTIPLE with the
            // list.
            if(imageUris.size() == 1) {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM,imageUris.get(0));
            }else {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
            }
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_to)));
        }


    }
}
