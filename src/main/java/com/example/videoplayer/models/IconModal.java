package com.example.videoplayer.models;

/**
 * One action icon in the player's icon row: a drawable, a title under it, and whether it is shown
 * as enabled (PlaybackIconsAdapter tints enabled icons with the custom color).
 */
public class IconModal {
    private int imageView;
    private String iconTitle;
    private boolean enable;

    public IconModal(int imageView, String iconTitle, boolean enable) {
        this.imageView = imageView;
        this.iconTitle = iconTitle;
        this.enable = enable;
    }

    public int getImageView() {
        return imageView;
    }

    public String getIconTitle() {
        return iconTitle;
    }

    public void setIconTitle(String iconTitle) {
        this.iconTitle = iconTitle;
    }

    public boolean isEnable() {
        return enable;
    }
}
