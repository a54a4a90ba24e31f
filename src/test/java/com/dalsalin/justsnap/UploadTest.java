/*
 * Tests of taking and uploading a photo. The camera and the media store can't be had under
 * Robolectric. A fake camera activity is registered for ACTION_IMAGE_CAPTURE, a provider under
 * MediaStore.AUTHORITY answers scan calls, and the test writes the JPEG itself. The app starts the
 * upload service, but runUploadService runs it by hand, so a test can change the server between
 * the snap and the upload. Covered cases: the local post shown at once and then replaced, a result
 * arriving after recreation, a failed upload retried by a tap, and a photo file deleted before
 * upload.
 */
package com.dalsalin.justsnap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.activeandroid.content.ContentProvider;
import com.dalsalin.justsnap.api.UploadPhotoService;
import com.dalsalin.justsnap.feed.FeedItemHolderView;
import com.dalsalin.justsnap.server.JSAPIServer;
import com.dalsalin.justsnap.table.JSPost.JSPostUploadState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.dalsalin.justsnap.JustSnapStart.feedLoaded;
import static com.dalsalin.justsnap.JustSnapStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {

    /** The device's media store, which can't be had: a scanned photo keeps its file URI. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // Whatever path the app asks to scan comes back as a file URI under EXTRA_STREAM;
            // nothing is stored.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
    }

    /** Taps snap; the camera, a device that can't be had, writes a JPEG into the requested file. */
    private Intent tapSnap() throws IOException {
        // Registered under the media store's authority, so the app's scan calls land in
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        // Without a matching activity the capture intent would resolve to nothing; the package and
        // class are only names.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.snapImageView.performClick();
        // Robolectric records the app's capture request instead of starting it; EXTRA_OUTPUT holds
        // the file URI the app wants the photo in.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // 64x48, so tests can tell the snapped photo's width of 64 from the 40-wide images post()
        // sends.
        Files.write(photo.toPath(), jpeg(64, 48));
        return capture;
    }

    private File snap() throws IOException {
        Intent capture = tapSnap();
        // Delivers RESULT_OK for that same intent, as the camera finishing would.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** Runs the started UploadPhotoService as Android would. */
    private void runUploadService() {
        // Takes the next service intent the app started, which Robolectric records but does not
        // run.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(UploadPhotoService.class, upload).create().startCommand(0, 1);
    }

    private void idleUntilState(JSPostUploadState state) {
        // holder(0) is looked up again on each poll, because the list may bind the first position
        // to another holder when the post is replaced.
        idleUntil(() -> holder(0).getPost().uploadState == state.getValue());
    }

    @Test
    public void aSnappedPhotoShowsAtOnceAndTheServersPostReplacesIt() throws Exception {
        launch();
        snap();
        FeedItemHolderView local = holder(0);
        // Before any upload runs, the local post is already first in the feed, in state Uploading,
        // with its progress bar and upload icon shown.
        assertEquals(JSPostUploadState.Uploading.getValue(), (int) local.getPost().uploadState);
        assertEquals(View.VISIBLE, local.feedItemLoadingProgressBar.getVisibility());
        assertEquals(View.VISIBLE, local.uploadIconImageView.getVisibility());
        idleUntil(() -> local.feedImageView.getDrawable() != null);
        // Kept so the test can check that the server's post that replaces this one has the same
        // uniqueKey.
        String uniqueKey = local.getPost().uniqueKey;

        runUploadService();
        idleUntilState(JSPostUploadState.Uploaded);
        // One item, not two: the server's answer replaced the local post that has the same key.
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(uniqueKey, holder(0).getPost().uniqueKey);
        // Width 64 comes from the server's image record, built from the uploaded JPEG.
        assertEquals(64, (int) holder(0).getPost().image.width);
    }

    @Test
    public void aPhotoTakenWhileTheFeedIsRecreatedIsStillPosted() throws Exception {
        launch();
        // The result arrives after recreate, so the new activity must still know which file the
        // capture was writing to.
        tapSnap();
        activity = controller.recreate().get();
        idleUntil(() -> feedLoaded(activity));
        // Delivers the camera result with request code 1 and no data straight to the recreated
        // activity.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        // No upload has run, so a localImageWidth of 64 shows the app read the photo file itself.
        assertEquals(64, (int) holder(0).getPost().localImageWidth);
    }

    @Test
    public void aFailedUploadShowsItsErrorAndATapRetriesIt() throws Exception {
        launch();
        // With no server the upload fails, which must put the post in state Error.
        stopServer();
        snap();
        runUploadService();
        idleUntilState(JSPostUploadState.Error);
        FeedItemHolderView failed = holder(0);
        // The progress bar must hide once the error shows, while the upload icon stays.
        idleUntil(() -> failed.feedItemLoadingProgressBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, failed.uploadIconImageView.getVisibility());

        server = JSAPIServer.start(8080);
        // A tap on the failed item's info area must start the upload service again, this time
        // against a running server.
        failed.infoLayout.performClick();
        runUploadService();
        idleUntilState(JSPostUploadState.Uploaded);
    }

    @Test
    public void aPhotoWhoseFileIsGoneLeavesTheFeed() throws Exception {
        launch();
        // Deleting the photo before the service runs leaves the upload with no file to send.
        snap().delete();
        // Waits for the local post to appear, so the later count of 0 shows it was removed rather
        // than never shown.
        holder(0);
        runUploadService();
        idleUntil(() -> activity.recyclerView.getAdapter().getItemCount() == 0);
    }
}
