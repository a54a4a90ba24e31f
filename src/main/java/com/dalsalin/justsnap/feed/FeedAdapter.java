/*
 * This adapter feeds a RecyclerView from a Cursor over JSPost rows. Each bind moves the shared
 * cursor to the row and builds a fresh JSPost from it. A DataSetObserver on the current cursor
 * refreshes the whole list when the cursor reports a change, and swapCursor and changeCursor move
 * that observer to a new cursor. When a holder is attached after its image view has been measured,
 * the view's height is set from the image's dimensions before the holder updates its UI.
 */
package com.dalsalin.justsnap.feed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.dalsalin.justsnap.R;
import com.dalsalin.justsnap.table.JSImage;
import com.dalsalin.justsnap.table.JSPost;

public class FeedAdapter extends RecyclerView.Adapter<FeedItemHolderView> {
    private Cursor cursor;

    private Context context;
    private DataSetObserver mDataSetObserver;
    /**
     * Static, so holders can reach it without an adapter reference; every new adapter replaces it.
     */
    public static Picasso picasso;
    /**
     * Set to the full device screen width in pixels, not the RecyclerView's own width, when the
     * adapter is attached.
     */
    public static int recyclerWidth;

    public FeedAdapter(Context pContext, Cursor pCursor) {
        this.cursor = pCursor;
        this.context = pContext;

        picasso = Picasso.with(this.context);

        mDataSetObserver = new NotifyingDataSetObserver();
        // The constructor requires a non-null cursor, because it registers the observer on it
        // directly.
        this.cursor.registerDataSetObserver(mDataSetObserver);
    }

    @Override
    public FeedItemHolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item_layout, parent, false);
        FeedItemHolderView vh = new FeedItemHolderView(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(FeedItemHolderView holder, int position) {
        // The cursor is shared, so the row is copied into a new JSPost right away, before another
        // bind moves the cursor.
        this.cursor.moveToPosition(position);
        JSPost post = new JSPost();
        post.loadFromCursor(this.cursor);

        holder.setPost(post);
    }

    @Override
    public void onViewAttachedToWindow(FeedItemHolderView holder) {
        super.onViewAttachedToWindow(holder);

        // A width of 0 means the view is not laid out yet. Sizing and updateUI are then skipped
        // for this attach.
        if(holder.feedImageView.getMeasuredWidth() != 0) {
            JSPost post = holder.getPost();

            ViewGroup.LayoutParams lp = holder.feedImageView.getLayoutParams();
            Integer imageWidth;
            // Uses the server image's size when present; upload rows without a server image fall
            // back to the local file's size.
            if(post.image != null)
                imageWidth = post.image.width;
            else
                imageWidth = post.localImageWidth;

            Integer imageHeight;
            if(post.image != null)
                imageHeight = post.image.height;
            else
                imageHeight = post.localImageHeight;
            // JSImage.heightForWidth derives the height from the measured view width and the
            // image's width and height.
            lp.height = JSImage.heightForWidth(holder.feedImageView.getMeasuredWidth(), imageWidth, imageHeight);

            holder.feedImageView.setLayoutParams(lp);

            holder.updateUI();
        }
    }

    @Override
    public int getItemCount() {
        // Reports 0 items while no cursor is set.
        return this.cursor != null ? this.cursor.getCount() : 0;
    }

    /**
     * Both a content change and an invalidation trigger a full-list refresh.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            notifyDataSetChanged();
        }

    }

    /**
     * Swaps in the new cursor and closes the old one. Passing the current cursor again closes
     * nothing, because swapCursor then returns null.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns the previous cursor without closing it, or null if nothing changed. A null newCursor
     * unregisters the observer, skips the change notification and leaves getItemCount at 0.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        this.cursor = newCursor;
        if (this.cursor != null) {
            if (mDataSetObserver != null) {
                this.cursor.registerDataSetObserver(mDataSetObserver);
            }
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
