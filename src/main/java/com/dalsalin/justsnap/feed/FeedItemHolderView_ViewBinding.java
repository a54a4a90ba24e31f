/*
 * Fills the holder's view fields by looking up each id in the row view, and clears them again on
 * unbind. The constructor fails as soon as a required view is missing or has the wrong type, and
 * unbind may be called only once after that.
 */
package com.dalsalin.justsnap.feed;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalsalin.justsnap.R;

public final class FeedItemHolderView_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null means the bindings are gone.
   */
  private FeedItemHolderView target;

  @UiThread
  public FeedItemHolderView_ViewBinding(FeedItemHolderView target, View source) {
    this.target = target;

    // Each lookup passes the field name so a failure message can say which field lacked its view.
    target.feedImageView = Utils.findRequiredViewAsType(source, R.id.feedImageView, "field 'feedImageView'", ImageView.class);
    target.likeLayout = Utils.findRequiredViewAsType(source, R.id.likeLayout, "field 'likeLayout'", LinearLayout.class);
    target.likeTextView = Utils.findRequiredViewAsType(source, R.id.likeTextView, "field 'likeTextView'", TextView.class);
    target.likeImageView = Utils.findRequiredViewAsType(source, R.id.likeImageView, "field 'likeImageView'", ImageView.class);
    target.dislikeLayout = Utils.findRequiredViewAsType(source, R.id.dislikeLayout, "field 'dislikeLayout'", LinearLayout.class);
    target.dislikeTextView = Utils.findRequiredViewAsType(source, R.id.dislikeTextView, "field 'dislikeTextView'", TextView.class);
    target.dislikeImageView = Utils.findRequiredViewAsType(source, R.id.dislikeImageView, "field 'dislikeImageView'", ImageView.class);
    target.complainFrame = Utils.findRequiredViewAsType(source, R.id.complainFrame, "field 'complainFrame'", FrameLayout.class);
    target.infoLayout = Utils.findRequiredViewAsType(source, R.id.infoLayout, "field 'infoLayout'", RelativeLayout.class);
    target.feedItemLoadingProgressBar = Utils.findRequiredViewAsType(source, R.id.feedItemLoadingProgressBar, "field 'feedItemLoadingProgressBar'", ProgressBar.class);
    target.uploadIconImageView = Utils.findRequiredViewAsType(source, R.id.uploadIconImageView, "field 'uploadIconImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    FeedItemHolderView target = this.target;
    // A second unbind hits this check because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference means the holder no longer keeps the row's views reachable.
    target.feedImageView = null;
    target.likeLayout = null;
    target.likeTextView = null;
    target.likeImageView = null;
    target.dislikeLayout = null;
    target.dislikeTextView = null;
    target.dislikeImageView = null;
    target.complainFrame = null;
    target.infoLayout = null;
    target.feedItemLoadingProgressBar = null;
    target.uploadIconImageView = null;
  }
}
