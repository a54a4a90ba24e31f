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

    private static int maxPhotoSize = -1;

    public static int getMaxPhotoSize() {
        if (maxPhotoSize == -1) {
            int w = Resources.getSystem().getDisplayMetrics().widthPixels;
            int h = Resources.getSystem().getDisplayMetrics().heightPixels;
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
        final Integer integer = Math.min(pWidth, Math.min(width, JSImage.getMaxPhotoSize())),
            integer1 = Math.min(pHeight, Math.min(height, JSImage.getMaxPhotoSize()));
        String retPath = url;
        final Uri un = Uri.parse(url);
        final Uri.Builder b = new Uri.Builder();
        b.scheme(un.getScheme()).encodedAuthority(un.getEncodedAuthority())
            .appendPath("resize")
            .appendPath(String.format("%dx%d", integer, integer1))
            .appendEncodedPath(un.getPath().replaceFirst("/", ""));
        final Uri newUri = b.build();
        retPath = newUri.toString();
        return retPath;
    }

    public static int heightForWidth(float width, float originalWidth, float originalHeight) {
        final float retHeight = width, aspectRatio = originalWidth / originalHeight;
        return Math.round(retHeight / aspectRatio);
    }
}
