/*
 * Lists purchasable app features and starts a purchase when one is picked. onCreate builds the
 * list and, while billing is not ready, shows a loading dialog that cannot be cancelled. After
 * that, the inherited billing callbacks drive the screen: onReady and onNotReady close the dialog,
 * and onNotReady also closes the screen. onInventoryChanged fills the adapter from the SKU details
 * and owned items. When the screen is opened for a specific feature, that feature is preselected
 * and a premium card appears, showing either the price or the purchased state; choosing a feature
 * or the premium button calls requestSku.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.features.Billing.SkuDetails;
import com.raltaria.animator.videocreator.widget.adapter.FeatureAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.HashMap;
import java.util.Set;

public class ActivityPremiumFeatures extends BaseActivity {

    private static final String STATE_ACTIVE_APP_FEATURE = "active_feature";
    private FeatureAdapter featuresAdapter;
    private AppFeature activeFeature;
    private ProgressDialog loadingDialog;

    /**
     * The feature travels as its enum name and is turned back into a constant with valueOf in
     * onCreate; a null feature adds no extra.
     */
    public static Intent createIntent(Activity parent, AppFeature activeFeature) {
        Intent intent = new Intent(parent, ActivityPremiumFeatures.class);
        if (activeFeature != null) {
            intent.putExtra(STATE_ACTIVE_APP_FEATURE, activeFeature.name());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_fade_in, 0);
        setContentView(R.layout.activity_premium_features);

        // Cannot be cancelled, so the list cannot be used before billing answers; onReady or
        // onNotReady closes it.
        if (!ready) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_progress_loading));
            progressDialog.show();
            loadingDialog = progressDialog;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView featuresList = findViewById(R.id.featuresList);
        featuresList.setLayoutManager(new LinearLayoutManager(this));
        featuresList.addItemDecoration(new FeatureDividerDecoration(this));

        featuresAdapter = new FeatureAdapter(featureClickListener);
        featuresList.setAdapter(featuresAdapter);

        String activeFeatureStr = getIntent().getStringExtra(STATE_ACTIVE_APP_FEATURE);
        if (activeFeatureStr != null) {
            // valueOf throws for a name that is not an AppFeature constant; the requested SKU goes
            // to the adapter so it is sorted and marked before any inventory arrives.
            activeFeature = AppFeature.valueOf(activeFeatureStr);
            // auto select requested feature
            featuresAdapter.activeFeature = activeFeature != null ? activeFeature.sku : null;
            featuresAdapter.sortFeatures();
            featuresAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public final void onReady() {
        // Cancels the dialog only while the activity is alive and the dialog is actually showing.
        if (isActivityAlive() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    @Override
    public final void onNotReady() {
        Toast.makeText(this, R.string.toast_inapp_not_available, Toast.LENGTH_LONG).show();
        if (isActivityAlive() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWindowLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWindowLayout();
    }

    /**
     * Sizes the window from two dimension resources; when either is zero or less, the window keeps
     * its current layout. It runs again on resume and on configuration changes because the
     * resources can differ per configuration.
     */
    private void updateWindowLayout() {
        Resources resources = getResources();
        int dialogWidth = (int) resources.getDimension(R.dimen.fragment_dialog_width);
        int dialogHeight = (int) resources.getDimension(R.dimen.fragment_dialog_height);

        if (dialogWidth > 0 && dialogHeight > 0) {
            getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    @Override
    public final void onInventoryChanged() {
        HashMap<String, SkuDetails> featureInfo = skuDetails;
        Set<String> unlockedFeatures = ownedItems.keySet();
        featuresAdapter.featureInfo = featureInfo;
        featuresAdapter.unlockedFeatures = unlockedFeatures;
        // Keys are rebuilt from scratch on every inventory update so repeated callbacks do not
        // duplicate rows; only SKUs listed in FEATURE_ORDER are shown.
        featuresAdapter.featureKeys.clear();
        for (String sku : featuresAdapter.featureInfo.keySet()) {
            if (FeatureAdapter.FEATURE_ORDER.contains(sku)) {
                featuresAdapter.featureKeys.add(sku);
            }
        }
        featuresAdapter.sortFeatures();
        featuresAdapter.notifyDataSetChanged();

        // The premium SKU's details fill the card; owning it hides the price button and shows the
        // purchased mark instead.
        SkuDetails premiumDetails = featureInfo.get(AppFeature.FEATURE_PREMIUM.sku);
        boolean purchasedPremium = unlockedFeatures.contains(AppFeature.FEATURE_PREMIUM.sku);

        View parentView = findViewById(R.id.premiumFeature);

        // The premium card appears only when the launch intent named a feature.
        if (activeFeature != null) {
            parentView.setVisibility(View.VISIBLE);

            TextView titleView = parentView.findViewById(R.id.title);
            titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.common_accent_color, null));
            titleView.setText(premiumDetails.title);

            TextView descriptionView = parentView.findViewById(R.id.description);
            descriptionView.setText(premiumDetails.description);

            View purchasedView = parentView.findViewById(R.id.purchasedView);
            purchasedView.setVisibility(purchasedPremium ? View.VISIBLE : View.GONE);

            Button purchaseBtn = parentView.findViewById(R.id.purchaseBtn);
            purchaseBtn.setBackgroundResource(R.drawable.btn_primary_button_accent);
            purchaseBtn.setText(premiumDetails.price);
            purchaseBtn.setTextColor(Color.WHITE);
            purchaseBtn.setVisibility(purchasedPremium ? View.GONE : View.VISIBLE);
            purchaseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSku(AppFeature.FEATURE_PREMIUM.sku);
                }
            });
        } else {
            parentView.setVisibility(View.GONE);
        }

    }

    private FeatureAdapter.FeatureListener featureClickListener = new FeatureAdapter.FeatureListener() {
        @Override
        public void onFeatureSelected(String sku) {
            requestSku(sku);
        }
    };

    /**
     * Separates rows with a coloured gap: every item gets dividerSize of bottom space, and onDraw
     * paints the divider colour behind the items so the gaps show it.
     */
    private final class FeatureDividerDecoration extends RecyclerView.ItemDecoration {

        int dividerSize;
        int dividerColor;

        public FeatureDividerDecoration(Context context) {
            dividerSize = (int) context.getResources().getDimension(R.dimen.feature_list_divider_size);
            dividerColor = ResourcesCompat.getColor(context.getResources(), R.color.common_item_border, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = dividerSize;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            int childCount = parent.getChildCount();
            int clipHeight = 0;
            if (childCount > 0) {
                int itemHeight = parent.getChildAt(0).getMeasuredHeight();
                // Treats every row as tall as the first: 3 rows of 100 px with a 2 px divider
                // paint a 306 px band from the top.
                clipHeight = (itemHeight + dividerSize) * childCount;
                c.save();
                c.clipRect(0, 0, parent.getMeasuredWidth(), clipHeight);
                c.drawColor(dividerColor);
                c.restore();
            }
        }
    }
}
