/*
 * Drives the audio library under Robolectric. One test goes from the home list through the stage's
 * add-audio menu into the library, checks the product rows and the refused buy, calls onPurchased
 * directly, waits for the download and hands a sample back to the stage as a clip. The other two
 * tests call ProductApi and ProductManager against the local product server that
 * Launch.startProductServer points the product_server_url setting at, and against a server that
 * has been stopped. Preferences and the product database carry over between tests of a run, so the
 * last test empties productsTable first.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravetro.fclib.audio.Clip;
import com.raltaria.animator.videocreator.features.Billing.Purchase;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.product.ProductApi;
import com.raltaria.animator.videocreator.product.ProductManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import productserver.ProductServer;

/**
 * The audio library runs through ProductApi against the replacement product server: it lists the
 * products, buying stays unavailable, a product that the test marks owned downloads, and its added
 * sample becomes a clip on a track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioLibraryTest {

    /**
     * Product id of the drum pack: the purchase JSON passed to onPurchased names it, and the
     * downloaded sample lands in a folder of this name under the audio library directory.
     */
    private static final String DRUMS = "com.raltaria.animator.videocreator.iap.audio.drums";

    @Test
    public void ownedProductDownloadsAndItsAddedSampleBecomesAClip() throws Exception {
        // A project must exist before home opens, so that the home list has a row at position 0 to
        // tap; the 64x48 bitmap is its background image.
        Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        UserDataContract.ProjectContract.createProject(RuntimeEnvironment.getApplication(),
                "Bouncing ball", 12, 64, 48, 0, "#ffffff", "color", background, 1);
        // openReturning skips the age gate and grants storage, so the returned screen is
        // ActivityHome. The row tap only records a started intent, which the next line turns into
        // a live StageActivity.
        ActivityHome home = (ActivityHome) Launch.openReturning();
        ((RecyclerView) home.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Launch.settle();
        stage.findViewById(R.id.actionAddAudio).performClick();
        stage.findViewById(R.id.actionAudioLibrary).performClick();
        // The intent is kept because the library's result is later delivered to the stage against
        // this same request.
        Intent libraryIntent = shadowOf(stage).getNextStartedActivity();
        AudioLibraryActivity library = Robolectric.buildActivity(AudioLibraryActivity.class, libraryIntent).setup().get();
        Launch.settle();

        RecyclerView products = library.findViewById(R.id.productsList);
        // rowTexts reads the title and then the buy state of each row, so two products give the
        // four words: the drums pack as Free and the synth pack as Paid.
        assertEquals("Drum Hits Free Synth Tones Paid", rowTexts(products, R.id.productTitle, R.id.productStateBuy));
        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        Launch.settle();
        library.findViewById(R.id.buyButton).performClick();
        // Buying only brings this toast, and the missing file below confirms that nothing was
        // installed.
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        File installed = new File(FileManager.getAudioLibraryDir(library), DRUMS + "/drum_kick.m4a");
        assertFalse(installed.exists());

        // onPurchased is called directly with a purchase parsed from JSON naming DRUMS, as if
        // billing had returned it; the token and signature are one-letter literals.
        library.onPurchased(Purchase.parse("{\"productId\":\"" + DRUMS + "\",\"purchaseToken\":\"t\"}", "s"));
        // The download finishes off the main thread. The loop settles at most ten times, each
        // settle idling about a second, and stops early once the checked image shows.
        for (int i = 0; i < 10 && !library.findViewById(R.id.buyCheckedImage).isShown(); i++) {
            Launch.settle();
        }
        assertTrue(installed.isFile());
        RecyclerView samples = library.findViewById(R.id.audioSamplesList);
        // Durations are shown in seconds with one decimal, and Kick is the first row, which the
        // next line adds.
        assertEquals("Kick 0.4 s Snare 0.3 s", rowTexts(samples, R.id.sampleTitle, R.id.sampleDuration));
        samples.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.addSampleButton).performClick();
        // The stage's decor view gets an exact 480x800 measure and layout before the result
        // arrives, so the stage's views have real sizes.
        View decor = stage.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // A finished activity's result is not routed back on its own here, so the library's result
        // code and intent are handed to the stage for the libraryIntent request.
        shadowOf(stage).receiveResult(libraryIntent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        Launch.settle();

        // the new clip waits over the tracks until it is tapped into place
        AudioEditorFragment editor = (AudioEditorFragment) stage.getSupportFragmentManager().findFragmentByTag(StageActivity.TAG_AUDIO_EDITOR);
        Clip clip = AudioClipTrimTest.placeNewClip(editor);
        assertEquals("Kick", clip.getName());
        // The duration is counted in samples: 400 ms at the multitrack's rate, for example 44100 *
        // 400 / 1000 = 17640. Multiplying before dividing keeps the integer math exact for rates
        // such as this one.
        assertEquals(editor.multiTrack.getSampleRate() * 400 / 1000, clip.getDuration());
    }

    @Test
    public void unchangedCatalogAnswers304AndKeepsTheStoredProducts() throws Exception {
        Launch.startProductServer();
        Context context = RuntimeEnvironment.getApplication();
        ProductManager manager = new ProductManager(context);
        // A first sync against the local server returns 0 and stores the catalog with its etag.
        assertEquals(0, manager.syncProducts());
        ProductApi.ApiStatus status = new ProductApi.ApiStatus();
        // Fetching with the etag that AppState stored gives status -233. A sync afterwards still
        // returns 0, and the two stored products remain.
        ProductApi.fetchProducts(Locale.US, "token", AppState.getServerEtag(), status);
        assertEquals(-233, status.statusCode);
        assertEquals(0, manager.syncProducts());
        assertEquals(2, manager.queryProducts(new String[] {"productId"}).getCount());

        // An etag that differs from the stored one gets status 0 instead.
        ProductApi.fetchProducts(Locale.US, "token", "\"stale\"", status);
        assertEquals(0, status.statusCode);
    }

    @Test
    public void withTheServerStoppedTheLibraryShowsTheErrorCodeAndRetry() throws Exception {
        // Port 0 takes a free port, and stopping the server at once leaves its url pointing where
        // nothing listens; the preference then sends the library's requests there.
        ProductServer stopped = new ProductServer(0, new File("stubs/productserver/data"));
        stopped.stop();
        AppState.getPrefs().edit().putString("product_server_url", stopped.url()).commit();
        // no catalog stored yet (the product database handle is shared by the tests of this run)
        ProductManager.getDatabase(RuntimeEnvironment.getApplication()).delete("productsTable", null, null);
        AudioLibraryActivity library = Robolectric.buildActivity(AudioLibraryActivity.class,
                AudioLibraryActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        Launch.settle();

        // With no stored catalog and no server to reach, the library shows code -232 in its error
        // label and a visible Retry button.
        assertEquals("The audio library could not be loaded (error -232).",
                ((TextView) library.findViewById(R.id.errorLabel)).getText().toString());
        assertTrue(library.findViewById(R.id.retryButton).isShown());
        assertEquals("Retry", ((TextView) library.findViewById(R.id.retryButton)).getText().toString());
    }

    /** The given texts of each row of a list, joined by spaces. */
    private static String rowTexts(RecyclerView list, int... ids) {
        // Each text after the first is preceded by one space, so there is no leading or trailing
        // space. Rows come from view holders, so they must already be laid out.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            for (int id : ids) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                texts.append(texts.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
        }
        return texts.toString();
    }
}
