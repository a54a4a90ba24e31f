/*
 * Launches the app under Robolectric the way Android does, and holds the two waiting helpers that
 * every test shares. main runs only the start test through JUnit, prints the trace of each failure
 * and exits with 0 or 1. start launches, waits for the feed, then binds a fresh holder for each
 * position to print each post's id and vote counts. launch finds the activity through the
 * package's launcher intent; idleUntil advances the main looper in small steps while polling;
 * feedLoaded compares the adapter with the Post table.
 */
package com.dalsalin.justsnap;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.dalsalin.justsnap.feed.FeedActivity;
import com.dalsalin.justsnap.feed.FeedItemHolderView;
import com.dalsalin.justsnap.table.JSPost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts JustSnap as Android does, with Robolectric as its host: the application from the
 * manifest, then FeedActivity from the launcher intent. Prints what the feed shows once the
 * first load has ended. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class JustSnapStart {

    public static void main(String[] args) {
        // Request.method selects the single start method, so the Robolectric runner sets up the
        // application exactly as it does for the tests.
        Result result = new JUnitCore().run(Request.method(JustSnapStart.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 on any failure makes the command that ran it fail.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        FeedActivity activity = launch().get();
        idleUntil(() -> feedLoaded(activity));
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        System.out.println("Feed: " + adapter.getItemCount() + " posts");
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // A new holder for each position, instead of the RecyclerView's own, reaches posts
            // that are not laid out on screen.
            FeedItemHolderView holder = (FeedItemHolderView) adapter.createViewHolder(activity.recyclerView, 0);
            adapter.bindViewHolder(holder, position);
            JSPost post = holder.getPost();
            System.out.println("post " + post.postId + ": " + post.likesCount + " likes, "
                    + post.dislikesCount + " dislikes");
        }
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<FeedActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The class name comes from the manifest's launcher entry, so this follows whichever
        // activity the manifest launches; if that is not a FeedActivity, the callers that take it
        // as one fail.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<FeedActivity> activity = (Class<FeedActivity>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts and resumes the activity and makes it visible, as a real
            // launch would.
            return Robolectric.buildActivity(activity, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds; the loaders and the network run on their own threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // A 10 s deadline in wall-clock time, since the background threads run in real time, not
        // looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-looper tasks due within the next 10 ms of looper time, so results
            // posted from background threads are delivered before the check.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition that turns true on
            // the last step still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                // The sleep gives loader and network threads real time to finish before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The feed load has ended and the list shows what the local store holds. */
    public static boolean feedLoaded(FeedActivity activity) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        // The adapter is null before the activity sets one. With 12 posts saved but the adapter
        // still showing 10, this stays false until the list catches up.
        return !activity.loading && adapter != null
                && adapter.getItemCount() == DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "Post");
    }
}
