/*
 * Sets FeedActivity's four view fields from a layout root and clears them again. The constructor
 * looks up each id under source and casts the view; Butter Knife's findRequiredViewAsType throws
 * when a view is missing or of another type. unbind nulls the fields so the activity stops holding
 * its views. A second unbind throws IllegalStateException, because target is already null.
 */
package com.dalsalin.justsnap.feed;

import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalsalin.justsnap.R;

public final class FeedActivity_ViewBinding implements Unbinder {
  private FeedActivity target;

  @UiThread
  public FeedActivity_ViewBinding(FeedActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.snapImageView = Utils.findRequiredViewAsType(source, R.id.snapImageView, "field 'snapImageView'", ImageView.class);
    target.logoImageView = Utils.findRequiredViewAsType(source, R.id.logoImageView, "field 'logoImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    FeedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.swipeRefreshLayout = null;
    target.snapImageView = null;
    target.logoImageView = null;
  }
}
