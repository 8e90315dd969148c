/*
 * Robolectric tests that drive MainActivity's WebView by calling its WebViewClient and
 * WebChromeClient callbacks directly and then checking the views, intents and recorded answers.
 * Each test gets a freshly created activity from launch(). openChooser and answer act as the page
 * asking for a file and the started activity returning a result. Every Uri[] the activity hands
 * back to the page is collected in answers. RecordingRequest captures how the activity settles
 * each page permission request.
 */
package com.brisatro.muzonsouth.chatbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A URL off the chatbox origin, used to check that links still load in place and that
     * permission requests from it are denied.
     */
    private static final String FOREIGN_URL = "https://elsewhere.example/page";

    private MainActivity activity;
    private WebView webView;
    /**
     * Each entry is one Uri[] delivered to the chooser callback, in delivery order; a cancelled
     * pick adds a null entry.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so the WebView is already
        // configured and loading when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void launchLoadsChatboxWithSettings() {
        assertEquals(Config.CHATBOX_URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The activity is expected to append this token to the default user agent rather than
        // replace it.
        assertTrue(settings.getUserAgentString().endsWith(" AdminChatboxApp/2.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void progressBarFollowsPageLoad() {
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        client.onPageStarted(webView, Config.CHATBOX_URL, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // A second page start followed directly by finish checks that onPageFinished hides the bar
        // even when progress never reported 100.
        client.onPageStarted(webView, Config.CHATBOX_URL, null);
        client.onPageFinished(webView, Config.CHATBOX_URL);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageFinishedInjectsMobileLayoutFromConfig() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Config.CHATBOX_URL);

        // The injected layout script is read back as the last loaded URL, so the test expects it
        // to be run through loadUrl with a javascript: URL.
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("inp.placeholder='" + Config.SEARCH_PLACEHOLDER + "'"));
        assertTrue(script.contains("border-color:" + Config.SEARCH_FOCUS_COLOR + "!important"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void linksStayInWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A dynamic proxy answers getUrl with the foreign URL and returns null for every other
        // method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(FOREIGN_URL) : null);

        // Both the request-based and the deprecated string-based overloads must return false,
        // which lets the WebView load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request));
        assertFalse(client.shouldOverrideUrlLoading(webView, FOREIGN_URL));
    }

    @Test
    public void fileChooserOffersFirstAcceptTypeAndAnswersCancelWithNull() {
        Intent chooser = openChooser("", "image/*");
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // No camera activity is registered in this test, so the chooser offers no initial intents.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        answer(chooser, Activity.RESULT_CANCELED, null);

        Intent anyType = openChooser();
        assertEquals("*/*", ((Intent) anyType.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Only the cancelled chooser was answered, so the second chooser adds nothing and the
        // single entry is the null from the cancel.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void cameraWritesToFileProviderUriHandedToPage() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering a resolvable capture activity is what makes the activity add a camera intent
        // to the chooser.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent chooser = openChooser("image/*");
        // The camera intent is the first initial intent, and its output URI is the file the page
        // will receive.
        Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());

        // A successful result with no data intent means the camera wrote to the output URI, and
        // that URI is handed to the page.
        answer(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(0));
    }

    @Test
    public void picksAreHandedToPage() {
        Uri first = Uri.parse("content://media/external/images/1");
        Uri second = Uri.parse("content://media/external/images/2");
        // Several picks arrive as ClipData items, and all of them are expected in item order.
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("picks", first));
        several.getClipData().addItem(new ClipData.Item(second));
        answer(openChooser(), Activity.RESULT_OK, several);

        // A single pick arrives as the data URI of the result intent.
        answer(openChooser(), Activity.RESULT_OK, new Intent().setData(first));

        assertArrayEquals(new Uri[]{first, second}, answers.get(0));
        assertArrayEquals(new Uri[]{first}, answers.get(1));
    }

    @Test
    public void pageGetsCameraOnlyWhenUserAllowsIt() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};

        // A request for audio alone is denied at once.
        RecordingRequest audio = new RecordingRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(audio);
        assertTrue(audio.denied);

        RecordingRequest allowed = new RecordingRequest(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(allowed);
        // Camera permission is not yet held, so the request stays pending with neither grant nor
        // deny until the user answers.
        assertNull(allowed.granted);
        // While one request is pending, a further camera request is denied rather than queued.
        RecordingRequest again = new RecordingRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(again);
        assertTrue(again.denied);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Once the user grants, the pending request receives video capture only; the audio
        // resource it also asked for is dropped.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(video, allowed.granted);

        RecordingRequest refused = new RecordingRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(refused);
        // The earlier request code is reused to answer the new dialog, and a refusal denies the
        // pending request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.denied);
        assertNull(refused.granted);

        // With CAMERA already held, a video request is granted immediately and no dialog is
        // needed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecordingRequest held = new RecordingRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertArrayEquals(video, held.granted);

        // Even with CAMERA held, a request whose origin is not the chatbox URL is denied.
        RecordingRequest foreign = new RecordingRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        foreign.origin = Uri.parse(FOREIGN_URL);
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // Two history entries let the WebView go back exactly once.
        shadowOf(webView).pushEntryToHistory(Config.CHATBOX_URL);
        shadowOf(webView).pushEntryToHistory(Config.CHATBOX_URL + "?conversation=2");

        // The first back press steps back in the WebView and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, the back press finishes the activity without another goBack.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /** Opens the page's file chooser and returns the intent the activity started for it. */
    private Intent openChooser(String... acceptTypes) {
        // Only the accept types vary between tests; the other answers are fixed.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // answers::add acts as the page's ValueCallback, and the activity must return true to
        // claim the chooser.
        assertTrue(shadowOf(webView).getWebChromeClient()
                .onShowFileChooser(webView, answers::add, params));
        // Taking the next started-for-result intent also removes it from the shadow's queue, so
        // each call sees the chooser it just opened.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent chooser, int resultCode, Intent data) {
        // The result is routed to the activity under the request code it used when starting this
        // chooser intent.
        shadowOf(activity).receiveResult(chooser, resultCode, data);
    }

    /**
     * A PermissionRequest that stores what the activity grants or denies so tests can assert on
     * it.
     */
    private static class RecordingRequest extends PermissionRequest {
        private final String[] resources;
        /**
         * Defaults to the chatbox origin; a test overrides it to check the origin rule.
         */
        Uri origin = Uri.parse(Config.CHATBOX_URL);
        String[] granted;
        boolean denied;

        RecordingRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
