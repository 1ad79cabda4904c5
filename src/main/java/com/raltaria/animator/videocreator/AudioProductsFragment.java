/*
 * Fragment that loads the audio product catalogue through a ProductCursorLoader and shows it in a
 * RecyclerView. A progress bar shows while loading, and an error label with a retry button appears
 * when nothing comes back. It must run inside AudioLibraryActivity, because it borrows that
 * activity's ProductManager for the loader. After a load with rows, it passes every SKU from
 * cursor column 1 to the activity, which fetches details and ownership and recomputes each row's
 * purchase state. Row taps go to the activity through ProductSelectionListener.
 */
package com.raltaria.animator.videocreator;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltaria.animator.videocreator.product.ProductCursorLoader;
import com.raltaria.animator.videocreator.product.ProductManager;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.ContentLoadingProgressBar;
import com.raltaria.animator.videocreator.widget.adapter.AudioProductAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class AudioProductsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AudioProductAdapter.OnProductSelectedListener {

    public interface ProductSelectionListener {
        void onProductSelected(Bundle info);
    }

    private ProductSelectionListener listener;
    private TextView errorLabel;
    private Button retryButton;
    private ContentLoadingProgressBar progressBar;
    AudioProductAdapter productsAdapter;

    private ProductManager billing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The listener is optional, but the billing cast below requires the host to be
        // AudioLibraryActivity.
        if (getActivity() instanceof ProductSelectionListener) {
            listener = (ProductSelectionListener) getActivity();
        }
        billing = ((AudioLibraryActivity) getActivity()).billing;
        return inflater.inflate(R.layout.fragment_audio_products, container, false);
    }

    @Override
    public void onViewCreated(View anchor, Bundle savedInstanceState) {
        errorLabel = (TextView) anchor.findViewById(R.id.errorLabel);
        retryButton = (Button) anchor.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting loader 0 calls onCreateLoader again, which hides the error views and
                // shows the progress bar.
                getLoaderManager().restartLoader(0, null, AudioProductsFragment.this);
            }
        });

        progressBar = (ContentLoadingProgressBar) anchor.findViewById(R.id.contentLoadingProgress);

        RecyclerView productsList = (RecyclerView) anchor.findViewById(R.id.productsList);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        productsList.setLayoutManager(lm);

        productsAdapter = new AudioProductAdapter(this);
        productsList.setAdapter(productsAdapter);

        // initLoader reuses an existing loader with id 0 and delivers its last cursor instead of
        // starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
        billing = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The views are reset here because both the first load and every retry pass through this
        // method.
        errorLabel.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        progressBar.show();

        return new ProductCursorLoader(getContext(), billing, AudioProductAdapter.PROJECTION_COLUMNS);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor counts as zero rows and takes the error branch below.
        final int count = (null != data) ? data.getCount() : 0;
        ProductCursorLoader l = (ProductCursorLoader) loader;
        productsAdapter.swapCursor(data, true);
        progressBar.hide();

        if (0 < count) {
            String[] skus = new String[count];
            boolean success = true;
            for (int i = 0; i < count; i++) {
                // SKUs are collected only if every position can be reached; if a move fails, the
                // activity is not asked for details and the rows stay without purchase states.
                if (!data.moveToPosition(i)) {
                    success = false;
                    break;
                }
                skus[i] = data.getString(1);
            }
            if (success) {
                AudioLibraryActivity act = ((AudioLibraryActivity) getActivity());
                act.getSkuDetails(skus);
                act.getOwnedItems(skus);
                act.onInventoryChanged();
            }
        } else {
            // An empty or failed load shows the loader's resultCode through the format string and
            // offers a retry.
            String message = String.format(getString(R.string.error_product_load_failed), l.resultCode);
            errorLabel.setText(message);
            errorLabel.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor when the loader is reset, so it holds no reference to data
        // the loader is releasing.
        productsAdapter.swapCursor(null, true);
        progressBar.hide();
    }

    @Override
    public void onProductSelected(Bundle item) {
        // Without a listener, a tap only shows a short toast.
        if (null != listener) {
            Bundle params = new Bundle();
            final String sku = item.getString("productId");
            params.putString("item_id", sku);
            params.putString("item_category", "inapp/audio");
            params.putString("item_list", "Products page");
            params.putString("content_type", "Audio product");
            getContext();
            listener.onProductSelected(item);

        } else {
            ToastUtils.showShort("Invalid activity setup!");
        }
    }
}
