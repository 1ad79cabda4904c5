/*
 * Shows one audio product whose id, name, vendor, description and artwork URL come from the
 * fragment arguments, lists that product's samples through a cursor loader, and reflects its
 * purchase state in buy, owned, download and progress controls. On view creation a
 * PurchaseStateTask asks the host activity for the product state off the main thread and hands it
 * to applyPurchaseState. That method picks the visible control and sets updateRequired, the flag
 * isSampleDownloaded reports to the sample adapter. The shared click listener either requests a
 * download for an owned purchase or starts a purchase. The host must be an AudioLibraryActivity,
 * since several paths cast to it unconditionally.
 */
package com.raltaria.animator.videocreator;

import android.database.Cursor;
import android.os.AsyncTask;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltaria.animator.videocreator.features.Billing.Purchase;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.product.ProductManager;
import com.raltaria.animator.videocreator.product.ProductPurchaseState;
import com.raltaria.animator.videocreator.product.SampleCursorLoader;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.ContentLoadingProgressBar;
import com.raltaria.animator.videocreator.widget.adapter.SamplePlayerAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

public final class AudioProductFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SamplePlayerAdapter.SampleActionListener {
    Button buyButton;
    private View checkedImage;
    private ImageButton downloadButton;
    private SamplePlayerAdapter sampleAdapter;
    private DisplayImageOptions displayOptions;
    private ProductManager productDatabase;
    private ContentLoadingProgressBar progressBar;
    private AudioProductListener listener;
    /**
     * True only after the last applied state was PURCHASED_READY or PURCHASED_UPDATE;
     * isSampleDownloaded returns it for every sample, so every row gets the same answer whatever
     * its id.
     */
    boolean updateRequired;
    String productId;
    /**
     * Held so onDestroyView can cancel it; it is null until onViewCreated runs with arguments, and
     * null again once the view is destroyed.
     */
    PurchaseStateTask purchaseTask;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.sampleAdapter.swapCursor(data, true);
    }

    public AudioProductFragment() {
    }

    /**
     * The Bundle should carry the string keys read in onViewCreated (productId, productName,
     * productVendor, productDesc, productArtwork), the same keys SearchTask in the search dialog
     * builds.
     */
    public static AudioProductFragment newInstance(Bundle productData) {
        AudioProductFragment fragment = new AudioProductFragment();
        fragment.setArguments(productData);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is optional; when the activity does not implement it, onAddSample shows a
        // toast instead of reporting the sample.
        if (getActivity() instanceof AudioProductListener) {
            this.listener = (AudioProductListener) getActivity();
        }
        // This cast is unconditional, so any other host activity throws ClassCastException here;
        // the activity's billing object doubles as the product database handed to the loader.
        this.productDatabase = ((AudioLibraryActivity) getActivity()).billing;
        return inflater.inflate(R.layout.fragment_audio_product, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        // Reset first so the PURCHASED_DOWNLOADING state applied in onPreExecute starts from a
        // known flag and does not trigger an adapter refresh.
        this.updateRequired = false;
        this.buyButton = (Button) root.findViewById(R.id.buyButton);
        this.checkedImage = root.findViewById(R.id.buyCheckedImage);
        this.downloadButton = (ImageButton) root.findViewById(R.id.buyDownloadButton);
        this.progressBar = (ContentLoadingProgressBar) root.findViewById(R.id.buyProgress);
        RecyclerView recycler = (RecyclerView) root.findViewById(R.id.audioSamplesList);
        TextView productTitle = (TextView) root.findViewById(R.id.productTitle);
        TextView productVendor = (TextView) root.findViewById(R.id.productVendor);
        TextView productDesc = (TextView) root.findViewById(R.id.productDescription);
        ImageView productArtwork = (ImageView) root.findViewById(R.id.productArtwork);

        this.buyButton.setOnClickListener(this.buyClickListener);
        this.downloadButton.setOnClickListener(this.buyClickListener);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        Bundle args = getArguments();
        // Without arguments only a toast is shown: no adapter, purchase task or loader is created,
        // so the controls stay as inflated.
        if (args != null) {
            this.productId = args.getString("productId");
            productTitle.setText(args.getString("productName"));
            productVendor.setText(getResources().getString(R.string.audio_product_by_vendor, args.getString("productVendor")));
            productDesc.setText(args.getString("productDesc"));
            // Artwork is cached on disk, and the ImageView is cleared before loading so a stale
            // image is not shown while the new one arrives.
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.cacheOnDisk(true);
            options.resetViewBeforeLoading(true);
            this.displayOptions = options.build();
            ImageLoader.getInstance().displayImage(args.getString("productArtwork"), productArtwork, this.displayOptions);
            // The adapter must exist before the purchase task runs, because applyPurchaseState may
            // call notifyDataSetChanged on it.
            this.sampleAdapter = new SamplePlayerAdapter(FileManager.getAudioLibraryDir(getContext()), this);
            recycler.setAdapter(this.sampleAdapter);
            this.purchaseTask = new PurchaseStateTask((AudioLibraryActivity) getActivity());
            PurchaseStateTask purchaseStateTask = this.purchaseTask;
            String[] strArr = new String[1];
            strArr[0] = this.productId;
            // AsyncTask runs onPreExecute synchronously on this thread inside executeOnExecutor,
            // so the progress state shows at once; the thread pool lets the task run alongside
            // other AsyncTasks instead of queuing serially. The id array is passed, but
            // doInBackground reads the productId field.
            purchaseStateTask.executeOnExecutor(PurchaseStateTask.THREAD_POOL_EXECUTOR, strArr);
            // Loader id 0 is the only loader here; onCreateLoader ignores the id and filters by
            // productId.
            getLoaderManager().initLoader(0, null, this);
            return;
        }
        ToastUtils.showLong("Invalid product!");
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.listener = null;
        this.productDatabase = null;
        // Cancelling with true keeps a pending onPostExecute from running, so the task does not
        // update views or call the activity after the view is gone.
        if (this.purchaseTask != null) {
            this.purchaseTask.cancel(true);
            this.purchaseTask = null;
        }
        // The adapter is null when the fragment had no arguments.
        if (this.sampleAdapter != null) {
            this.sampleAdapter.release();
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A product id with a null query limits rows to this product's samples, whereas the search
        // dialog passes a null id and a query.
        return new SampleCursorLoader(getContext(), this.productDatabase, this.productId, null, SamplePlayerAdapter.PROJECTION_COLUMNS);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        this.sampleAdapter.swapCursor(null, true);
    }

    @Override
    public final void onSamplePlaybackStarted(String dirName, String fileName) {
        String productId = FileManager.joinPath(dirName, fileName);
        Bundle bundle = new Bundle();
        bundle.putString("item_id", productId);
        bundle.putString("item_name", productId);
        bundle.putString("item_category", "inapp/audio/sample");
        bundle.putString("item_list", "Product page");
        bundle.putString("content_type", "Audio sample");
        getContext();
    }

    @Override
    public final void onSampleOpened(String productId) {
    }

    @Override
    public final void onAddSample(String dirName, String sampleName, String fileName) {
        // The full path joins the audio library directory with joinPath of directory and file
        // name, and that full path is what the listener receives.
        String samplePath = new File(FileManager.getAudioLibraryDir(getContext()), FileManager.joinPath(dirName, fileName)).getPath();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", samplePath);
        bundle.putString("item_category", "inapp/audio/sample");
        bundle.putString("item_list", "Product page");
        bundle.putString("content_type", "Audio sample");
        getContext();

        if (this.listener != null) {
            this.listener.onProductPurchase(sampleName, samplePath);
        } else {
            ToastUtils.showShort("Invalid activity setup!");
        }
    }

    @Override
    public final boolean isSampleDownloaded(String productId) {
        // Ignores productId and returns the fragment-wide flag.
        return this.updateRequired;
    }

    /**
     * Maps the background result onto the controls. Only PURCHASED_READY and PURCHASED_UPDATE set
     * updateRequired, the other three listed states clear it, and the adapter is refreshed only
     * when the flag actually flips. Example: onPreExecute applies PURCHASED_DOWNLOADING (flag
     * stays false, no refresh), then onPostExecute applies PURCHASED_READY (false to true, one
     * refresh); a second PURCHASED_READY would leave the list alone. Any unlisted state changes
     * nothing.
     */
    void applyPurchaseState(ProductPurchaseState state) {
        switch (state) {
            case NOT_PURCHASED:
                applyButtonState(ButtonState.NOT_PURCHASED);
                if (this.updateRequired) {
                    this.updateRequired = false;
                    this.sampleAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            case PURCHASED_DOWNLOADING:
                applyButtonState(ButtonState.DOWNLOADING);
                if (this.updateRequired) {
                    this.updateRequired = false;
                    this.sampleAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            case PURCHASED_READY:
                applyButtonState(ButtonState.PURCHASED);
                if (!this.updateRequired) {
                    this.updateRequired = true;
                    this.sampleAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            case PURCHASED_DOWNLOAD:
                applyButtonState(ButtonState.DOWNLOAD);
                if (this.updateRequired) {
                    this.updateRequired = false;
                    this.sampleAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            case PURCHASED_UPDATE:
                // PURCHASED_UPDATE shows the same download button as PURCHASED_DOWNLOAD but,
                // unlike it, sets updateRequired.
                applyButtonState(ButtonState.DOWNLOAD);
                if (!this.updateRequired) {
                    this.updateRequired = true;
                    this.sampleAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each case sets all four controls so nothing from an earlier state leaks through; DISABLED
     * and unlisted states hit default and leave the controls as they are, and applyPurchaseState
     * never passes ERROR or DISABLED.
     */
    private void applyButtonState(ButtonState newState) {
        switch (newState) {
            case NOT_PURCHASED:
                this.buyButton.setVisibility(View.VISIBLE);
                this.checkedImage.setVisibility(View.GONE);
                this.downloadButton.setVisibility(View.GONE);
                this.progressBar.hide();
                break;
            case PURCHASED:
                this.buyButton.setVisibility(View.GONE);
                this.checkedImage.setVisibility(View.VISIBLE);
                this.downloadButton.setVisibility(View.GONE);
                this.progressBar.hide();
                break;
            case DOWNLOADING:
                // INVISIBLE rather than GONE keeps the buy button's space in the layout while the
                // progress bar shows.
                this.buyButton.setVisibility(View.INVISIBLE);
                this.checkedImage.setVisibility(View.GONE);
                this.downloadButton.setVisibility(View.GONE);
                this.progressBar.show();
                break;
            case DOWNLOAD:
            case ERROR:
                this.buyButton.setVisibility(View.GONE);
                this.checkedImage.setVisibility(View.GONE);
                this.downloadButton.setVisibility(View.VISIBLE);
                this.progressBar.hide();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the buy and download buttons; the clicked view is not inspected, so both act on
     * the current ownership state the same way.
     */
    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            AudioLibraryActivity activity = (AudioLibraryActivity) AudioProductFragment.this.getActivity();
            if (activity != null) {
                Purchase purchase;
                // signature stays null unless the product is owned and a Purchase record is found;
                // that null is what selects the purchase path below.
                String signature = null;
                String externalId = AudioProductFragment.this.productId;
                String receipt;
                if (activity.isOwned(externalId)) {
                    purchase = activity.getOwnedItem(externalId);
                    if (purchase != null) {
                        receipt = purchase.originalJson;
                        signature = purchase.signature;
                    } else {
                        receipt = null;
                    }
                } else {
                    receipt = null;
                }

                // Not owned, no record, or a record without a signature all land here: a purchase
                // request via requestSku when billing is ready, otherwise a toast.
                if (signature == null) {
                    boolean nonAvailable = true;
                    if (activity.ready) {
                        activity.requestSku(externalId);
                        nonAvailable = false;
                    }

                    if (nonAvailable) {
                        ToastUtils.showLong(R.string.toast_inapp_not_available);
                    }
                } else {
                    // Owned with a signature: the download request carries the purchase's original
                    // JSON as receipt together with its signature.
                    activity.billing.requestGooglePlayDownload(externalId, receipt, signature);
                }
            }
        }
    };

    private enum ButtonState {
        NOT_PURCHASED,
        PURCHASED,
        DOWNLOADING,
        DOWNLOAD,
        ERROR,
        DISABLED
    }

    /**
     * Keeps the activity passed at creation so the background step does not call getActivity.
     */
    final class PurchaseStateTask extends AsyncTask<String, Integer, ProductPurchaseState> {
        private AudioLibraryActivity activity;

        public PurchaseStateTask(AudioLibraryActivity activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPreExecute() {
            AudioProductFragment.this.applyPurchaseState(ProductPurchaseState.PURCHASED_DOWNLOADING);
        }

        @Override
        protected final ProductPurchaseState doInBackground(String... externalIds) {
            // Ignores the argument array and reads the fragment's productId field.
            return this.activity.getProductState(AudioProductFragment.this.productId);
        }

        @Override
        protected final void onPostExecute(ProductPurchaseState result) {
            // The title lookup runs on the main thread; a null title shows as "NA".
            String title = this.activity.getProductTitle(AudioProductFragment.this.productId);
            AudioProductFragment.this.buyButton.setText(title == null ? "NA" : title);
            AudioProductFragment.this.applyPurchaseState(result);
        }
    }

    /**
     * Implemented by the host activity to receive a sample picked through onAddSample: its name
     * and full file path.
     */
    public interface AudioProductListener {
        void onProductPurchase(String sampleTitle, String filePath);
    }
}
