/*
 * A RecyclerView whose size can be set in dp at run time through setLayout.
 */
package com.game.sdk.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.game.sdk.util.DensityUtil;

public class PullRecyclerView extends RecyclerView {

    public PullRecyclerView(Context context) {
        super(context);
    }

    public PullRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 宽高单位dp，高为0时保持原高度
     */
    public void setLayout(int width, int height) {
        // Needs layout params to exist already, as after inflation into a parent. Example:
        // setLayout(300, 0) converts 300 dp to pixels for the width and leaves the height as it
        // was.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = DensityUtil.dip2px(getContext(), width);
        if (height != 0) {
            params.height = DensityUtil.dip2px(getContext(), height);
        }
        setLayoutParams(params);
    }
}
