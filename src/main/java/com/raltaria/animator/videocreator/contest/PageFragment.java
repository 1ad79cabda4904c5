/*
 * Shows one contest page by loading a local HTML file into a WebView with JavaScript on. Links
 * with the inapp: scheme stay in the app, and one containing download asks the host activity to
 * start the download. Any other URL is handed to an outside app through ACTION_VIEW. A missing
 * file or a failed main-frame load swaps the WebView for the error view.
 */
package com.raltaria.animator.videocreator.contest;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

public final class PageFragment extends Fragment {
    private WebView webView;
    private View errorView;

    /**
     * The path travels in the arguments Bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static PageFragment newInstance(String pageFilePath) {
        Bundle bundle = new Bundle();
        bundle.putString("pageFilePath", pageFilePath);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contest_webview, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String pageFilePath = args.getString("pageFilePath");
        errorView = view.findViewById(R.id.errorMessage);
        webView = (WebView) view.findViewById(R.id.webView);

        errorView.setVisibility(View.GONE);
        File pageFile = new File(pageFilePath);
        if (pageFile.exists()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            webView.setWebViewClient(new PageWebViewClient());
            webView.loadUrl("file://" + pageFile.getAbsolutePath());
        } else {
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }
    }

    final class PageWebViewClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("inapp:")) {
                if (url.contains("download")) {
                    ((ContestActionListener) getActivity()).onDownloadRequested();
                }
                return true;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can open this URL; the link is ignored.
                }
                return true;
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors from sub-resources are ignored. Only a main-frame failure hides the page, and
            // about:blank replaces whatever the WebView drew for the failed load.
            if (!request.isForMainFrame()) {
                return;
            }
            view.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.VISIBLE);
            view.loadUrl("about:blank");
        }
    }
}
