/*
 * Tests of the application object and the state that outlives a screen. They check that the
 * application and database exist before any activity, that the push token reaches the server, and
 * that a Firebase messaging intent is routed to JSPushMessagesService. They also check that the
 * token, OneSignal player id, EULA consent and a server-side vote survive a simulated restart.
 * Like the other AppTest subclasses, each test gets its own server on 8080.
 */
package com.dalsalin.justsnap;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.dalsalin.justsnap.api.JSAPI;
import com.dalsalin.justsnap.api.JSAPIData;
import com.dalsalin.justsnap.api.JSPushMessagesService;
import com.dalsalin.justsnap.table.JSPost;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import retrofit2.Response;

import static com.dalsalin.justsnap.JustSnapStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class JustSnapTest extends AppTest {

    @Test
    public void theAppStartsOnTheFeedScreen() {
        // JustSnap.app must be the very instance Robolectric created from the manifest, before any
        // activity starts.
        assertSame(RuntimeEnvironment.getApplication(), JustSnap.app);
        assertNotNull(ActiveAndroid.getDatabase());
        launch();
        assertSame(activity.swipeRefreshLayout, activity.recyclerView.getParent());
        assertNotNull(activity.snapImageView.getDrawable());
        assertNotNull(activity.logoImageView.getDrawable());
    }

    @Test
    public void pushIdsAreSentOnlyOnceTheAppHasItsToken() {
        ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // JSAPIServer prints each push-token call to System.out, so output is captured with
        // autoflush to read that line.
        System.setOut(new PrintStream(serverOutput, true));
        try {
            // Called before launch; the assertion then expects the upload to carry the token the
            // app holds afterwards.
            JustSnap.updateToken();
            launch();
            idleUntil(() -> serverOutput.toString().contains("push-token"));
        } finally {
            System.setOut(console);
        }
        // The whole captured output must be this one line, so a second upload or any other print
        // would fail the test.
        assertEquals("push-token from " + JustSnap.app.getToken() + ": systemType=android token="
                + FirebaseInstanceId.getInstance().getToken() + " oneSignalId=" + JustSnap.app.getOneSignalPlayerId(),
                serverOutput.toString().trim());
    }

    @Test
    public void pushMessagesReachTheMessagingService() {
        // The action Firebase uses for incoming messages; resolveService checks that the manifest
        // routes it to the app's service.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(JustSnap.app.getPackageName())
                .putExtra("message", "hello");
        ResolveInfo service = JustSnap.app.getPackageManager().resolveService(message, 0);
        assertEquals(JSPushMessagesService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(JSPushMessagesService.class, message).create().startCommand(0, 1);
        // The service is expected to log the message extras under the FirebaseMessaging tag;
        // get(0) fails if nothing was logged.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.contains("message=hello"));
    }

    @Test
    public void settingsSurviveARestartAndTheServerKnowsTheSameUser() throws Exception {
        post("photo");
        launch();
        // The like is stored on the server under this user's token, which is checked again after
        // the restart.
        holder(0).likeLayout.performClick();
        idleUntil(() -> holder(0).getPost().myLike == JSPost.JSPostMyLikeType.LIKE.getValue());
        String token = JustSnap.app.getToken();
        String playerId = JustSnap.app.getOneSignalPlayerId();
        JustSnap.app.setAgreeEULA(true);
        // Emptying the local Post table leaves the like only on the server, so the final check
        // must read it from there.
        new Delete().from(JSPost.class).execute();

        // A new process reads the preferences back from their files.
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        // Nulling this static cache on the base context's class stops the restarted app from
        // reusing the SharedPreferences objects already in memory.
        ReflectionHelpers.setStaticField(base.getClass(), "sSharedPrefsCache", null);
        JustSnap restarted = new JustSnap();
        // attach gives an Application its base context. It is not public, so it is called by
        // reflection, and it must run before onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach", ClassParameter.from(Context.class, base));
        restarted.onCreate();
        assertSame(restarted, JustSnap.app);
        assertEquals(token, restarted.getToken());
        assertEquals(playerId, restarted.getOneSignalPlayerId());
        assertTrue(restarted.getAgreeEULA());

        // A direct API call after the restart: the server can match the earlier like only if the
        // restarted app sends the same token in From.
        Response<JSAPIData<JSPost>> feed = JSAPI.api().feed(1).execute();
        assertEquals(token, feed.raw().request().header("From"));
        assertEquals("Android JustSnap. Ver 1.0 (SDK:35)", feed.raw().request().header("User-Agent"));
        // myLike is answered from the vote the server stored under that token, so it proves the
        // user is the same one.
        assertEquals(JSPost.JSPostMyLikeType.LIKE.getValue(), (int) feed.body().data.get(0).myLike);
    }
}
