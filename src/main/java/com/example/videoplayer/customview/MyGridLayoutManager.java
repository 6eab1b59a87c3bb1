package com.example.videoplayer.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Only supportsPredictiveItemAnimations differs from GridLayoutManager; both constructors pass their arguments through
 * unchanged.
 */
public class MyGridLayoutManager extends GridLayoutManager{

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public MyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Overridden to always return false.
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }


}
