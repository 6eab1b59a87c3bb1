/*
 * Displays playback control icons from IconModal entries. Each enabled icon's background is tinted
 * with the user's custom color, and each disabled one gets an opaque tint built from a fixed
 * color. Taps are reported as adapter positions to a listener registered with
 * setOnItemClickListener.
 */
package com.example.videoplayer.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.models.IconModal;

import java.util.ArrayList;

public class PlaybackIconsAdapter extends RecyclerView.Adapter<PlaybackIconsAdapter.ViewHolder> {
    private ArrayList<IconModal> iconModalsList;
    private Context context;
     /**
      * Captured into each ViewHolder when it is created, so it has to be set before the list first
      * lays out. Holders made earlier keep the old value, and with a null listener taps do
      * nothing.
      */
     private OnItemClickListener mListener;
     /**
      * Created in onCreateViewHolder, which always runs for a holder before any bind uses it.
      */
     Prefs mPrefs;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }




    // Constructor
    public PlaybackIconsAdapter(ArrayList<IconModal> iconModalsList, Context context) {
        this.iconModalsList = iconModalsList;
        this.context = context;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView iconName;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            // Initialize views
            icon = itemView.findViewById(R.id.playback_icon);
            iconName = itemView.findViewById(R.id.icon_title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at tap time rather than bind time, so it stays
                        // correct after items move. NO_POSITION, which is returned while an update
                        // is pending or after the holder is removed, is ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public PlaybackIconsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mPrefs = new Prefs(context);
        View view = LayoutInflater.from(context).inflate(R.layout.icons_layout, parent, false);
        return new PlaybackIconsAdapter.ViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaybackIconsAdapter.ViewHolder holder, int position) {
            holder.icon.setImageResource(iconModalsList.get(position).getImageView());
            holder.iconName.setText(iconModalsList.get(position).getIconTitle());
            if (iconModalsList.get(position).isEnable()) {
                // Enabled icons use the custom color from Prefs as it is, alpha included.
                holder.icon.setBackgroundTintList(ColorStateList.valueOf(mPrefs.customColorSettings));

            } else {
                int disabledColor = Color.parseColor("#4D000000");
                int alpha = 255;
                int red = Color.red(disabledColor);
                int green = Color.green(disabledColor);
                int blue = Color.blue(disabledColor);
                // The parsed color's alpha is replaced with 255, so only its RGB channels are kept
                // and the tint is fully opaque.
                int finalColor = Color.argb(alpha, red, green, blue);
                holder.icon.setBackgroundTintList(ColorStateList.valueOf(finalColor));

            }

    }

    @Override
    public int getItemCount() {
        return iconModalsList.size();
    }

}
