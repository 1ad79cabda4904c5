/*
 * Shows one exported media file (GIF, MP4 or ZIP) with its cover, and lets the user play it, pass
 * it to other apps, or post it to Facebook or YouTube. The launching intent carries the title, the
 * media and cover URIs and the MIME type. onCreate rejects other types and reads optional share
 * settings from the media file name; these decide which buttons are hidden and what message is
 * prefilled. Posting takes two steps: a share button makes sure the user is signed in and opens
 * the message form, which records the target in accountType; then the post action hands everything
 * to ShareMediaService and closes the screen. Sign-in results come back through onActivityResult
 * and the login callbacks, and the form state survives activity recreation through the saved
 * instance state.
 */
package com.raltaria.animator.videocreator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.raltaria.animator.videocreator.animation.VisibilityAnimationListener;
import com.raltaria.animator.videocreator.auth.TokenManager;
import com.raltaria.animator.videocreator.permission.PermissionHelper;
import com.raltaria.animator.videocreator.share.ShareHelper;
import com.raltaria.animator.videocreator.service.ShareMediaService;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ShareMediaActivity extends BaseStorageActivity {
    /**
     * Request code passed to PermissionHelper and matched in onRequestPermissionsResult, so that a
     * granted GET_ACCOUNTS permission resumes the YouTube share.
     */
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 10003;

    private SimpleToolbar toolbar;
    private ImageView coverImage;
    private View playIcon;
    private View playMediaButton, shareYouTubeButton, shareFacebookButton;
    private MaterialEditText titleInput, messageInput;

    private View messageLayout;

    private DisplayImageOptions displayOptions;
    private CallbackManager callbackManager;
    private TokenManager accountManager;

    private Uri mediaUri, coverUri;
    private String mediaTitle, mimeType, postMessage;

    /**
     * Sign-in states are read once in onCreate and then updated by the login callbacks. The click
     * handler uses them to choose between opening the form and starting a login.
     */
    private boolean facebookSignedIn;
    private boolean youTubeSignedIn;

    /**
     * True when the file name's "ct" setting equals "2". It only hides the Facebook button.
     */
    private boolean isRestrictedShare;
    /**
     * Network the open form targets: 1 for Facebook, 2 for YouTube, 0 before any form has been
     * shown. It is saved across recreation and sent to the service as "account_type".
     */
    private int accountType;

    /**
     * The extra keys here must stay in step with those read in onCreate. mimeType must be one of
     * the three types onCreate accepts, or the screen closes at once.
     */
    public static Intent newIntent(Context context,
                                   String title,
                                   Uri mediaUri,
                                   String mimeType,
                                   Uri coverUri) {
        Intent intent = new Intent(context, ShareMediaActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("uri", mediaUri);
        intent.putExtra("mime", mimeType);
        intent.putExtra("coverUri", coverUri);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_media);

        toolbar = (SimpleToolbar) findViewById(R.id.toolbar);
        coverImage = (ImageView) findViewById(R.id.mediaCover);
        playIcon = findViewById(R.id.playIcon);
        playMediaButton = findViewById(R.id.playMedia);
        shareYouTubeButton = findViewById(R.id.shareYouTube);
        shareFacebookButton = findViewById(R.id.shareFacebook);
        messageLayout = findViewById(R.id.shareMessageLayout);
        titleInput = (MaterialEditText) findViewById(R.id.shareTitle);
        messageInput = (MaterialEditText) findViewById(R.id.shareMessage);

        toolbar.setOnSimpleToolbarListener(toolbarListener);

        playMediaButton.setOnClickListener(clickListener);
        shareYouTubeButton.setOnClickListener(clickListener);
        shareFacebookButton.setOnClickListener(clickListener);

        findViewById(R.id.shareMore).setOnClickListener(clickListener);
        findViewById(R.id.actionShare).setOnClickListener(clickListener);

        // The cover is cached in memory only, drawn unscaled with EXIF rotation applied, and
        // decoded as RGB_565. That format uses 2 bytes per pixel instead of the 4 used by
        // ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        // Must exist before any Facebook login, because onActivityResult forwards every result to
        // it.
        callbackManager = CallbackManager.Factory.create();
        // The TokenManager asks for the YouTube upload scope; its token gates the YouTube share
        // path.
        accountManager = new TokenManager(this, "https://www.googleapis.com/auth/youtube.upload");

        Bundle extras = getIntent().getExtras();

        // A launch without extras cannot be shown. The return is needed because finish() does not
        // stop the rest of onCreate from running.
        if (extras != null) {
            mediaTitle = extras.getString("title");
            mediaUri = extras.getParcelable("uri");
            mimeType = extras.getString("mime");
            coverUri = extras.getParcelable("coverUri");
        } else {
            Toast.makeText(ShareMediaActivity.this, R.string.toast_warn_invalid_media, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A null mimeType fails all three checks and is rejected here too. This keeps the later
        // mimeType.equals calls from ever seeing null.
        if (!"image/gif".equals(mimeType)
                && !"video/mp4".equals(mimeType)
                && !"application/zip".equals(mimeType)) {
            Toast.makeText(ShareMediaActivity.this, "Can't share media file here!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Null when the file name has no settings part. "ct" selects the restricted mode and "ch"
        // becomes the prefilled post message.
        Map<String, String> params = parseQueryParams(mediaUri);
        String shareType = null;

        if (params != null) {
            params.get("cid");
            shareType = params.get("ct");
            postMessage = params.get("ch");
        }

        // The cover is optional; without it the image view stays empty.
        if (coverUri != null) {
            ImageLoader.getInstance().displayImage(coverUri.toString(), coverImage, displayOptions);
        }

        isRestrictedShare = TextUtils.equals(shareType, "2");

        // A ZIP can only go through "share more": the network buttons are hidden and playback is
        // disabled. A GIF loses Facebook but keeps the YouTube button, and startShare then refuses
        // it with a toast.
        if (mimeType.equals("application/zip")) {
            shareYouTubeButton.setVisibility(View.GONE);
            shareFacebookButton.setVisibility(View.GONE);
            playMediaButton.setEnabled(false);
            playIcon.setVisibility(View.GONE);
        } else if (mimeType.equals("image/gif")) {
            shareFacebookButton.setVisibility(View.GONE);
        }

        if (isRestrictedShare) {
            shareFacebookButton.setVisibility(View.GONE);
        }

        // Facebook counts as signed in only when both a profile and an access token are present.
        facebookSignedIn = Profile.getCurrentProfile() != null
                && AccessToken.getCurrentAccessToken() != null;

        // Set the google auth callback on the TokenManager
        accountManager.setCallback(googleAuthCallback);

        // Checked after the callback is set, so a later login reaches googleAuthCallback.
        youTubeSignedIn = accountManager.hasToken();

        // Runs only on recreation. showShareForm is not called again, so the form's visibility and
        // the toolbar title are rebuilt here from the saved values, without the fade-in. Type 0
        // leaves the default toolbar.
        if (savedInstanceState != null) {
            accountType = savedInstanceState.getInt("mShareAccountType");

            // Restore title/message input states
            titleInput.onRestoreInstanceState(savedInstanceState.getParcelable("mShareTitleInput"));
            messageInput.onRestoreInstanceState(savedInstanceState.getParcelable("mShareMessageInput"));

            // Defaults to GONE when the key is missing, keeping the form closed.
            int shareMessageVisibility = savedInstanceState.getInt("shareMessageVisibility", View.GONE);
            messageLayout.setVisibility(shareMessageVisibility);

            switch (accountType) {
                case 1:
                    toolbar.setTitle("Sharing on Facebook");
                    toolbar.setLeftOptionType(1);
                    break;

                case 2:
                    toolbar.setTitle("Sharing on YouTube");
                    toolbar.setLeftOptionType(1);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Both managers receive every result, so each must ignore request codes it did not start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Let the token manager handle the Google account picker and auth results
        accountManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share is retried only on a grant. A denial, or an empty grantResults from an interrupted
     * request, does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_GET_ACCOUNTS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startShare(mediaTitle, mimeType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Writes exactly the keys that onCreate reads back when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mShareAccountType", accountType);
        outState.putInt("shareMessageVisibility", messageLayout.getVisibility());
        outState.putParcelable("mShareTitleInput", titleInput.onSaveInstanceState());
        outState.putParcelable("mShareMessageInput", messageInput.onSaveInstanceState());
    }

    /**
     * Back closes an open form first, like the toolbar's left option; only otherwise does it leave
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (messageLayout.getVisibility() == View.VISIBLE) {
            hideShareForm();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Share to YouTube.
     */
    private void startShare(String title, String mimeType) {
        // When PermissionHelper returns false the share stops here. onRequestPermissionsResult
        // calls startShare again after a grant.
        if (!PermissionHelper.requestPermission(this, REQUEST_PERMISSION_GET_ACCOUNTS,
                Manifest.permission.GET_ACCOUNTS, R.string.permission_explanation_get_account)) {
            return;
        }

        // GIFs are refused only after the permission step, so a user may grant the permission and
        // still get this toast.
        if ("image/gif".equals(mimeType)) {
            ToastUtils.showLong(R.string.dialog_warn_unsupported_gif_upload);
            return;
        }

        // The form is prefilled with the "ch" message from the file name, or with the template
        // string when that is empty or missing. Type 2 marks the form as YouTube.
        if (!TextUtils.isEmpty(postMessage)) {
            showShareForm(title, postMessage, 2);
        } else {
            String template = getString(R.string.share_post_message_template);
            showShareForm(title, template, 2);
        }
    }

    /**
     * Show the message form for sharing to Facebook or YouTube.
     */
    final void showShareForm(String title, String message, int type) {
        // The left option stays at type 1 while the form is open; hideShareForm sets it back to 0.
        // The accountType set below is what the post action sends, and a null message shows as an
        // empty field.
        toolbar.setLeftOptionType(1);

        switch (type) {
            case 1:
                toolbar.setTitle("Sharing on Facebook");
                break;

            case 2:
                toolbar.setTitle("Sharing on YouTube");
                break;

            default:
                break;
        }

        accountType = type;

        titleInput.setText(title);
        messageInput.setText(message == null ? "" : message);

        // Visibility is set before the fade-in starts, so the animation runs on a view that is
        // already shown.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stage_fade_in);
        messageLayout.setVisibility(View.VISIBLE);
        messageLayout.startAnimation(animation);
    }

    /**
     * The layout stays VISIBLE until the fade-out ends, when VisibilityAnimationListener sets it
     * to GONE. accountType keeps its last value.
     */
    private void hideShareForm() {
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.stage_fade_out);
        animation.setAnimationListener(new VisibilityAnimationListener(messageLayout, View.GONE));
        messageLayout.startAnimation(animation);

        toolbar.setLeftOptionType(0);
        toolbar.setTitle(R.string.toolbar_title_share);
    }

    /**
     * The toolbar's option closes an open form, or leaves the screen when no form is showing.
     */
    private final SimpleToolbar.ToolbarListener toolbarListener = new SimpleToolbar.ToolbarListener() {
        @Override
        public void onOptionSelected(int which) {
            if (messageLayout.getVisibility() == View.VISIBLE) {
                // User will back to the share selection screen
                hideShareForm();
            } else {
                finish();
            }
        }
    };

    /**
     * One listener serves all five buttons and dispatches on the view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.playMedia:
                    startActivity(ActivityMediaPlayer.createIntent(ShareMediaActivity.this, mediaTitle, mediaUri, coverUri, mimeType));
                    break;

                // When not signed in, doLogin starts the Google flow.
                // googleAuthCallback.onTokenReady then continues into startShare, so one tap ends
                // at the form.
                case R.id.shareYouTube:
                    if (youTubeSignedIn) {
                        startShare(mediaTitle, mimeType);
                    } else {
                        accountManager.doLogin();
                    }
                    break;

                // A signed-in user goes straight to the form with type 1. Otherwise a login
                // starts, and its success callback repeats the same GIF check and form steps.
                case R.id.shareFacebook:
                    if (facebookSignedIn) {
                        if ("image/gif".equals(mimeType)) {
                            ToastUtils.showLong(R.string.dialog_warn_unsupported_gif_upload);
                        } else {
                            if (!TextUtils.isEmpty(postMessage)) {
                                showShareForm(mediaTitle, postMessage, 1);
                            } else {
                                showShareForm(mediaTitle, null, 1);
                            }
                        }
                    } else {
                        // The callback is registered before the login starts. The login result
                        // arrives through onActivityResult and callbackManager, which routes it to
                        // this callback.
                        LoginManager loginManager = LoginManager.getInstance();
                        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                ToastUtils.showLong("Facebook signed-in!");
                                facebookSignedIn = true;

                                if ("image/gif".equals(mimeType)) {
                                    ToastUtils.showLong(R.string.dialog_warn_unsupported_gif_upload);
                                } else {
                                    if (!TextUtils.isEmpty(postMessage)) {
                                        showShareForm(mediaTitle, postMessage, 1);
                                    } else {
                                        showShareForm(mediaTitle, null, 1);
                                    }
                                }

                                Toast.makeText(ShareMediaActivity.this.getBaseContext(), "You are now signed in!", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel() {
                                facebookSignedIn = false;
                            }

                            @Override
                            public void onError(FacebookException e) {
                                facebookSignedIn = false;
                                Toast.makeText(ShareMediaActivity.this.getBaseContext(), "Error logging in to Facebook!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        loginManager.logInWithPublishPermissions(ShareMediaActivity.this, Arrays.asList("publish_actions"));
                    }
                    break;

                // Local file URIs are converted through ShareHelper before being shared; URIs with
                // any other scheme are passed on unchanged.
                case R.id.shareMore:
                    Uri shareUri = mediaUri;

                    // Make share uri for local file
                    if (mediaUri.getScheme().equals("file")) {
                        File shareFile = new File(mediaUri.getPath());
                        shareUri = ShareHelper.getShareUri(ShareMediaActivity.this, shareFile);
                    }

                    Intent shareIntent = ShareCompat.IntentBuilder.from(ShareMediaActivity.this)
                            .setType(mimeType)
                            .setStream(shareUri)
                            .setSubject("Animation Maker - " + mediaTitle)
                            .setText((CharSequence) getString(R.string.share_post_message_template))
                            .getIntent();

                    // Checking resolveActivity first avoids an ActivityNotFoundException when no
                    // installed app accepts this MIME type.
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(shareIntent, null));
                    } else {
                        ToastUtils.showLong(R.string.toast_android_share_no_apps_available);
                    }
                    break;

                // The title and message are sent as the user edited them. YouTube needs a current
                // token, and without one the screen stays open with a toast. The Facebook path has
                // no check here.
                case R.id.actionShare:
                    Toast.makeText(ShareMediaActivity.this, R.string.toast_share_posting, Toast.LENGTH_SHORT).show();

                    Intent service = new Intent(ShareMediaActivity.this, ShareMediaService.class);

                    service.putExtra("account_type", accountType);
                    service.putExtra("media_uri", mediaUri);
                    service.putExtra("media_mime", mimeType);
                    service.putExtra("media_title", titleInput.getText().toString());
                    service.putExtra("post_message", messageInput.getText().toString());

                    if (accountType == 2) {
                        if (!accountManager.hasToken()) {
                            Log.e("ShareMediaActivity", "");
                            ToastUtils.showLong("There is no YouTube account selected!");
                            return;
                        }

                        service.putExtra("account_name", accountManager.getAuthToken());
                    }

                    startService(service);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * onTokenReady continues the share that doLogin began. onTokenError maps codes 1, 3 and 4 to
     * specific messages; every other code, including 2, gets the generic one, so toastMessage is
     * always set.
     */
    private final TokenManager.TokenCallback googleAuthCallback = new TokenManager.TokenCallback() {
        @Override
        public void onTokenReady() {
            ToastUtils.showLong("Google signed-in!");
            youTubeSignedIn = true;

            startShare(mediaTitle, mimeType);
        }

        @Override
        public void onTokenError(int errorCode) {
            String toastMessage = null;

            switch (errorCode) {
                case 1:
                    toastMessage = getString(R.string.toast_error_google_login_play_services_not_available);
                    break;

                case 3:
                    toastMessage = getString(R.string.toast_error_google_login_canceled);
                    break;

                case 4:
                    toastMessage = getString(R.string.toast_error_google_login_auth);
                    break;

                default:
                    toastMessage = getString(R.string.toast_error_google_login_unknown);
                    break;
            }

            if (toastMessage != null) {
                Toast.makeText(ShareMediaActivity.this.getBaseContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reads share settings packed into the last path segment, between the first "?" and the last
     * ".". For "clip?ct=2&ch=Hi%20there.mp4" the middle part is "ct=2&ch=Hi%20there", giving
     * {ct=2, ch="Hi there"}. Returns null when there is no "?" or no "." after the "?", so
     * callers must check for null.
     */
    private static Map<String, String> parseQueryParams(Uri uri) {
        // The settings part is split on "&" and then each pair on "=". For "ct&ch=Hi.mp4", "ct"
        // has no value and is skipped, giving {ch=Hi}. For "ch=a=b", only "a" is kept. A duplicate
        // key keeps the later value.
        String filename = uri.getLastPathSegment();
        int startOfParams = filename.indexOf("?");
        int endOfParams = filename.lastIndexOf(".");

        // When the last "." comes before the "?", there is no params part and null is returned.
        if (startOfParams >= 0 && endOfParams > startOfParams) {
            String paramsString = filename.substring(startOfParams + 1, endOfParams);
            String[] qs = paramsString.split("&");

            Map<String, String> queryParams = new HashMap<>();

            for (String param : qs) {
                String[] kv = param.split("=");
                String key = kv[0];

                if (kv.length > 1) {
                    String value = kv[1];

                    // A malformed escape such as "ch=50%" makes URLDecoder throw
                    // IllegalArgumentException, so that key is left out of the map while the other
                    // pairs are kept.
                    try {
                        queryParams.put(key, URLDecoder.decode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            return queryParams;
        }

        return null;
    }
}
