/*
 * Shows purchasable audio products as RecyclerView rows read from a Cursor. The cursor's columns
 * must follow PROJECTION_COLUMNS, because binding and clicks read them by index. Each row's
 * purchase state is looked up by productId in productStates, and a partial rebind with the
 * "productState" payload refreshes only the state views. Tapping a row copies that cursor row into
 * a Bundle and hands it to the listener. swapCursor is the only way data arrives, and until it is
 * called the list is empty.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltaria.animator.videocreator.product.ProductPurchaseState;
import com.raltaria.animator.videocreator.widget.ContentLoadingProgressBar;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AudioProductAdapter extends RecyclerView.Adapter {

    /**
     * Column order is the contract for every index read below: 1 is productId, 2 vendor, 3 name, 4
     * description, 5 short description, 6 type and 7 artwork URI. Reordering this array shifts
     * what each row displays.
     */
    public static final String[] PROJECTION_COLUMNS = {"_id",
            "productId",
            "productVendor",
            "productName",
            "productDesc",
            "productShortDesc",
            "productType",
            "productArtwork"};

    /**
     * Null until swapCursor supplies one; getItemCount then reports 0, so no bind runs against a
     * null cursor.
     */
    public Cursor cursor;
    /**
     * Keyed by productId and filled from outside the adapter. A product with no entry is shown as
     * NOT_PURCHASED. After changing an entry, notify the row with the "productState" payload to
     * refresh only its state views.
     */
    public Map<String, ProductPurchaseState> productStates;
    OnProductSelectedListener listener;
    /**
     * Artwork is cached on disk, and the image view is cleared before each load so a recycled row
     * does not show the previous product's picture while the new one loads.
     */
    private DisplayImageOptions imageOptions;

    public AudioProductAdapter(OnProductSelectedListener listener) {
        this.listener = listener;
        this.productStates = new HashMap();

        DisplayImageOptions.Builder
                builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(true);

        this.imageOptions = builder.build();
    }

    /**
     * Returns the previous cursor without closing it, so the caller still owns it. Passing the
     * current cursor again returns null and skips the full refresh.
     */
    public final Cursor swapCursor(Cursor cursor,
                                   boolean z) {
        if (cursor == this.cursor) {
            return null;
        }
        Cursor c = this.cursor;
        this.cursor = cursor;
        // Positions from the old cursor mean nothing in the new one, so every row is rebound.
        notifyDataSetChanged();
        return c;
    }

    @Override
    public final int getItemCount() {
        return this.cursor != null ? this.cursor.getCount() : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int i) {
        return new ProductViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(
                                R.layout.audio_product_item,
                                parent, false),
                this);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int i) {
        ProductViewHolder productViewHolder = (ProductViewHolder) holder;
        // If the cursor cannot reach this position, the holder keeps whatever it showed before.
        if (this.cursor.moveToPosition(i)) {
            String productId = this.cursor.getString(1);
            int productType = this.cursor.getInt(6);
            ProductPurchaseState productPurchaseState = ProductPurchaseState.NOT_PURCHASED;
            if (this.productStates.containsKey(productId)) {
                productPurchaseState = this.productStates.get(productId);
            }

            productViewHolder.titleView.setText(
                    this.cursor.getString(3));
            productViewHolder.descriptionView.setText(
                    this.cursor.getString(5));
            // A productType of 0 selects the "free" price label; any other value selects the paid
            // label.
            productViewHolder.bindState(productPurchaseState,
                    (productType == 0));

            // Column 7 is the artwork URI; the image loader fetches it asynchronously into the
            // row's image view.
            ImageLoader.getInstance().displayImage(this.cursor.getString(7),
                    productViewHolder.artworkView, this.imageOptions);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                                       int position, List payloads) {
        ProductViewHolder productViewHolder = (ProductViewHolder) holder;
        // Only the first payload is inspected; any others queued for the same row are ignored.
        if (!payloads.isEmpty()) {
            Object payLoad = payloads.get(0);
            // The string must match the payload passed to notifyItemChanged. Any other non-empty
            // payload leaves the row unchanged.
            if ("productState".equals(payLoad)
                    && this.cursor.moveToPosition(position)) {
                String productId = this.cursor.getString(1);
                int productType = this.cursor.getInt(6);
                ProductPurchaseState productPurchaseState = ProductPurchaseState.NOT_PURCHASED;
                if (this.productStates.containsKey(productId)) {
                    productPurchaseState = this.productStates.get(productId);
                }
                productViewHolder.bindState(productPurchaseState,
                        (productType == 0));
            }
        } else {
            // With no payload, RecyclerView's default routes to the two-argument bind, which does
            // a full rebind.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Holds its adapter so a click can read the current cursor at the clicked position.
     */
    public final static class ProductViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView titleView;
        TextView descriptionView;
        ImageView artworkView;
        private AudioProductAdapter adapter;
        private View purchasedView;
        private View downloadView;
        private TextView buyView;
        private ContentLoadingProgressBar progressView;

        public ProductViewHolder(View view,
                                 AudioProductAdapter adapter) {
            super(view);
            this.adapter = adapter;

            this.titleView = (TextView)
                    view.findViewById(R.id.productTitle);
            this.descriptionView = (TextView)
                    view.findViewById(R.id.productDescription);
            this.artworkView = (ImageView)
                    view.findViewById(R.id.productArtwork);
            this.purchasedView =
                    view.findViewById(R.id.productStatePurchased);
            this.downloadView =
                    view.findViewById(R.id.productStateDownload);
            this.buyView = (TextView)
                    view.findViewById(R.id.productStateBuy);
            this.progressView = (ContentLoadingProgressBar)
                    view.findViewById(R.id.downloadProgress);
            // The whole row is the click target; the state views have no listeners of their own.
            view.setOnClickListener(this);
        }

        /**
         * Exactly one of buy label, download view, progress bar or purchased view is visible per
         * state; the others are set INVISIBLE so the row keeps its layout size. The boolean
         * picks the free or paid label.
         */
        final void bindState(ProductPurchaseState productPurchaseState, boolean z) {
            switch (productPurchaseState) {
                case NOT_PURCHASED:
                    this.buyView.setText(z ?
                            R.string.audio_product_price_label_free :
                            R.string.audio_product_price_label_paid);
                    this.buyView.setVisibility(View.VISIBLE);
                    this.purchasedView.setVisibility(View.INVISIBLE);
                    this.downloadView.setVisibility(View.INVISIBLE);
                    this.progressView.hide();
                    return;
                // An update and a first download both show the same download view.
                case PURCHASED_DOWNLOAD:
                case PURCHASED_UPDATE:
                    this.buyView.setVisibility(View.INVISIBLE);
                    this.purchasedView.setVisibility(View.INVISIBLE);
                    this.downloadView.setVisibility(View.VISIBLE);
                    this.progressView.hide();
                    return;
                case PURCHASED_DOWNLOADING:
                    this.buyView.setVisibility(View.INVISIBLE);
                    this.purchasedView.setVisibility(View.INVISIBLE);
                    this.downloadView.setVisibility(View.INVISIBLE);
                    this.progressView.show();
                    return;
                case PURCHASED_READY:
                    this.buyView.setVisibility(View.INVISIBLE);
                    this.purchasedView.setVisibility(View.VISIBLE);
                    this.downloadView.setVisibility(View.INVISIBLE);
                    this.progressView.hide();
                    return;
                // Any other state leaves the visibilities exactly as the last bind set them.
                default:
                    return;
            }
        }

        @Override
        public final void onClick(View view) {
            AudioProductAdapter adapter = this.adapter;
            // When the row is no longer in the adapter this is -1, and moveToPosition(-1) returns
            // false, so no callback is sent.
            int position = getAdapterPosition();
            if (adapter.cursor.moveToPosition(position)) {
                // Bundle keys reuse the column names, so a receiver can read them with the same
                // strings as PROJECTION_COLUMNS.
                Bundle bundle = new Bundle();
                bundle.putString("productId",
                        adapter.cursor.getString(1));
                bundle.putString("productVendor",
                        adapter.cursor.getString(2));
                bundle.putString("productName",
                        adapter.cursor.getString(3));
                bundle.putString("productDesc",
                        adapter.cursor.getString(4));
                bundle.putString("productShortDesc",
                        adapter.cursor.getString(5));
                // Type is stored as an int, matching the getInt read used for the free check in
                // bind.
                bundle.putInt("productType",
                        adapter.cursor.getInt(6));
                bundle.putString("productArtwork",
                        adapter.cursor.getString(7));

                adapter.listener.onProductSelected(bundle);
            }
        }
    }

    /**
     * Receives the full row of the tapped product, built in ProductViewHolder.onClick.
     */
    public interface OnProductSelectedListener {
        void onProductSelected(Bundle productData);
    }
}
