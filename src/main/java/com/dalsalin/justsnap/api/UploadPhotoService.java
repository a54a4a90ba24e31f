/*
 * This service uploads a captured photo in the background, backed by a local JSPost row.
 * createPostForUpload reads the image's size without decoding its pixels and saves a row in the
 * Uploading state. It then starts the service with that row's database id. The service reloads the
 * row and posts the file as JPEG along with the row's uniqueKey. On success the local row is
 * replaced by the post the server returns. On an error response or a network failure the row is
 * marked Error. If the file is gone, the row is deleted.
 */
package com.dalsalin.justsnap.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.dalsalin.justsnap.table.JSPost;

import java.io.File;
import java.sql.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadPhotoService extends IntentService {
    /**
     * Intent action checked in onHandleIntent; other actions are ignored.
     */
    private static final String ACTION_UPLOAD = "com.dalsalin.justsnap.api.action.upload";

    /**
     * Extra key for the database row id (getId()), not the server postId.
     */
    private static final String POST_ID = "com.dalsalin.justsnap.api.extra.POST_ID";

    public UploadPhotoService() {
        super("UploadPhotoService");
    }

    public static void createPostForUpload(Context context, String filePathToUpload) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded: no bitmap is allocated, and the size lands in
        // options.outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePathToUpload, options);

        JSPost uploadPost = new JSPost();
        uploadPost.postId = -1;
        uploadPost.createdAt = new Date(System.currentTimeMillis());
        // This key travels with the upload in createPost.
        uploadPost.uniqueKey = JSAPI.uniqueKey();
        uploadPost.localImageFilePath = filePathToUpload;
        uploadPost.localImageWidth = options.outWidth;
        uploadPost.localImageHeight = options.outHeight;
        uploadPost.uploadState = JSPost.JSPostUploadState.Uploading.getValue();
        uploadPost.uploadProgress = 0;
        uploadPost.likesCount = 0;
        uploadPost.dislikesCount = 0;
        uploadPost.myLike = JSPost.JSPostMyLikeType.NONE.getValue();
        // The row must be saved first so getId() has a value to pass to the service.
        uploadPost.save();

        UploadPhotoService.startActionUpload(context, uploadPost.getId());
    }

    /**
     * Starts this service to perform action Upload with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpload(Context context, Long postId) {
        // IntentService runs one intent at a time, so uploads started together are processed in
        // order.
        Intent intent = new Intent(context, UploadPhotoService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(POST_ID, postId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD.equals(action)) {
                // Falls back to -1 if the extra is missing.
                final Long postId = intent.getLongExtra(POST_ID, -1);
                JSPost uploadPost = JSPost.load(JSPost.class, postId);
                handleActionUpload(uploadPost);
            }
        }
    }

    /**
     * Handle action Upload in the provided background thread with the provided
     * parameters.
     */
    private void handleActionUpload(final JSPost uploadPost) {
        File fileToUpload = new File(uploadPost.localImageFilePath);
        if (fileToUpload.exists()) {
            // Resets the state to Uploading, so restarting a row that is in Error shows it as
            // uploading again.
            uploadPost.uploadState = JSPost.JSPostUploadState.Uploading.getValue();
            uploadPost.save();

            RequestBody fBody = RequestBody.create(MediaType.parse("image/jpeg"), fileToUpload);

            // enqueue is asynchronous, so the callbacks below run after this method and
            // onHandleIntent have returned.
            JSAPI.api().createPost(fBody, uploadPost.uniqueKey).enqueue(new Callback<JSPost>() {
                @Override
                public void onResponse(Call<JSPost> call, Response<JSPost> response) {
                    // Retrofit sets errorBody only for non-2xx responses, so null here means
                    // success.
                    if (response.errorBody() == null) {
                        // The local row is removed and the server's post is stored in its place.
                        // The image is saved before the post so it has a row id when the post row
                        // stores its reference.
                        JSPost.delete(JSPost.class, uploadPost.getId());
                        JSPost post = response.body();
                        post.image.save();
                        post.save();
                    } else {
                        uploadPost.uploadState = JSPost.JSPostUploadState.Error.getValue();
                        uploadPost.save();
                    }
                }

                @Override
                public void onFailure(Call<JSPost> call, Throwable t) {
                    uploadPost.uploadState = JSPost.JSPostUploadState.Error.getValue();
                    uploadPost.save();
                }
            });
        } else {
            // The photo file no longer exists, so the row is dropped rather than left waiting for
            // an upload.
            JSPost.delete(JSPost.class, uploadPost.getId());
        }
    }
}
