package com.example.videoplayer.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Only onLayoutChildren differs from LinearLayoutManager; every constructor forwards its arguments unchanged.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {


    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    // Layout can throw IndexOutOfBoundsException; it is logged instead of crashing the app.
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is not rethrown, so that layout pass returns normally and its caller
            // sees no failure.
            e.printStackTrace();
        }
    }
}
