/*
 * Tests of the feed screen against the in-memory server. They cover the order and content of the
 * first load, and refresh in three cases: no server, a server answering 503, and a new server with
 * other posts. They also cover paging through 12 posts, the logo's scroll to the top, and the
 * local Post table keeping one row per uniqueKey. Posts are created with post() before launch(),
 * so the first load already sees them.
 */
package com.dalsalin.justsnap;

import android.database.DatabaseUtils;
import android.support.v7.widget.LinearLayoutManager;

import com.activeandroid.ActiveAndroid;
import com.dalsalin.justsnap.feed.FeedItemHolderView;
import com.dalsalin.justsnap.server.JSAPIServer;
import com.dalsalin.justsnap.table.JSImage;
import com.dalsalin.justsnap.table.JSPost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

import static com.dalsalin.justsnap.JustSnapStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedActivityTest extends AppTest {

    @Test
    public void feedShowsTheServersPostsNewestFirstWithTheirImages() throws Exception {
        // Posted in this order, so the server gives "older" the earlier createdAt and the feed
        // lists it second.
        post("older");
        post("newer");
        launch();
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        FeedItemHolderView newest = holder(0);
        assertEquals("newer", newest.getPost().uniqueKey);
        assertEquals("older", holder(1).getPost().uniqueKey);
        // No user has voted yet, so both counts read zero.
        assertEquals("0", newest.likeTextView.getText().toString());
        assertEquals("0", newest.dislikeTextView.getText().toString());
        // The image loads off the main thread, so it is polled for rather than asserted at once.
        idleUntil(() -> newest.feedImageView.getDrawable() != null);
        // JSAPIServer sends a token in the From header of every answer, so after the first load
        // the app holds one.
        assertNotNull(JustSnap.app.getToken());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void refreshReplacesTheLocalPostsAndKeepsThemWhenTheServerIsGoneOrFails() throws Exception {
        post("gone");
        launch();
        // With nothing listening on 8080 the refresh fails, and the local row must stay.
        stopServer();
        refresh();
        assertEquals("gone", holder(0).getPost().uniqueKey);

        // A bare HttpServer on the same port that answers every path with 503 and no body (length
        // -1), to check that an error status also leaves the local posts in place.
        HttpServer failing = HttpServer.create(new InetSocketAddress(8080), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            refresh();
        } finally {
            // Stopped in finally so that port 8080 is free for the JSAPIServer started below, even
            // if refresh times out.
            failing.stop(0);
        }
        assertEquals("gone", holder(0).getPost().uniqueKey);

        // The new server starts with no posts, so "gone" is not on it; ending with only "new"
        // shows a successful load replaces the local rows rather than adding to them.
        server = JSAPIServer.start(8080);
        post("new");
        refresh();
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("new", holder(0).getPost().uniqueKey);
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageUntilOneIsEmpty() throws Exception {
        // 12 posts are more than the server's page of 10, so the first load shows 10 and scrolling
        // near the end must fetch page 2.
        for (int i = 0; i < 12; i++) {
            post("post" + i);
        }
        launch();
        // Position 9 is the last of the first page, and reaching it should start loading the
        // second page.
        scrollTo(9);
        idleUntil(() -> activity.recyclerView.getAdapter().getItemCount() == 12);
        scrollTo(11);
        // Page 3 comes back empty, which must clear hasMore and end loading.
        idleUntil(() -> !activity.hasMore && !activity.loading);
        scrollTo(0);
        // Scrolling to the end again must not start another load once hasMore is false.
        scrollTo(11);
        assertFalse(activity.loading);
    }

    @Test
    public void logoScrollsBackToTheFirstPost() throws Exception {
        for (int i = 0; i < 3; i++) {
            post("post" + i);
        }
        launch();
        scrollTo(2);
        LinearLayoutManager layoutManager = (LinearLayoutManager) activity.recyclerView.getLayoutManager();
        // Guards the test: the first post must be scrolled off screen, or the click below would
        // prove nothing.
        assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);
        activity.logoImageView.performClick();
        idleUntil(() -> layoutManager.findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void aUniqueKeySavedTwiceLeavesOneRowThatLoadsWithItsImage() {
        // Both posts point to one saved image, so the test can check that the foreign key still
        // resolves after the row is replaced.
        JSImage image = new JSImage();
        image.width = 40;
        image.save();
        JSPost first = new JSPost();
        first.uniqueKey = "same";
        first.image = image;
        first.save();
        JSPost second = new JSPost();
        second.uniqueKey = "same";
        second.likesCount = 3;
        second.image = image;
        // Saving a second model with the same uniqueKey replaces the first row instead of failing,
        // so the first id no longer loads and the table holds one row.
        second.save();

        assertEquals(1, DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "Post"));
        assertNull(JSPost.load(JSPost.class, first.getId()));
        JSPost loaded = JSPost.load(JSPost.class, second.getId());
        assertEquals(3, (int) loaded.likesCount);
        assertEquals(40, (int) loaded.image.width);
    }
}
