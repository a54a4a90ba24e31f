/*
 * Binds one feed post to a recycled list row and turns taps on the row into post actions. The
 * caller hands the post to setPost, which hides the old overlay and measures the row at the
 * adapter's width, and then calls updateUI. updateUI paints the like/dislike state and, by upload
 * state, either loads the server image or shows the local file. Taps act on whichever post was set
 * last, so setPost must run before updateUI or any click.
 */
package com.dalsalin.justsnap.feed;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import com.dalsalin.justsnap.R;
import com.dalsalin.justsnap.api.UploadPhotoService;
import com.dalsalin.justsnap.table.JSPost;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public final class FeedItemHolderView extends RecyclerView.ViewHolder implements View.OnClickListener {
    @BindView(R.id.feedImageView)
    public ImageView feedImageView;
    @BindView(R.id.likeLayout)
    public LinearLayout likeLayout;
    @BindView(R.id.likeTextView)
    public TextView likeTextView;
    @BindView(R.id.likeImageView)
    public ImageView likeImageView;
    @BindView(R.id.dislikeLayout)
    public LinearLayout dislikeLayout;
    @BindView(R.id.dislikeTextView)
    public TextView dislikeTextView;
    @BindView(R.id.dislikeImageView)
    public ImageView dislikeImageView;
    @BindView(R.id.complainFrame)
    public FrameLayout complainFrame;
    @BindView(R.id.infoLayout)
    public RelativeLayout infoLayout;
    @BindView(R.id.feedItemLoadingProgressBar)
    public ProgressBar feedItemLoadingProgressBar;
    @BindView(R.id.uploadIconImageView)
    public ImageView uploadIconImageView;

    /**
     * The post for this row, replaced on each bind and read by updateUI and onClick.
     */
    private JSPost post;

    public FeedItemHolderView(View itemView) {
        super(itemView);
        // Must run before the listener calls below, because it fills the annotated view fields
        // they use.
        ButterKnife.bind(this, itemView);
        likeLayout.setOnClickListener(this);
        dislikeLayout.setOnClickListener(this);
        complainFrame.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
    }

    public JSPost getPost() {
        return post;
    }

    public void setPost(JSPost post) {
        this.post = post;
        // Clears the overlay left from the previous post this recycled row showed; updateUI turns
        // it back on where needed.
        feedItemLoadingProgressBar.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);

        // Measures at the exact list width with free height so feedImageView has a size before
        // updateUI, since loadImage reads that size to pick the resize in the image URL.
        itemView.measure(View.MeasureSpec.makeMeasureSpec(FeedAdapter.recyclerWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        itemView.requestLayout();
    }

    /**
     * likesCount and dislikesCount must be non-null for toString.
     */
    public void updateUI() {
        likeTextView.setText(post.likesCount.toString());
        dislikeTextView.setText(post.dislikesCount.toString());

        // myLike holds -1, 0 or 1 per JSPostMyLikeType; any other value leaves icons and text
        // colors as the previous bind set them.
        if (post.myLike == JSPost.JSPostMyLikeType.NONE.getValue()) {
            likeImageView.setImageResource(R.drawable.ic_like);
            dislikeImageView.setImageResource(R.drawable.ic_dislike);

            likeTextView.setTextColor(Color.WHITE);
            dislikeTextView.setTextColor(Color.WHITE);
        } else if (post.myLike == JSPost.JSPostMyLikeType.LIKE.getValue()) {
            likeImageView.setImageResource(R.drawable.ic_like_active);
            dislikeImageView.setImageResource(R.drawable.ic_dislike);

            likeTextView.setTextColor(itemView.getResources().getColor(R.color.colorAccent));
            dislikeTextView.setTextColor(Color.WHITE);
        } else if (post.myLike == JSPost.JSPostMyLikeType.WTF.getValue()) {
            likeImageView.setImageResource(R.drawable.ic_like);
            dislikeImageView.setImageResource(R.drawable.ic_dislike_active);

            likeTextView.setTextColor(Color.WHITE);
            dislikeTextView.setTextColor(itemView.getResources().getColor(R.color.colorAccent));
        }

        // An uploadState outside the three known values loads no image and leaves the overlay
        // hidden by setPost.
        if (post.uploadState == JSPost.JSPostUploadState.Uploaded.getValue()) {
            loadImage();
        } else if (post.uploadState == JSPost.JSPostUploadState.Uploading.getValue()) {
            showLocalImage();

            uploadIconImageView.setVisibility(View.VISIBLE);
            feedItemLoadingProgressBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
        } else if (post.uploadState == JSPost.JSPostUploadState.Error.getValue()) {
            showLocalImage();

            uploadIconImageView.setVisibility(View.VISIBLE);
            // After a failed upload the spinner goes but the overlay stays, and a tap on it
            // retries the upload in onClick.
            feedItemLoadingProgressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }

        // Gives the overlay the image's layout params so both cover the same area.
        infoLayout.setLayoutParams(feedImageView.getLayoutParams());
    }

    private void loadImage() {
        // Both are 0 if the row was never measured, which is why setPost measures it first.
        final Integer w = feedImageView.getMeasuredWidth(),
            h = feedImageView.getMeasuredHeight();

        final float roundCorner = itemView.getResources().getDimension(R.dimen.js_corner_radius);
        // avgColor holds hex digits without the hash, e.g. "3a5f7c" becomes "#3a5f7c"; parseColor
        // throws on text it cannot read.
        final int avgColor = Color.parseColor(String.format("#%s",post.image.avgColor));
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Eight values because each of the four corners takes an x and a y radius.
        shape.setCornerRadii(new float[] { roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner});
        shape.setColor(avgColor);
        shape.setStroke(1, Color.TRANSPARENT);
        feedImageView.setBackground(shape);

        final RoundedCornersTransformation transformation = new RoundedCornersTransformation((int)roundCorner, 0);
        uploadIconImageView.setVisibility(View.GONE);
        // The spinner shows until Picasso reports back; success and error both hide it, so a
        // failed load leaves the average-color placeholder.
        feedItemLoadingProgressBar.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        FeedAdapter.picasso.load(post.image.imageUrl(w,h)).fit().transform(transformation).into(feedImageView, new Callback() {
            @Override
            public void onSuccess() {
                infoLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                infoLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showLocalImage() {
        // A missing file loads nothing, and the view keeps whatever image it had.
        final File file = new File(post.localImageFilePath);
        if (file.exists()) {
            final float roundCorner = itemView.getResources().getDimension(R.dimen.js_corner_radius);
            final RoundedCornersTransformation transformation = new RoundedCornersTransformation((int)roundCorner, 0);
            FeedAdapter.picasso.load(file).transform(transformation).into(feedImageView);
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == likeLayout.getId()) {
            post.postLikeAction(true);
        } else if (v.getId() == dislikeLayout.getId()) {
            post.postLikeAction(false);
        } else if (v.getId() == complainFrame.getId()) {
            // Sends the post's local row id, not the server postId, to listeners on the default
            // bus.
            EventBus.getDefault().post(post.getId());
        } else if (v.getId() == infoLayout.getId()) {
            // Overlay taps only retry failed uploads; during upload or image loading they do
            // nothing.
            if (post.uploadState == JSPost.JSPostUploadState.Error.getValue()) {
                UploadPhotoService.startActionUpload(itemView.getContext(), post.getId());
            }
        }
    }
}
