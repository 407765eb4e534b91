/*
 * Drives the web chrome client's file chooser and permission callbacks through Robolectric
 * shadows, then checks what the activity starts and what it hands back to the page. choose() opens
 * a plain chooser and returns the intent that was started for result with request code 11.
 * permissionAnswer() takes the permission screen's intent off the queue and replays its result,
 * after setting the shadow's camera grant to match. The callback stores each answer in got and
 * counts it in answers, so a test can read both the last value and how many times the page was
 * answered. start() runs before each test: it declares a camera, calls open() and takes the chrome
 * client from the web view.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 12 and 13: the page's file input and its camera permission. */
public class FileInputTest extends AppCase {
    /**
     * Read from the web view's shadow after open(), so it is the client that was set on that view.
     */
    WebChromeClient chrome;
    /**
     * The last Uri array given to callback, or null when the answer was empty. Together with
     * answers, it lets a test tell an answer of null apart from no answer at all.
     */
    Uri[] got;
    int answers;
    final ValueCallback<Uri[]> callback = v -> { got = v; answers++; };
    /**
     * Two distinct URIs, so a result that holds both can also be checked for order.
     */
    final Uri picked = Uri.parse("content://fotos/1"), picked2 = Uri.parse("content://fotos/2");

    /**
     * Chooser parameters that always ask for multiple selection and a single accept type. Only the
     * accept type and the capture flag vary from test to test.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final String accept;
        final boolean capture;
        Params(String accept, boolean capture) { this.accept = accept; this.capture = capture; }
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{accept}; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
    }

    /**
     * Records whether the client called grant or deny. answer stays null while the client is still
     * waiting, and the request always asks for video capture.
     */
    static class Request extends PermissionRequest {
        String answer;
        public Uri getOrigin() { return Uri.parse(S); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    @Before
    public void start() throws Exception {
        // Declares the camera feature before open(), so the client is built on a device that
        // reports a camera.
        shadowOf(ctx.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        shadowOf(ctx).grantPermissions("android.permission.POST_NOTIFICATIONS");
        open();
        chrome = shadowOf(a.webView).getWebChromeClient();
    }

    /**
     * Requires onShowFileChooser to take the request (return true), then takes the next activity
     * started for result off the queue. Each later onActivityResult reply reuses request code 11.
     */
    Intent choose(String accept, boolean capture) {
        assertTrue(chrome.onShowFileChooser(a.webView, callback, new Params(accept, capture)));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        return started.intent;
    }

    /** The user's answer, handed back as the system hands it: the permission screen's result. */
    void permissionAnswer(boolean granted) {
        // Taking this intent off the queue first means the next getNextStartedActivityForResult
        // sees whatever the client starts after the answer, such as the camera.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // Keeps the shadow's permission state in step with the result extras, whichever of the two
        // the activity reads.
        if (granted) shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(ctx).denyPermissions(Manifest.permission.CAMERA);
        // One permission name with one matching result, in the same layout the system uses to
        // answer a permissions request.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void chooserGivesSeveralOneOrNoFiles() {
        // What gets started is a chooser intent, not the GET_CONTENT intent itself.
        assertEquals(Intent.ACTION_CHOOSER, choose("*/*", false).getAction());
        Intent several = new Intent();
        // A multiple pick comes back as ClipData with two items and no data URI. Both items must
        // reach the page, in clip order.
        several.setClipData(new ClipData("fotos", new String[]{"image/*"}, new ClipData.Item(picked)));
        several.getClipData().addItem(new ClipData.Item(picked2));
        a.onActivityResult(11, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{picked, picked2}, got);
        choose("*/*", false);
        // A single pick comes back in the data URI instead.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got);
        choose("*/*", false);
        // A cancel with no intent must still answer the callback, with null. The count of three
        // shows that each chooser was answered exactly once.
        a.onActivityResult(11, Activity.RESULT_CANCELED, null);
        assertNull(got);
        assertEquals(3, answers);
    }

    @Test
    public void captureAsksForTheCameraThenReturnsThePhoto() {
        // With capture on, the client first asks for the camera permission, under request code 12.
        assertTrue(chrome.onShowFileChooser(a.webView, callback, new Params("image/*", true)));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(12, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        permissionAnswer(true);
        // Once the grant arrives, the next activity started is the camera. Its EXTRA_OUTPUT is
        // where the photo is to be written.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera returns no intent, so the client must answer with the URI it put in
        // EXTRA_OUTPUT.
        a.onActivityResult(11, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, got);
    }

    @Test
    public void deniedCameraGivesNullAndUnusedPhotoIsDeleted() {
        chrome.onShowFileChooser(a.webView, callback, new Params("image/*", true));
        // A denied camera ends the request at once: one answer, and that answer is null.
        permissionAnswer(false);
        assertEquals(1, answers);
        assertNull(got);
        // With the camera already granted, a plain image chooser offers the camera as its first
        // EXTRA_INITIAL_INTENTS entry.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA);
        Intent chooser = choose("image/*", false);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Picking a file leaves the camera's prepared output URI unused. The client must delete
        // that URI through the content resolver, and the shadow records the deletion.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(ctx.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void pageCameraPermissionIsGrantedAtOnceOrAfterAsking() {
        // With no camera permission held, the client asks the system and leaves the page's request
        // unanswered until the result comes back.
        Request first = new Request();
        chrome.onPermissionRequest(first);
        assertNull(first.answer);
        assertEquals(12, shadowOf(a).getLastRequestedPermission().requestCode);
        permissionAnswer(false);
        assertEquals("deny", first.answer);
        Request second = new Request();
        chrome.onPermissionRequest(second);
        permissionAnswer(true);
        assertEquals("grant", second.answer);
        // Once the permission is held, a new request is granted without any permissionAnswer step.
        Request third = new Request();
        chrome.onPermissionRequest(third);
        assertEquals("grant", third.answer);
    }
}
