/*
 * Screen that lists audio products, shows the details of one of them, and returns the chosen
 * sample's title and file name to its caller. A ProductManager created in onCreate reports
 * download status changes, and the billing base class supplies SKU details and ownership. When the
 * inventory changes, a background task maps each audio SKU to a ProductPurchaseState and posts
 * every result to the UI thread. There onProductStateChanged updates the list row in
 * AudioProductsFragment and, when it shows the same SKU, the open AudioProductFragment. The list
 * fragment reads the billing field directly, so that field must be set before the layout creates
 * the fragments.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.raltaria.animator.videocreator.features.BillingActivity;
import com.raltaria.animator.videocreator.features.Billing.Purchase;
import com.raltaria.animator.videocreator.features.Billing.SkuDetails;
import com.raltaria.animator.videocreator.product.ProductManager;
import com.raltaria.animator.videocreator.product.ProductManager.ProductStatus;
import com.raltaria.animator.videocreator.product.ProductPurchaseState;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.adapter.AudioProductAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.HashMap;
import java.util.Map;

public class AudioLibraryActivity extends BillingActivity implements
        AudioProductsFragment.ProductSelectionListener,
        ProductManager.ProductStateListener,
        AudioProductFragment.AudioProductListener {

    private SimpleToolbar toolbar;
    /**
     * Package-private so AudioProductsFragment can pass this manager to its loader.
     */
    ProductManager billing;
    /**
     * Only one state task is kept; each inventory change cancels the previous one before starting
     * a new one.
     */
    private AudioLibraryActivity.ProductStateTask productStateTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created and registered before setContentView, because the list fragment the layout
        // creates reads this field in its onCreateView.
        billing = new ProductManager(this);
        billing.listeners.add(this);

        setContentView(R.layout.activity_audio_library);

        toolbar = (SimpleToolbar) findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(toolbarListener);
        // Only on a fresh start is the left option set to type 0, whose selection cancels the
        // activity.
        if (savedInstanceState == null) {
            toolbar.setLeftOptionType(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending state task is cancelled so it stops checking products once the activity is
        // gone.
        if (productStateTask != null) {
            productStateTask.cancel(true);
            productStateTask = null;
        }

        billing.listeners.remove(this);
        // Quits the looper behind the manager's download handler, so that thread ends with the
        // activity and messages posted to the handler no longer run.
        billing.downloadHandler.getLooper().quit();
    }

    SimpleToolbar.ToolbarListener toolbarListener = new SimpleToolbar.ToolbarListener() {
        @Override
        public void onOptionSelected(int id) {
            // Option 0 closes with RESULT_CANCELED, option 1 pops an open detail page or closes
            // when the back stack is empty, and option 3 opens the search dialog.
            switch (id) {
                case 0: {
                    finishCanceled();
                }
                break;

                case 1: {
                    FragmentManager fm = getSupportFragmentManager();
                    if (0 < fm.getBackStackEntryCount()) {
                        fm.popBackStack();
                        // After the detail page is popped, the left option returns to type 0, the
                        // same as on a fresh start.
                        toolbar.setLeftOptionType(0);
                    } else {
                        finishCanceled();
                    }
                }
                break;

                case 3: {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // A dialog already shown under the "dialog" tag is removed in the same
                    // transaction, so at most one search dialog exists, and the back stack entry
                    // lets Back dismiss it.
                    Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (previous != null) {
                        ft.remove(previous);
                    }
                    ft.addToBackStack(null);

                    AudioSearchFragment dialog = new AudioSearchFragment();
                    dialog.show(ft, "dialog");
                }
                break;
            }
        }
    };

    /**
     * Looks up the single SKU and returns its price text, or null when the lookup returns no entry
     * or a null one.
     */
    public final String getProductTitle(String productId) {
        SkuDetails product = null;
        SkuDetails[] products = getSkuDetails(new String[]{productId});
        if (0 < products.length) {
            product = products[0];
        }
        if (product != null) {
            return product.price;
        }
        return null;
    }

    /**
     * Stores the state in the adapter's map, then scans the cursor for the row whose column 1
     * matches the SKU and refreshes only that row with the "productState" payload.
     */
    private void onProductStateChanged(String productId, ProductPurchaseState state) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.audioProductsFragment);
        if (fragment instanceof AudioProductsFragment) {
            AudioProductsFragment pf = (AudioProductsFragment) fragment;
            AudioProductAdapter adapter = pf.productsAdapter;
            adapter.productStates.put(productId, state);

            // Stays -1 when the cursor is null, empty or has no matching SKU, and then no row is
            // notified.
            int position = -1;
            if (adapter.cursor != null && adapter.cursor.moveToFirst()) {
                do {
                    if (TextUtils.equals(productId, adapter.cursor.getString(1))) {
                        position = adapter.cursor.getPosition();
                        break;
                    }
                } while (adapter.cursor.moveToNext());
            }
            if (0 <= position) {
                adapter.notifyItemChanged(position, "productState");
            }
        }

        fragment = fm.findFragmentById(R.id.productDetailsContainer);
        if (fragment instanceof AudioProductFragment) {
            AudioProductFragment pf = (AudioProductFragment) fragment;
            // The price is fetched before the SKU comparison, so the lookup runs even when the
            // detail page shows another product.
            final String price = getProductTitle(productId);

            if (TextUtils.equals(productId, pf.productId)) {
                // A pending purchase task in the detail fragment is cancelled and cleared before
                // the new state and price are applied.
                if (pf.purchaseTask != null) {
                    pf.purchaseTask.cancel(true);
                    pf.purchaseTask = null;
                }

                pf.buyButton.setText(price);
                pf.applyPurchaseState(state);
            }
        }
    }

    public final void finishCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Keeps only the SKU details whose id starts with the audio prefix, then restarts the state
     * task on the thread pool executor, so the checks run off the UI thread and alongside other
     * AsyncTasks.
     */
    @Override
    public void onInventoryChanged() {
        HashMap<String, SkuDetails> audioProducts = new HashMap<>();

        for (Map.Entry<String, SkuDetails> entry : skuDetails.entrySet()) {
            if (entry.getKey().startsWith("com.raltaria.animator.videocreator.iap.audio")) {
                audioProducts.put(entry.getKey(), entry.getValue());
            }
        }

        if (productStateTask != null) {
            productStateTask.cancel(true);
        }

        productStateTask = new ProductStateTask();
        productStateTask.executeOnExecutor(ProductStateTask.THREAD_POOL_EXECUTOR, audioProducts);
    }

    final class ProductStateTask extends AsyncTask<HashMap<String, SkuDetails>, String[], Void> {

        @Override
        protected Void doInBackground(HashMap<String, SkuDetails>... args) {
            // Each SKU is published as an id and state-code pair, because progress values are
            // String arrays; onProgressUpdate turns the code back into a state on the UI thread.
            HashMap<String, SkuDetails> products = args[0];
            for (final Map.Entry<String, SkuDetails> entry : products.entrySet()) {
                ProductPurchaseState state = getProductState(entry.getKey());
                publishProgress(new String[]{entry.getKey(), state.code});

                // Cancellation is checked only after a publish, so the entry being processed when
                // cancel is called is still published.
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String[]... values) {
            String[] params = values[0];
            final String skuId = params[0];
            ProductPurchaseState productStatus = ProductPurchaseState.fromCode(params[1]);
            onProductStateChanged(skuId, productStatus);
        }
    }

    /**
     * A product that is not owned is NOT_PURCHASED whatever its download status; an owned one maps
     * DOWNLOADING, AVAILABLE and AVAILABLE_UPDATE to their PURCHASED states and any other status
     * to PURCHASED_DOWNLOAD.
     */
    public final ProductPurchaseState getProductState(String productId) {
        ProductPurchaseState productPurchaseState = ProductPurchaseState.NOT_PURCHASED;

        if (isOwned(productId)) {
            // purchased
            ProductStatus status = billing.getProductState(productId);
            switch (status) {
                case DOWNLOADING: {
                    productPurchaseState = ProductPurchaseState.PURCHASED_DOWNLOADING;
                }
                break;

                case AVAILABLE: {
                    productPurchaseState = ProductPurchaseState.PURCHASED_READY;
                }
                break;

                case AVAILABLE_UPDATE: {
                    productPurchaseState = ProductPurchaseState.PURCHASED_UPDATE;
                }
                break;

                default: {
                    productPurchaseState = ProductPurchaseState.PURCHASED_DOWNLOAD;
                }
                break;
            }
        }
        return productPurchaseState;
    }

    @Override
    public void onItemPurchased(Purchase info) {
        if (info != null && info.purchaseToken != null) {
            billing.requestGooglePlayDownload(info.productId, info.originalJson, info.signature);
        }
    }

	@Override
	public void onProductPurchase(String sampleTitle, String sampleFileName) {
        Intent result = new Intent();
        result.putExtra("audio_sample_title", sampleTitle);
        result.putExtra("audio_sample_filename", sampleFileName);
        setResult(RESULT_OK, result);
        finish();
	}

    @Override
    public void onStateChanged(String productId, ProductStatus status) {
        ProductPurchaseState state;

        switch (status) {
            case DOWNLOADING: {
                state = ProductPurchaseState.PURCHASED_DOWNLOADING;
            }
            break;

            case AVAILABLE: {
                state = isOwned(productId)
                        ? ProductPurchaseState.PURCHASED_READY
                        : ProductPurchaseState.NOT_PURCHASED;
            }
            break;

            case AVAILABLE_UPDATE: {
                state = isOwned(productId)
                        ? ProductPurchaseState.PURCHASED_UPDATE
                        : ProductPurchaseState.NOT_PURCHASED;
            }
            break;

            default: {
                state = isOwned(productId)
                        ? ProductPurchaseState.PURCHASED_DOWNLOAD
                        : ProductPurchaseState.NOT_PURCHASED;
            }
            break;
        }
        onProductStateChanged(productId, state);
    }

    @Override
    public void onProductSelected(Bundle product) {
        toolbar.setLeftOptionType(1);

        AudioProductFragment productFragment = AudioProductFragment.newInstance(product);
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.productDetailsContainer, productFragment);
        transaction.addToBackStack(null);
        transaction.setTransition(4099);
        transaction.commit();
    }

    /**
     * Builds the launch intent and puts the given parcelable under the "savedState" extra.
     */
    public static Intent createIntent(Context context, Parcelable savedState) {
        Intent i = new Intent(context, AudioLibraryActivity.class);
        i.putExtra("savedState", savedState);
        return i;
    }
}
