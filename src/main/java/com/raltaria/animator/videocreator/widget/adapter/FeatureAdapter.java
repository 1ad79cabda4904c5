/*
 * Shows purchasable features in a RecyclerView, one row per SKU key. Callers fill featureKeys,
 * featureInfo, unlockedFeatures and activeFeature directly, call sortFeatures, and then refresh
 * the list. Binding reads each row's title, description and price from featureInfo by key. It
 * hides the purchase button when the key is unlocked or hasPremium() is true. Clicking a purchase
 * button passes that row's key to the FeatureListener. Row 0 is inflated from a separate layout.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_BUILD_PNG_SEQUENCE;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_CUSTOM_CANVAS;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_GRID_SETTINGS;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_IMPORT_AUDIO;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_IMPORT_VIDEO;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_MORE_LAYERS;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_ONION_SETTINGS;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_PREMIUM;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_PROJECT_BACKUP;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_REMOVE_ADS;
import static com.raltaria.animator.videocreator.features.AppFeature.FEATURE_WATERMARK;
import static com.raltaria.animator.videocreator.features.AppFeature.hasPremium;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltaria.animator.videocreator.features.Billing.SkuDetails;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class FeatureAdapter extends RecyclerView.Adapter {

    public interface FeatureListener {
        /**
         * Receives the SKU key of the row whose purchase button was clicked.
         */
        void onFeatureSelected(String feature);
    }
    private FeatureListener listener;

    /**
     * Keyed by SKU. Every key in featureKeys that gets bound needs an entry here, because binding
     * reads title, description and price from it without a null check.
     */
    public HashMap<String, SkuDetails> featureInfo;
    public Set<String> unlockedFeatures;
    /**
     * The row keys in display order, rearranged in place by sortFeatures. The row count is also
     * taken from this list.
     */
    public ArrayList<String> featureKeys;
    /**
     * When non-null, sortFeatures moves this key to the top and pushes the premium key to the end,
     * and getItemCount drops one entry.
     */
    public String activeFeature;

    /**
     * Fixed rank of each SKU for sorting, with premium first. A key that is not listed here gets
     * indexOf -1 and sorts ahead of all of them.
     */
    public static final ArrayList<String> FEATURE_ORDER = new ArrayList<>();
    static {
        FEATURE_ORDER.add(FEATURE_PREMIUM.sku);
        FEATURE_ORDER.add(FEATURE_IMPORT_AUDIO.sku);
        FEATURE_ORDER.add(FEATURE_IMPORT_VIDEO.sku);
        FEATURE_ORDER.add(FEATURE_WATERMARK.sku);
        FEATURE_ORDER.add(FEATURE_MORE_LAYERS.sku);
        FEATURE_ORDER.add(FEATURE_ONION_SETTINGS.sku);
        FEATURE_ORDER.add(FEATURE_PROJECT_BACKUP.sku);
        FEATURE_ORDER.add(FEATURE_REMOVE_ADS.sku);
        FEATURE_ORDER.add(FEATURE_CUSTOM_CANVAS.sku);
        FEATURE_ORDER.add(FEATURE_BUILD_PNG_SEQUENCE.sku);
        FEATURE_ORDER.add(FEATURE_GRID_SETTINGS.sku);
    }

    private final int activeViewType = 0;
    private final int featureViewType = 1;

    public FeatureAdapter(FeatureListener listener) {
        this.listener = listener;

        featureInfo = new HashMap<>(0);
        unlockedFeatures = new HashSet<>(0);
        featureKeys = new ArrayList<>(0);
    }

    /**
     * Orders featureKeys by the active key first, then premium last, then FEATURE_ORDER rank. For
     * example, keys [premium, audio, video] with video active become [video, audio, premium].
     * getItemCount then reports 2, so the premium row sorted to the end is the one left out.
     */
    public void sortFeatures() {
        Collections.sort(this.featureKeys, new Comparator<String>() {
            @Override
            public final int compare(String o1, String o2) {
                if (activeFeature != null) {
                    if (o1.equals(activeFeature)) {
                        return -1;
                    }
                    if (o2.equals(activeFeature)) {
                        return 1;
                    }
                    if (o1.equals(FEATURE_PREMIUM.sku)) {
                        return 1;
                    }
                    if (o2.equals(FEATURE_PREMIUM.sku)) {
                        return -1;
                    }
                }
                // Rank difference: audio (1) against video (2) gives -1, so audio comes first.
                return FEATURE_ORDER.indexOf(o1) - FEATURE_ORDER.indexOf(o2);
            }
        });
    }

    @Override
    public final int getItemCount() {
        return featureKeys.size() - (null == activeFeature ? 0 : 1);// the last entry is left out while an active feature is set
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Row 0 always gets the active layout, whether or not activeFeature is set.
        return position == 0 ? activeViewType : featureViewType;
    }

    /**
     * Both item layouts must contain title, description, purchaseBtn and purchasedView, since
     * every one is looked up and the button gets a click listener.
     */
    protected final class FeatureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView descriptionView;
        Button purchaseButton;
        ImageButton purchasedIcon;
        /**
         * Set on each bind, so a recycled holder always reports the key it is currently showing.
         */
        String featureKey;

        public FeatureViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            purchaseButton = (Button) view.findViewById(R.id.purchaseBtn);
            purchasedIcon = (ImageButton) view.findViewById(R.id.purchasedView);
            purchaseButton.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            listener.onFeatureSelected(featureKey);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeatureViewHolder vh = (FeatureViewHolder) holder;
        vh.featureKey = featureKeys.get(position);

        vh.titleView.setText(featureInfo.get(vh.featureKey).title);
        vh.descriptionView.setText(featureInfo.get(vh.featureKey).description);
        vh.purchaseButton.setText(featureInfo.get(vh.featureKey).price);

        // Premium unlocks every row, so the purchased icon replaces the button even for keys not
        // in unlockedFeatures.
        boolean purchased = unlockedFeatures.contains(vh.featureKey) || hasPremium();
        vh.purchaseButton.setVisibility(purchased ? View.GONE : View.VISIBLE);
        vh.purchasedIcon.setVisibility(purchased ? View.VISIBLE : View.GONE);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == activeViewType) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_feature_active, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_feature, parent, false);
        }
        return new FeatureViewHolder(view);
    }
}
