/*
 * Full-screen dialog that searches audio samples across all products. Each text change is posted
 * to SearchHandler, which stores the text as query and restarts loader 0, so onCreateLoader builds
 * a SampleCursorLoader with no product id and that query. The adapter asks isSampleDownloaded per
 * product, answered once from the activity and afterwards from purchasedCache. Opening a sample
 * runs SearchTask, which reads the product row into a Bundle with the argument keys
 * AudioProductFragment expects and hands it to the activity after closing the dialog; adding a
 * sample closes the dialog and passes the file path on.
 */
package com.raltaria.animator.videocreator;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.product.ProductManager;
import com.raltaria.animator.videocreator.product.ProductPurchaseState;
import com.raltaria.animator.videocreator.product.SampleCursorLoader;
import com.raltaria.animator.videocreator.widget.adapter.SamplePlayerAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AudioSearchFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, SamplePlayerAdapter.SampleActionListener {
    private ProductManager productDatabase;
    private EditText searchEditText;
    private TextView errorLabel;
    private SamplePlayerAdapter searchAdapter;
    private SearchHandler handler;
    /**
     * Entries are only ever added, so a product id keeps its first answer for the life of the
     * fragment.
     */
    private Map<String, Boolean> purchasedCache;
    private SearchTask searchTask;
    private String query;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int count;
        SampleCursorLoader cursorLoader = (SampleCursorLoader) loader;
        if (data != null) {
            count = data.getCount();
        } else {
            count = 0;
        }
        // The filter is the query the finished loader was built with.
        String filter = cursorLoader.query;
        this.searchAdapter.swapCursor(data, true);
        // The no-results message appears only for a non-empty query; an empty query with zero rows
        // leaves it hidden, and onCreateLoader hides it again on every restart.
        if (count <= 0 && !TextUtils.isEmpty(filter)) {
            this.errorLabel.setText(R.string.error_search_no_samples_found);
            this.errorLabel.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(filter) && 3 <= filter.length()) {
            Bundle bundle = new Bundle();
            bundle.putString("search_term", filter);
            getContext();
        }
    }

    public AudioSearchFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Fc_Base);
        // Created here, before the view exists, because the text watcher, isSampleDownloaded and
        // onDestroy all use them.
        this.handler = new SearchHandler();
        this.purchasedCache = new HashMap<>();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires AudioLibraryActivity; its billing object serves as the product
        // database for the loader and for SearchTask.
        this.productDatabase = ((AudioLibraryActivity) getActivity()).billing;
        return inflater.inflate(R.layout.fragment_audio_search, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        root.findViewById(R.id.actionBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AudioSearchFragment.this.dismiss();
            }
        });
        this.searchEditText = (EditText) root.findViewById(R.id.searchEditText);
        this.errorLabel = (TextView) root.findViewById(R.id.errorLabel);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.searchList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        this.searchAdapter = new SamplePlayerAdapter(FileManager.getAudioLibraryDir(getContext()), this);
        recyclerView.setAdapter(this.searchAdapter);
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable s) {
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // the handler restarts the search loader with the new query
                AudioSearchFragment.this.handler.removeMessages(500);
                // Each change posts the full current text as the message object with what 100,
                // delivered to SearchHandler after 100 ms.
                AudioSearchFragment.this.handler.sendMessageDelayed(AudioSearchFragment.this.handler.obtainMessage(100, s.toString()), 100);
            }
        });
        // The first load runs with query still null, before any typing.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.handler.removeMessages(500);
        if (this.searchAdapter != null) {
            this.searchAdapter.release();
        }
        if (this.searchTask != null) {
            // Cancelling keeps a pending onPostExecute from dismissing the dialog or calling the
            // activity after destruction.
            this.searchTask.cancel(true);
            this.searchTask = null;
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hidden on every start or restart so a previous no-results message does not linger while
        // the new query loads.
        this.errorLabel.setVisibility(View.GONE);
        // A null product id with the current query searches across products, unlike
        // AudioProductFragment, which passes an id and no query.
        return new SampleCursorLoader(getContext(), this.productDatabase, null, this.query, SamplePlayerAdapter.PROJECTION_COLUMNS);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        this.searchAdapter.swapCursor(null, true);
    }

    @Override
    public final void onSamplePlaybackStarted(String dirName, String fileName) {
        String samplePath = FileManager.joinPath(dirName, fileName);
        Bundle bundle = new Bundle();
        bundle.putString("item_id", samplePath);
        bundle.putString("item_name", samplePath);
        bundle.putString("item_category", "inapp/audio/sample");
        bundle.putString("item_list", "Search page");
        bundle.putString("content_type", "Audio sample");
        getContext();
    }

    @Override
    public final void onSampleOpened(String productId) {
        // Only the most recently started task is kept for onDestroy to cancel.
        this.searchTask = new SearchTask();
        this.searchTask.executeOnExecutor(SearchTask.THREAD_POOL_EXECUTOR, productId);
    }

    @Override
    public final void onAddSample(String dirName, String sampleName, String fileName) {
        String samplePath = new File(FileManager.getAudioLibraryDir(getContext()), FileManager.joinPath(dirName, fileName)).getPath();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", samplePath);
        bundle.putString("item_category", "inapp/audio/sample");
        bundle.putString("item_list", "Search page");
        bundle.putString("content_type", "Audio sample");
        getContext();
        AudioLibraryActivity activity = (AudioLibraryActivity) getActivity();
        // Without an activity nothing happens; otherwise the dialog closes first and the activity
        // then receives the sample name and full path.
        if (activity != null) {
            dismiss();
            activity.onProductPurchase(sampleName, samplePath);
        }
    }

    @Override
    public final boolean isSampleDownloaded(String productId) {
        // A cached answer is returned without asking the activity again.
        if (this.purchasedCache.containsKey(productId)) {
            return this.purchasedCache.get(productId).booleanValue();
        }
        boolean purchased = false;
        AudioLibraryActivity activity = (AudioLibraryActivity) getActivity();
        if (activity != null) {
            ProductPurchaseState purchaseState = activity.getProductState(productId);
            // Only PURCHASED_READY and PURCHASED_UPDATE count as downloaded, so for example
            // PURCHASED_DOWNLOAD is cached as false; without an activity false is returned
            // uncached and the id is asked again later.
            if (ProductPurchaseState.PURCHASED_READY == purchaseState || ProductPurchaseState.PURCHASED_UPDATE == purchaseState) {
                purchased = true;
            }
            this.purchasedCache.put(productId, purchased);
            return purchased;
        }
        return false;
    }

    final class SearchHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // The query is stored even when the fragment is not added, so a later onCreateLoader
            // sees the latest text; the restart itself runs only while added.
            AudioSearchFragment.this.query = (String) msg.obj;
            if (AudioSearchFragment.this.isAdded()) {
                AudioSearchFragment.this.getLoaderManager().restartLoader(0, null, AudioSearchFragment.this);
            }
        }
    }

    final class SearchTask extends AsyncTask<String, Integer, Bundle> {
        public SearchTask() {
        }

        @Override
        protected final Bundle doInBackground(String... productIds) {
            Bundle bundle = null;
            String[] columns = {"productId", "productName", "productVendor", "productDesc", "productArtwork"};
            String[] selectionArgs = {productIds[0]};
            // A direct query on the products table for the single id; the cursor's column indexes
            // 0 to 4 follow the order of columns, and the method returns null when no row matches.
            Cursor cursor = ProductManager.getDatabase(AudioSearchFragment.this.productDatabase.context).query("productsTable", columns, "productId=?", selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                bundle = new Bundle();
                bundle.putString("productId", cursor.getString(0));
                bundle.putString("productName", cursor.getString(1));
                bundle.putString("productVendor", cursor.getString(2));
                bundle.putString("productDesc", cursor.getString(3));
                bundle.putString("productArtwork", cursor.getString(4));
                cursor.close();
            }
            return bundle;
        }

        @Override
        protected final void onPostExecute(Bundle data) {
            // Acts only while the dialog is still showing; the Bundle passed to the activity is
            // null when no product row was found.
            if (AudioSearchFragment.this.getDialog() != null && AudioSearchFragment.this.getDialog().isShowing()) {
                AudioLibraryActivity activity = (AudioLibraryActivity) AudioSearchFragment.this.getActivity();
                if (activity != null) {
                    AudioSearchFragment.this.dismiss();
                    activity.onProductSelected(data);
                }
            }
        }
    }
}
