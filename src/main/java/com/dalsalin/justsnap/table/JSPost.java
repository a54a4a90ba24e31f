/*
 * ActiveAndroid row for a feed post that Gson fills from the server's exposed fields, plus
 * local-only columns that track an upload from the device. Like and complain requests go out
 * through the Retrofit API asynchronously. They update or delete the stored rows when the server
 * answers, and a failed request changes nothing.
 */
package com.dalsalin.justsnap.table;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalsalin.justsnap.api.JSAPI;

import java.sql.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Table(name = "Post")
public final class JSPost extends Model {
    /**
     * Local only and not read by Gson; holds a JSPostUploadState value, defaulting to Uploaded so
     * posts from the server count as done.
     */
    @Column public Integer uploadState = JSPostUploadState.Uploaded.getValue();

    @Column public Integer localImageWidth = 0;
    @Column public Integer localImageHeight = 0;
    @Column public String localImageFilePath = null;

    @Column public Integer uploadProgress = 100;

    /**
     * Holds a JSPostMyLikeType value, which FeedItemHolderView compares against each getValue.
     */
    @Column @Expose public Integer myLike = JSPostMyLikeType.NONE.getValue();
    @Column @Expose public Integer likesCount;
    @Column @Expose public Integer dislikesCount;

    @Column @Expose @SerializedName("id") public Integer postId;
    @Column @Expose public Date createdAt;
    /**
     * Saving a post whose uniqueKey is already stored replaces that row rather than adding a
     * second one.
     */
    @Column(onUniqueConflict = Column.ConflictAction.REPLACE, unique = true) @Expose public String uniqueKey;

    @Column(onDelete = Column.ForeignKeyAction.CASCADE) @Expose public JSImage image;

    public enum JSPostUploadState {
        Uploaded(0),
        Uploading(1),
        Error(-1);

        private int value;

        JSPostUploadState(int pValue) {
            this.value = pValue;
        }

        public int getValue() { return value; }
    }

    public enum JSPostMyLikeType {
        WTF(-1),
        NONE(0),
        LIKE(1);

        private int value;

        JSPostMyLikeType(int pValue) {
            this.value = pValue;
        }

        public int getValue() { return value; }
    }

    public enum PostComplainType {
        Intellect,
        Spam,
        Rules
    }

    public void postLikeAction(Boolean like) {
        final HashMap<String, String> params = new HashMap<>();
        // The server takes "1" for a like and "0" for a dislike.
        params.put("positive", like ? "1" : "0");
        JSAPI.api().likeAction(postId, params).enqueue(new Callback<JSPost>() {
            @Override
            public void onResponse(Call<JSPost> call, Response<JSPost> response) {
                final JSPost post = response.body();
                if (post != null) {
                    // The image is saved before the post so it has a row id for the post's image
                    // column; the response must carry an image.
                    post.image.save();
                    post.save();
                }
            }

            @Override
            public void onFailure(Call<JSPost> call, Throwable t) {

            }
        });
    }

    public void complainAction(PostComplainType postComplainType) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("type", postComplainType.name());
        // Captured now because the callback later deletes the row by this local id.
        final Long postIdToRemove = getId();
        image.getId();
        JSAPI.api().complainAction(postId, params).enqueue(new Callback<JSPost>() {
            @Override
            public void onResponse(Call<JSPost> call, Response<JSPost> response) {
                // Retrofit calls this for any HTTP answer, error codes included, so the local row
                // is removed whenever the server replies.
                JSPost.delete(JSPost.class, postIdToRemove);
            }

            @Override
            public void onFailure(Call<JSPost> call, Throwable t) {

            }
        });
    }
}
