/*
 * Tests of voting and complaining on a single post. assertShows reads holder 0 and checks both
 * counts and which drawable resource each icon was made from. It also checks that each text is in
 * the accent color exactly when its icon is the active one, and white otherwise. complain posts,
 * launches and opens the reason dialog, and checks its title and its four items.
 */
package com.dalsalin.justsnap;

import android.app.AlertDialog;
import android.graphics.Color;

import com.dalsalin.justsnap.feed.FeedItemHolderView;
import com.dalsalin.justsnap.table.JSPost.JSPostMyLikeType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dalsalin.justsnap.JustSnapStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VoteComplainTest extends AppTest {

    private void assertShows(String likes, int likeIcon, String dislikes, int dislikeIcon) {
        FeedItemHolderView item = holder(0);
        assertEquals(likes, item.likeTextView.getText().toString());
        assertEquals(dislikes, item.dislikeTextView.getText().toString());
        assertEquals(likeIcon, shadowOf(item.likeImageView.getDrawable()).getCreatedFromResId());
        assertEquals(dislikeIcon, shadowOf(item.dislikeImageView.getDrawable()).getCreatedFromResId());
        int accent = activity.getResources().getColor(R.color.colorAccent);
        // Color follows the icon: accent for ic_like_active, white for any other icon.
        assertEquals(likeIcon == R.drawable.ic_like_active ? accent : Color.WHITE, item.likeTextView.getCurrentTextColor());
        assertEquals(dislikeIcon == R.drawable.ic_dislike_active ? accent : Color.WHITE, item.dislikeTextView.getCurrentTextColor());
    }

    @Test
    public void aLikeIsCountedAndADislikeMovesTheVote() throws Exception {
        post("photo");
        launch();
        holder(0).likeLayout.performClick();
        idleUntil(() -> holder(0).getPost().myLike == JSPostMyLikeType.LIKE.getValue());
        // The server counts votes over all its users, and post() adds none, so the count of 1 is
        // this user's like.
        assertShows("1", R.drawable.ic_like_active, "0", R.drawable.ic_dislike);

        // A dislike after a like is expected to move the vote, so likes drop back to 0 while
        // dislikes become 1.
        holder(0).dislikeLayout.performClick();
        idleUntil(() -> holder(0).getPost().myLike == JSPostMyLikeType.WTF.getValue());
        assertShows("0", R.drawable.ic_like, "1", R.drawable.ic_dislike_active);
    }

    private ShadowAlertDialog complain() throws Exception {
        post("photo");
        launch();
        holder(0).complainFrame.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.key_complain_reason), shadowOf(dialog).getTitle());
        assertEquals(4, shadowOf(dialog).getItems().length);
        return shadowOf(dialog);
    }

    @Test
    public void aComplaintTakesThePostOutOfTheFeedForGood() throws Exception {
        // Item 1 sends a complaint; the post must leave the feed and stay out even after a refresh
        // asks the server again.
        complain().clickOnItem(1);
        idleUntil(() -> activity.recyclerView.getAdapter().getItemCount() == 0);
        refresh();
        assertEquals(0, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void cancelSendsNoComplaint() throws Exception {
        // Item 3 is expected to cancel, so after a refresh the post is still there.
        complain().clickOnItem(3);
        refresh();
        assertEquals("photo", holder(0).getPost().uniqueKey);
    }
}
