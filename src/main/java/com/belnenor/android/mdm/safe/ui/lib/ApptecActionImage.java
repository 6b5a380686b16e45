package com.belnenor.android.mdm.safe.ui.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Lets an action supply its own image; getImage is only meaningful when hasExtraImage returns
 * true.
 */
public interface ApptecActionImage {
    /**
     * Checks if a extra image should be shown
     *
     * @return True if a extra image should be shown, else false
     */
    public boolean hasExtraImage();

    /**
     * @param c The context which can be used to load images
     * @return The image object that should be shown
     */
    public Drawable getImage(Context c);
}
