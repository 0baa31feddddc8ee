/*
 * Bar inflated from play_state_info_bar into itself; its only behavior is setting the text of its
 * horse_info view, from a string or a string resource.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsclient.R;

public class PlayStateInfoBar extends RelativeLayout {
    public PlayStateInfoBar(Context context) {
        super(context);
        init(context);
    }

    public PlayStateInfoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayStateInfoBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }


    private TextView horseInfoView;


    private void init(Context context) {
        // With attachToRoot true, the call returns this layout, so the lookup below searches its
        // own children.
        View bar = LayoutInflater.from((context)).inflate(R.layout.play_state_info_bar, this, true);
        // The cast fails with ClassCastException if horse_info is not a HorseTextView.
        horseInfoView = (HorseTextView) bar.findViewById(R.id.horse_info);

    }

    public void setHorseInfo(CharSequence info) {
        horseInfoView.setText(info);
    }

    public void setHorseInfo(@StringRes int info) {
        horseInfoView.setText(info);
    }
}
