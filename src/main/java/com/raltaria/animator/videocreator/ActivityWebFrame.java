/*
 * Shows one web page in a WebView, with a progress bar while it loads and an error panel with a
 * retry button when the main page fails. The URL comes from the launch intent, and an empty one
 * closes the screen. The WebViewClient switches between the three views; after an error it loads
 * about:blank and filters that page's callbacks, so the error panel stays up until retry loads the
 * URL again.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class ActivityWebFrame extends FragmentActivity {

    private static final String PARAM_URL = "url";

    private ProgressBar progressBar;
    private WebView webView;
    private String url;
    private View errorView;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ActivityWebFrame.class);
        intent.putExtra(PARAM_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webframe);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progress);
        errorView = findViewById(R.id.errorContent);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityWebFrame.this.finish();
            }
        });

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the saved URL, and its onPageStarted hides the error panel again.
                webView.loadUrl(url);
            }
        });

        url = getIntent().getStringExtra(PARAM_URL);
        // Returns before the client is set, so nothing is loaded.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort("Invalid empty url provided!");
            ActivityWebFrame.this.finish();
            return;
        }

        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // about:blank is loaded only after an error, so skipping it keeps the error panel
                // visible.
                if ("about:blank".equals(url)) {
                    return;
                }
                view.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // While the error panel is up (the about:blank finish after a failure), the page
                // stays hidden.
                if (errorView.getVisibility() == View.VISIBLE) {
                    return;
                }
                view.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources are ignored; only a failed main document brings up the
                // error panel.
                if (!request.isForMainFrame()) {
                    return;
                }
                view.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                // Swaps the failed page for a blank one behind the error panel.
                view.loadUrl("about:blank");
            }
        });

        webView.loadUrl(url);
    }

}
