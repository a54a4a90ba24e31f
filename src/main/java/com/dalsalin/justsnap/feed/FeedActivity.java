/*
 * This activity shows a paged feed of posts and lets the user take a photo to upload. Server pages
 * are written into the local JSPost table. A CursorLoader over that table, newest first, hands
 * cursors to FeedAdapter, so the list shows table contents rather than raw responses. The page,
 * loading and hasMore fields coordinate paging between the scroll listener, pull-to-refresh and
 * the network callbacks. The activity is also an EventBus subscriber that receives post row ids
 * and opens a complaint dialog. The camera output file survives recreation through saved state.
 */
package com.dalsalin.justsnap.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.dalsalin.justsnap.JustSnap;
import com.dalsalin.justsnap.R;
import com.dalsalin.justsnap.api.JSAPI;
import com.dalsalin.justsnap.api.JSAPIData;
import com.dalsalin.justsnap.api.UploadPhotoService;
import com.dalsalin.justsnap.table.JSPost;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Next page to request. It starts at 1, rises only after a non-empty page, and is reset to 1
     * by refreshItems.
     */
    public Integer page = 1;
    /**
     * Set while a feed request is in flight so scroll events cannot start overlapping requests;
     * onItemsLoadComplete clears it.
     */
    public Boolean loading = Boolean.FALSE;
    /**
     * Becomes false after an empty page and stops further loads until refreshItems sets it back.
     */
    public Boolean hasMore = Boolean.TRUE;

    private FeedAdapter adapter;

    @BindView(R.id.recyclerView)
    public RecyclerView recyclerView;

    @BindView(R.id.swipeRefreshLayout)
    public SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.snapImageView)
    public ImageView snapImageView;

    @BindView(R.id.logoImageView)
    public ImageView logoImageView;

    /**
     * Where the camera writes the photo. It is saved in instance state because the activity may be
     * recreated while the camera app is open, and onActivityResult needs the path.
     */
    private File file;

    // The layout manager for RecyclerView.
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        ButterKnife.bind(this);
        if(savedInstanceState != null)
            this.file = (File) savedInstanceState.getSerializable("file");

        // Needed for complainPost to receive events; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // The list and spinner are set up first, then the loader is attached, then the first page
        // is requested.
        createRecyclerView();
        initLoader();
        loadItems();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("file", this.file);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    private void initLoader() {
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void createRecyclerView() {
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        this.swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshItems();
                    }
                }
        );

        // Prefetches the next page when the user is near the end of the list.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items the threshold is 15, so a load starts once position 16 is
                // visible. With fewer than 5 items the threshold is negative, so any scroll
                // triggers a load. Repeated triggers are dropped by loadItems' guard.
                int forLoadItem = totalItemCount - 5;
                if (lastVisibleItem > forLoadItem) {
                    loadItems();
                }
            }
        });

        // The spinner covers the initial load started in onCreate and stops in
        // onItemsLoadComplete.
        this.swipeRefreshLayout.setRefreshing(true);
    }

    public void loadItems() {
        if(!loading && hasMore) {
            loading = Boolean.TRUE;
            JSAPI.api().feed(this.page)
                    .enqueue(new Callback<JSAPIData<JSPost>>() {
                        @Override
                        public void onResponse(Call<JSAPIData<JSPost>> call, Response<JSAPIData<JSPost>> response) {
                            // The server may return a new token in the "From" header; it is stored
                            // only when present.
                            String token = response.headers().get("From");
                            if(token != null)
                                JustSnap.app.setToken(token);

                            // Runs after the token is stored, because updateToken sends nothing
                            // without a stored token.
                            JustSnap.updateToken();

                            // Retrofit gives a null body for error responses; loading ends without
                            // changing page or hasMore.
                            if(response.body() == null) {
                                onItemsLoadComplete();
                                return;
                            }

                            try {
                                // A page-1 result clears the whole table first, so a refresh
                                // replaces the cached feed. If the URL has no page parameter,
                                // queryParameter returns null, the NullPointerException is
                                // swallowed and nothing is deleted.
                                if(call.request().url().queryParameter("page").equalsIgnoreCase("1"))
                                    new Delete().from(JSPost.class).execute();
                            } catch (NullPointerException exception) {

                            }

                            // Each image is saved before its post so the post can store the
                            // image's row reference.
                            for(JSPost post: response.body().data) {
                                post.image.save();
                                post.save();
                            }

                            // Only a non-empty page advances the page. An empty one marks the end
                            // of the feed.
                            if(response.body().data.size() > 0) {
                                FeedActivity.this.page++;

                                FeedActivity.this.hasMore = Boolean.TRUE;
                            } else {
                                FeedActivity.this.hasMore = Boolean.FALSE;
                            }

                            onItemsLoadComplete();
                        }

                        @Override
                        public void onFailure(Call<JSAPIData<JSPost>> call, Throwable t) {
                            onItemsLoadComplete();
                        }
                    });
        }
    }

    /**
     * Ignored while a load is running; otherwise restarts from page 1, which clears and refills
     * the table.
     */
    void refreshItems() {
        if(!this.loading) {
            this.page = 1;
            this.loading = Boolean.FALSE;
            this.hasMore = Boolean.TRUE;

            loadItems();
        }

    }

    /**
     * Clears the in-flight flag and posts the spinner stop to the UI thread, so it works from any
     * caller thread.
     */
    void onItemsLoadComplete() {
        this.loading = Boolean.FALSE;
        // Stop refresh animation
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader id 0 reads every JSPost row through ActiveAndroid's content URI, newest createdAt
        // first.
        return new CursorLoader(this, ContentProvider.createUri(JSPost.class, null), null, null, null, "createdAt DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        data.moveToFirst();
        // The adapter is built on the first cursor; later cursors go through changeCursor, which
        // closes the previous one.
        if (adapter == null) {
            adapter = new FeedAdapter(this, data);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter.changeCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Creates an empty temp file in the app's external Pictures directory. createTempFile adds its
     * own characters between the "JPEG_<key>_" prefix and ".jpg", and it throws IOException if the
     * file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String uniqueKey = JSAPI.uniqueKey();
        String imageFileName = "JPEG_" + uniqueKey + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Launches the camera only if some activity can handle the capture intent, and points its
     * output at a new temp file.
     */
    public void snapImageViewAction(View imageView) throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();
            // Stored before the camera starts so onActivityResult and onSaveInstanceState see the
            // path.
            this.file = photoFile;
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful capture creates the upload row; a cancelled capture does nothing here.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            UploadPhotoService.createPostForUpload(this, file.getAbsolutePath());
        }
    }

    /**
     * EventBus delivers any posted Long here as a post row id; ids with no row are ignored.
     */
    @Subscribe
    public void complainPost(final Long postId) {
        final JSPost post = JSPost.load(JSPost.class, postId);

        if(post != null) {
            Log.wtf("PostComplain", post.toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.key_complain_reason));
            final CharSequence[] actions = {
                    getString(R.string.key_complain_reason_intellect),
                    getString(R.string.key_complain_reason_spam),
                    getString(R.string.key_complain_reason_rules),
                    getString(R.string.key_complain_cancel)
            };
            builder.setItems(actions,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indexes follow the order of the actions array. Index 3, cancel,
                            // matches no case, so the dialog just closes.
                            switch (which) {
                                case 0:
                                    post.complainAction(JSPost.PostComplainType.Intellect);
                                    break;

                                case 1:
                                    post.complainAction(JSPost.PostComplainType.Spam);
                                    break;

                                case 2:
                                    post.complainAction(JSPost.PostComplainType.Rules);
                                    break;
                            }
                        }
                    }
            );

            builder.create().show();
        }
    }

    /**
     * Scrolls the feed back to the top when the logo view is tapped.
     */
    public void logoAction(View v) {
        if(this.recyclerView != null) {
            this.recyclerView.scrollToPosition(0);
        }
    }
}
