/*
 * Base class for the app's Robolectric tests. A fresh JSAPIServer starts on port 8080 before each
 * test. A test that calls launch gets FeedActivity through JustSnapStart and only continues after
 * the first feed load has ended. Teardown drives a launched activity through pause, stop and
 * destroy, then stops the server. The helpers act as another user (post sends a JPEG over HTTP) or
 * as the phone's user (refresh, scrollTo), or read the list (holder), each idling the main looper
 * through idleUntil until the UI reflects the change. The fields are shared with subclasses, which
 * may stop and replace server in the middle of a test.
 */
package com.dalsalin.justsnap;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dalsalin.justsnap.feed.FeedActivity;
import com.dalsalin.justsnap.feed.FeedItemHolderView;
import com.dalsalin.justsnap.server.JSAPIServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static com.dalsalin.justsnap.JustSnapStart.feedLoaded;
import static com.dalsalin.justsnap.JustSnapStart.idleUntil;
import static org.junit.Assert.assertEquals;

/** The app as a user meets it: the server replacement on api_base_url's port and FeedActivity launched. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected JSAPIServer server;
    protected ActivityController<FeedActivity> controller;
    protected FeedActivity activity;

    @Before
    public void startServer() throws IOException {
        // Port 8080 must match the URL that post() hard-codes below.
        server = JSAPIServer.start(8080);
    }

    @After
    public void stopAll() {
        // controller stays null when a test never calls launch. The order pause, stop, destroy
        // walks back from the resumed state that setup() left the activity in.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        stopServer();
    }

    protected void stopServer() {
        if (server != null) {
            server.stop();
            // Clearing the field makes a second call do nothing, including the one from stopAll
            // after a test already stopped the server; tests that restart assign a new server to
            // it.
            server = null;
        }
    }

    protected void launch() {
        controller = JustSnapStart.launch();
        activity = controller.get();
        // Returns only once loading has ended and the adapter counts as many items as the Post
        // table holds, so tests can read holders straight after.
        idleUntil(() -> feedLoaded(activity));
    }

    protected static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black image of the given size, encoded as JPEG; the tests tell images apart by their
        // width, such as 40 here against 64 for a snapped photo.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Another user posts a photo. */
    protected static void post(String uniqueKey) throws IOException {
        // Sent with a fresh OkHttpClient and no From header, so JSAPIServer creates a new user for
        // it rather than treating it as the app's user.
        Request request = new Request.Builder().url("http://localhost:8080/posts?uniqueKey=" + uniqueKey)
                .post(RequestBody.create(MediaType.parse("image/jpeg"), jpeg(40, 30))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    /** Pulls to refresh and waits for the indicator to stop. */
    protected void refresh() {
        activity.swipeRefreshLayout.setRefreshing(true);
        // setRefreshing(true) only shows the indicator and does not run the app's refresh. The
        // listener the app registered is read from SwipeRefreshLayout's private mListener field
        // and called as a swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.swipeRefreshLayout, "mListener").onRefresh();
        // The indicator stopping is not enough: the reload must also have ended with the list
        // matching the Post table.
        idleUntil(() -> !activity.swipeRefreshLayout.isRefreshing() && feedLoaded(activity));
    }

    protected void scrollTo(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) activity.recyclerView.getLayoutManager();
        activity.recyclerView.scrollToPosition(position);
        // scrollToPosition only requests a layout, so this idles until the position falls between
        // the first and last visible items.
        idleUntil(() -> layoutManager.findFirstVisibleItemPosition() <= position
                && position <= layoutManager.findLastVisibleItemPosition());
    }

    protected FeedItemHolderView holder(int position) {
        RecyclerView recyclerView = activity.recyclerView;
        // A holder exists only once the RecyclerView has laid out that position, so an off-screen
        // position can time out unless scrolled to first.
        idleUntil(() -> recyclerView.findViewHolderForAdapterPosition(position) != null);
        return (FeedItemHolderView) recyclerView.findViewHolderForAdapterPosition(position);
    }
}
