/*
 * ActiveAndroid row and Gson model for a server image, which also builds resize URLs capped at the
 * requested size, the stored size and half the screen's smaller side.
 */
package com.dalsalin.justsnap.table;

import android.content.res.Resources;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "Image")
public final class JSImage extends Model {

    /**
     * -1 means not computed yet; getMaxPhotoSize fills it on the first call.
     */
    private static int maxPhotoSize = -1;

    public static int getMaxPhotoSize() {
        if (maxPhotoSize == -1) {
            int w = Resources.getSystem().getDisplayMetrics().widthPixels;
            int h = Resources.getSystem().getDisplayMetrics().heightPixels;
            // E.g. a 1080x1920 screen gives min 1080, halved to 540.
            maxPhotoSize = Math.round(Math.min(w, h) / 2f);
        }
        return maxPhotoSize;
    }

    @Column @Expose @SerializedName("id") public Integer imageId;
    @Column @Expose public Integer width;
    @Column @Expose public Integer height;
    @Column @Expose public String url;
    @Column @Expose public String avgColor;

    public String imageUrl(Integer pWidth, Integer pHeight) {
        // Each side takes the smallest of asked, stored and cap: asking 1000x600 for an 800x1200
        // image with cap 540 gives 540x540. All these Integers must be non-null.
        final Integer resizeWidth = Math.min(pWidth, Math.min(width, JSImage.getMaxPhotoSize())),
            resizeHeight = Math.min(pHeight, Math.min(height, JSImage.getMaxPhotoSize()));
        final Uri uri = Uri.parse(url);
        final Uri.Builder builder = new Uri.Builder();
        // Keeps scheme and host, drops any query, and puts resize/WxH before the original path:
        // "/photos/a.jpg" becomes "/resize/540x540/photos/a.jpg".
        builder.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority())
            .appendPath("resize")
            .appendPath(String.format("%dx%d", resizeWidth, resizeHeight))
            .appendEncodedPath(uri.getPath().replaceFirst("/", ""));
        return builder.build().toString();
    }

    public static int heightForWidth(float width, float originalWidth, float originalHeight) {
        // E.g. width 540 for a 1080x1920 original: the ratio is 0.5625, so the height is 960.
        final float aspectRatio = originalWidth / originalHeight;
        return Math.round(width / aspectRatio);
    }
}
