/*
 * Hosts one WebView that loads the configured chatbox page and, after each page load, restyles it
 * for a phone screen with injected script. The WebViewClient shows and hides the progress bar and
 * runs the injection, while the WebChromeClient tracks load progress, turns page file uploads into
 * a gallery-or-camera chooser, and screens camera requests from the page. Two groups of fields
 * carry state between activity callbacks: uploadCallback and cameraImageUri go from
 * onShowFileChooser to onActivityResult, and pendingPermissionRequest goes from
 * onPermissionRequest to onRequestPermissionsResult. Each group is cleared once its answer is
 * delivered, so the next request starts with nothing left over.
 */
package com.brisatro.muzonsouth.chatbox;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "AdminChatbox";
    /**
     * Request code checked in onActivityResult so that only the chooser's result feeds
     * uploadCallback.
     */
    private static final int FILE_CHOOSER_RESULT = 1001;
    /**
     * Request code checked in onRequestPermissionsResult so that only this app's camera prompt
     * answers pendingPermissionRequest.
     */
    private static final int CAMERA_PERMISSION_CODE = 2001;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by onShowFileChooser, answered and nulled in onActivityResult; the WebView waits for one
     * onReceiveValue call per callback.
     */
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * Content URI of the empty photo file made in buildCameraIntent; onActivityResult uses it as
     * the answer when the camera returns no data, and deletes the file otherwise.
     */
    private Uri cameraImageUri;
    /**
     * Page camera request waiting for the CAMERA permission result. It is cleared once answered.
     */
    private PermissionRequest pendingPermissionRequest;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        // Left null when the bar is switched off, so it stays hidden as the layout has it.
        if (Config.SHOW_PROGRESS_BAR) progressBar = findViewById(R.id.progressBar);

        // Settings and clients are installed before the first load, so that load's page events
        // reach ChatboxWebViewClient and the script injection runs for it.
        setupWebView();
        webView.loadUrl(Config.CHATBOX_URL);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // The javascript: URL used by injectMobileEnhancements only runs while this flag is on.
        settings.setJavaScriptEnabled(Config.ENABLE_JAVASCRIPT);
        settings.setDomStorageEnabled(Config.ENABLE_DOM_STORAGE);
        settings.setDatabaseEnabled(true);
        // Pages cannot read file URLs, while content URLs stay readable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // An https page may not pull any http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Audio and video on the page can start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The default agent string is kept and a token is appended, so the server still sees a
        // normal browser agent with the app marker added.
        settings.setUserAgentString(settings.getUserAgentString() + " AdminChatboxApp/2.0");

        // Cookies the page sets, including third-party ones for this WebView, are stored so they
        // are sent on later requests.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new ChatboxWebViewClient());
        webView.setWebChromeClient(new ChatboxChromeClient());
    }

    // ── Inject mobile-only layout enhancements via JS ────
    // Adds a <style> tag, a resident search input and a floating back button
    // to the loaded page at runtime.
    private void injectMobileEnhancements(WebView view) {
        // Runs one self-invoking function in the current document. The style tag is appended on
        // every call, while the search box and back button are skipped when their ids already
        // exist and the selectConversation wrapper is guarded by window._cbWrapped, so repeat
        // injection does not stack them. The Config strings sit inside single-quoted JS literals
        // and must not contain a single quote. Search example: typing " Ana" gives q "ana"; an
        // item whose .name reads "Juana Cruz" stays shown, others get display none, and an empty
        // query shows every item.
        view.loadUrl("javascript:(function(){"
            + "var st=document.createElement('style');"
            // Hide the admin sidebar, topbar and overlay
            + "st.innerHTML="
            + " '#adminSidebar,#adminTopbar,.sidebar-overlay{display:none!important;}'"
            // Admin content takes full width
            + "+ '#adminContent{margin:0!important;padding:0!important;width:100%!important;min-height:100vh!important;}'"
            + "+ 'body{overflow-x:hidden!important;}'"
            // Page header
            + "+ '.admin-page-header{padding:8px 12px!important;background:#1a3a5c!important;color:#fff!important;display:flex!important;align-items:center!important;}'"
            + "+ '.admin-page-header h1{font-size:15px!important;margin:0!important;color:#fff!important;flex:1!important;}'"
            + "+ '.admin-page-header .realtime-badge{font-size:11px!important;}'"
            // Grid: collapse Bootstrap row padding
            + "+ '.row.g-4{margin:0!important;--bs-gutter-x:0!important;}'"
            // col-lg-4 = full screen list view
            + "+ '.col-lg-4{flex:0 0 100%!important;max-width:100%!important;padding:0!important;}'"
            // col-lg-8 = full screen chat view, hidden until a conversation is opened
            + "+ '.col-lg-8{display:none!important;position:fixed!important;top:0!important;left:0!important;right:0!important;bottom:0!important;z-index:200!important;background:#fff!important;flex-direction:column!important;}'"
            + "+ '.col-lg-8.cb-open{display:flex!important;}'"
            // Strip card borders & shadows
            + "+ '.data-card{border-radius:0!important;border:none!important;box-shadow:none!important;height:100%!important;}'"
            + "+ '.data-card-header{position:sticky!important;top:0!important;z-index:10!important;background:#fff!important;}'"
            // Conversation list gets an explicit height and scrolls
            + "+ '.conversation-list{height:calc(100vh - 160px)!important;overflow-y:auto!important;}'"
            // Sticky search input
            + "+ '#cbSearchWrap{padding:8px 10px!important;background:#f1f5f9!important;border-bottom:1px solid #e2e8f0!important;position:sticky!important;top:0!important;z-index:50!important;}'"
            + "+ '#cbSearchInput{width:100%!important;padding:9px 16px!important;border:1.5px solid #d1d5db!important;border-radius:22px!important;font-size:14px!important;outline:none!important;background:#fff!important;box-sizing:border-box!important;}'"
            + "+ '#cbSearchInput:focus{border-color:" + Config.SEARCH_FOCUS_COLOR + "!important;}'"
            // Floating back button
            + "+ '#cbBackBtn{position:fixed!important;top:10px!important;left:10px!important;z-index:300!important;background:#1a3a5c!important;color:#fff!important;border:none!important;border-radius:50%!important;width:38px!important;height:38px!important;font-size:20px!important;cursor:pointer!important;display:none!important;align-items:center!important;justify-content:center!important;box-shadow:0 2px 6px rgba(0,0,0,.3)!important;}'"
            + "+ '#cbBackBtn.visible{display:flex!important;}'"
            // chat-view inside col-lg-8 must fill it
            + "+ '.chat-view{height:100vh!important;display:flex!important;flex-direction:column!important;}'"
            + "+ '.chat-view-messages{flex:1!important;overflow-y:auto!important;padding-bottom:8px!important;}'"
            + "+ '.chat-view-input{flex-shrink:0!important;border-top:1px solid #e2e8f0!important;padding:8px!important;}'"
            + "+ '.chat-view-header{padding:10px 12px 10px 56px!important;background:#fff!important;border-bottom:1px solid #e2e8f0!important;flex-shrink:0!important;}'"
            + "+ '';"
            + "document.head.appendChild(st);"
            // Inject search input above the conversation list
            + "var cl=document.getElementById('conversationList');"
            + "if(cl&&cl.parentNode&&!document.getElementById('cbSearchWrap')){"
            + "  var sw=document.createElement('div');sw.id='cbSearchWrap';"
            + "  var inp=document.createElement('input');inp.id='cbSearchInput';inp.type='text';"
            + "  inp.placeholder='" + Config.SEARCH_PLACEHOLDER + "';"
            + "  inp.addEventListener('input',function(){"
            + "    var q=this.value.toLowerCase().trim();"
            + "    var items=document.querySelectorAll('#conversationList .conversation-item');"
            + "    items.forEach(function(it){var n=it.querySelector('.name');"
            + "      var nm=n?n.textContent.toLowerCase():'';"
            + "      it.style.display=(!q||nm.indexOf(q)>=0)?'':'none';});"
            + "  });"
            + "  sw.appendChild(inp);cl.parentNode.insertBefore(sw,cl);"
            + "}"
            // Insert floating back button
            + "if(!document.getElementById('cbBackBtn')){"
            + "  var bb=document.createElement('button');bb.id='cbBackBtn';bb.innerHTML='&#8592;';"
            + "  bb.addEventListener('click',function(){"
            + "    var c8=document.querySelector('.col-lg-8');if(c8)c8.classList.remove('cb-open');"
            + "    this.classList.remove('visible');"
            + "  });"
            + "  document.body.appendChild(bb);"
            + "}"
            // Wrap selectConversation so back-btn shows when chat opens
            + "if(typeof window.selectConversation==='function'&&!window._cbWrapped){"
            + "  window._cbWrapped=true;"
            + "  var orig=window.selectConversation;"
            + "  window.selectConversation=function(id){"
            + "    orig(id);"
            + "    var c8=document.querySelector('.col-lg-8');if(c8)c8.classList.add('cb-open');"
            + "    var bb=document.getElementById('cbBackBtn');if(bb)bb.classList.add('visible');"
            + "  };"
            + "}"
            + "})();"
        );
    }

    // ── WebView Client ───────────────────────────────────
    private class ChatboxWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Calling super first keeps the base class's handling before the bar is shown.
            super.onPageStarted(view, url, favicon);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page, including pages of other sites opened from links; when
            // the chatbox elements are absent, the id checks and typeof test skip their steps and
            // only the style tag is added.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            // Inject all mobile enhancements after every page load
            injectMobileEnhancements(view);
        }

        /**
         * Returning false makes the WebView load every link itself, so no navigation is handed to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

        /**
         * Older platform versions call this string overload instead; it behaves the same.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    // ── Chrome Client: progress, file chooser, permissions ─
    private class ChatboxChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Null when Config.SHOW_PROGRESS_BAR is off, so every progress update is skipped.
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                // Progress of 100 hides the bar; any lower value shows it, which also covers loads
                // that start without onPageStarted.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {

            // Stored so onActivityResult can answer it once the chooser activity returns.
            uploadCallback = filePathCallback;
            startFileChooser(fileChooserParams);
            // True tells the WebView the app has taken the callback and will answer it.
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only camera video is kept, and only for the chatbox's own origin, since links to
            // other sites open in this WebView too. A request from another origin, or with no such
            // resource, such as audio only, is denied outright.
            String[] allowedResources = filterCameraResources(request.getResources());
            // Scheme and authority (host plus any port) must both match the chatbox address; for
            // example, the same host over http instead of https is denied.
            Uri chatbox = Uri.parse(Config.CHATBOX_URL);
            Uri origin = request.getOrigin();
            if (allowedResources.length == 0 || origin == null
                    || !chatbox.getScheme().equals(origin.getScheme())
                    || !chatbox.getAuthority().equals(origin.getAuthority())) {
                request.deny();
                return;
            }

            // With the permission already held, only the filtered video resource is granted, never
            // the raw list the page asked for.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                request.grant(allowedResources);
            } else if (pendingPermissionRequest != null) {
                // The system answers a second permission request at once while its dialog is
                // open, which would leave the first page request unanswered; this one is denied.
                request.deny();
            } else {
                // Kept until onRequestPermissionsResult answers it with the system dialog's
                // result.
                pendingPermissionRequest = request;
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_CODE);
            }
        }
    }

    // ── File chooser launcher ─────────────────────────────
    private void startFileChooser(WebChromeClient.FileChooserParams params) {
        // The gallery intent is the chooser's main target, so apps that answer GET_CONTENT for the
        // accept type are listed.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType(getAcceptType(params));

        // Null when no camera app exists or the photo file could not be made; the chooser then
        // offers only the gallery side.
        Intent cameraIntent = buildCameraIntent();

        Intent chooserIntent =
                Intent.createChooser(galleryIntent, "Choose Source");

        if (cameraIntent != null) {
            // EXTRA_INITIAL_INTENTS puts the camera entry alongside the apps matched for the
            // gallery intent.
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{cameraIntent});
        }

        // The result arrives in onActivityResult under FILE_CHOOSER_RESULT.
        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT);
    }

    private String getAcceptType(WebChromeClient.FileChooserParams params) {
        if (params != null && params.getAcceptTypes() != null) {
            for (String type : params.getAcceptTypes()) {
                if (type != null && !type.trim().isEmpty()) {
                    return type;
                }
            }
        }
        return "*/*";
    }

    private Intent buildCameraIntent() {
        Intent cameraIntent =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without an app that handles image capture, no file is made and null is returned.
        if (cameraIntent.resolveActivity(getPackageManager()) == null) {
            return null;
        }

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile adds its own random part to the prefix, so two captures in the same
            // second get different names.
            File imageFile = File.createTempFile(
                    "IMG_" + timeStamp + "_", ".jpg", storageDir);
            // The authority string must match the FileProvider the app declares, or getUriForFile
            // fails.
            cameraImageUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    imageFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Clip data carries the URI so the read and write grant flags above reach the app
            // chosen through the chooser.
            cameraIntent.setClipData(ClipData.newUri(
                    getContentResolver(), "Photo", cameraImageUri));

            // Each camera app that could take the intent also gets an explicit grant on the URI.
            for (ResolveInfo res :
                    getPackageManager().queryIntentActivities(
                            cameraIntent,
                            PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(
                        res.activityInfo.packageName,
                        cameraImageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // cameraImageUri stays set even if the user then picks from the gallery;
            // onActivityResult deletes the unused file in that case.
            return cameraIntent;
        } catch (IOException e) {
            Log.e(TAG, "Camera file error", e);
            return null;
        }
    }

    /**
     * Keeps only entries equal to RESOURCE_VIDEO_CAPTURE, in order. Example: [audio, video] gives
     * [video]; null or a list without video gives an empty array, which the caller treats as a
     * denial.
     */
    private String[] filterCameraResources(String[] requestedResources) {
        ArrayList<String> allowed = new ArrayList<>();
        if (requestedResources != null) {
            for (String resource : requestedResources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    allowed.add(resource);
                }
            }
        }
        return allowed.toArray(new String[0]);
    }

    // ── Handle file chooser result ────────────────────────
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, or a result with no callback waiting, pass through untouched.
        if (requestCode == FILE_CHOOSER_RESULT && uploadCallback != null) {
            Uri[] result = null;
            // Any other result code, such as a cancel, leaves result null.
            if (resultCode == RESULT_OK) {
                // Clip data is checked before getData so multiple picks are all returned; three
                // clip items give an array of three URIs.
                if (data != null && data.getClipData() != null) {
                    // Selection delivered as clip data
                    ClipData clipData = data.getClipData();
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        result[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    result = new Uri[]{data.getData()};
                } else if (cameraImageUri != null) {
                    // Camera capture path
                    result = new Uri[]{cameraImageUri};
                }
            }
            // Always answered, with null on cancel. Clearing both fields afterwards lets the next
            // chooser start with no leftover state. The camera's file is deleted unless it is the
            // answer, as it stays empty then.
            uploadCallback.onReceiveValue(result);
            // Example: a gallery pick returns content URI X while cameraImageUri is Y; Y is not in
            // the result, so Y's file is deleted.
            if (cameraImageUri != null
                    && (result == null || !Arrays.asList(result).contains(cameraImageUri))) {
                getContentResolver().delete(cameraImageUri, null, null);
            }
            uploadCallback = null;
            cameraImageUri = null;
        }
    }

    // ── Handle camera permission result ──────────────────
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result with no stored request, such as one arriving after it was answered, is ignored.
        if (requestCode == CAMERA_PERMISSION_CODE && pendingPermissionRequest != null) {
            // An empty grantResults array, as when the prompt is interrupted, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The stored request is filtered again, so the grant matches what the first check
                // allowed.
                pendingPermissionRequest.grant(
                        filterCameraResources(pendingPermissionRequest.getResources()));
            } else {
                pendingPermissionRequest.deny();
            }
            // Clearing it lets the next page camera request start a new prompt instead of being
            // denied.
            pendingPermissionRequest = null;
        }
    }

    // ── Back button ───────────────────────────────────────
    @Override
    public void onBackPressed() {
        // WebView history is walked first; only at its start does the default behavior run and
        // leave the activity. The injected in-page back button is separate and only closes the
        // open conversation.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
