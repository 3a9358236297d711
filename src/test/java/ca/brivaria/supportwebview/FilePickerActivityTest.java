/*
 * Tests the path from a page's file input to a system picker and back. When the WebView's chrome
 * client is asked to show a file chooser, it starts FilePickerActivity. That activity starts a
 * picker chosen from the accept types and the mode, and whatever comes back, or nothing, is passed
 * to the page's callback. Each test opens the overlay on a fresh ZendezoPlayerActivity and records
 * every callback answer in a list. The overlay is closed afterwards, and the count of answers
 * shows that each chooser is answered exactly once.
 */
package ca.brivaria.supportwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import ca.brivaria.unityplayeractivity.ZendezoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    private static final Uri FIRST = Uri.parse("content://media/picked/1");
    private static final Uri SECOND = Uri.parse("content://media/picked/2");

    private ZendezoPlayerActivity activity;
    /**
     * The overlay's WebView, found by its place in the view tree after each open.
     */
    private WebView webView;
    /** Each answer the page's callback got, in order. */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void openOverlay() {
        // Building the activity makes it UnityPlayer.currentActivity, which open needs before it
        // can attach the overlay.
        activity = Robolectric.buildActivity(ZendezoPlayerActivity.class).setup().get();
        SupportWebView.open("https://play.example.com/upload");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content view is Unity's game view and child 1 is the overlay root, whose
        // first child is the WebView.
        webView = (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    }

    @After
    public void closeOverlay() {
        // Closing after each test tears down the overlay that SupportWebView holds across calls,
        // so each test starts with none shown.
        SupportWebView.close();
    }

    /** The page's file input asks for files; returns the picker Activity the code starts for it. */
    private ActivityController<FilePickerActivity> choose(boolean multiple, String... accept) {
        // Only the mode and the accept types vary; the other params return fixed null or false
        // values.
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // answers::add is the page's ValueCallback, so every answer, null included, lands in the
        // list; true means the client took the request.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params));
        // The chooser starts FilePickerActivity from the host activity; building it with that
        // intent runs its onCreate, where it starts the system picker.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(FilePickerActivity.class, started).setup();
    }

    private static Intent pickerIntent(ActivityController<FilePickerActivity> picker) {
        // The intent the picker activity started for a result, that is, the system picker it
        // chose.
        return shadowOf(picker.get()).getNextStartedActivityForResult().intent;
    }

    private static void answer(ActivityController<FilePickerActivity> picker, int result, Intent data) {
        // Feeds the picker a result for the intent it started, then destroys it, as happens once
        // the user chooses or backs out.
        shadowOf(picker.get()).receiveResult(pickerIntent(picker), result, data);
        picker.destroy();
    }

    @Test
    public void pickedFilesReachThePageOnce() {
        ActivityController<FilePickerActivity> picker = choose(true, "image/png", "application/pdf");
        Intent pick = pickerIntent(picker);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Several picks come back as ClipData items rather than as the intent's data URI.
        ClipData clip = ClipData.newRawUri("picked", FIRST);
        clip.addItem(new ClipData.Item(SECOND));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(picker.get()).receiveResult(pick, Activity.RESULT_OK, data);
        // The picker finishes itself once it has a result.
        assertTrue(picker.get().isFinishing());
        picker.destroy();

        // One answer holds both URIs in the clip's order, and destroy adds no second answer.
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{FIRST, SECOND}, answers.get(0));
    }

    @Test
    public void imageOnlyAcceptOpensThePhotoPicker() {
        Intent single = pickerIntent(choose(false, "image/png"));
        // Image-only types use the photo picker; a single type is passed as is, and single mode
        // sets no maximum.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, single.getAction());
        assertEquals("image/png", single.getType());
        assertFalse(single.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));

        Intent several = pickerIntent(choose(true, " image/png ", "image/jpeg"));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, several.getAction());
        assertEquals("image/*", several.getType());
        assertEquals(10, several.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
    }

    @Test
    public void otherAcceptOpensTheDocumentPicker() {
        // A single non-image type is set as the intent's type, with CATEGORY_OPENABLE and no
        // EXTRA_MIME_TYPES list.
        Intent pdf = pickerIntent(choose(false, "application/pdf"));
        assertEquals(Intent.ACTION_GET_CONTENT, pdf.getAction());
        assertTrue(pdf.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", pdf.getType());
        assertFalse(pdf.hasExtra(Intent.EXTRA_MIME_TYPES));

        for (String[] none : new String[][]{{" ", ""}, null}) {
            Intent any = pickerIntent(choose(false, none));
            assertEquals(Intent.ACTION_GET_CONTENT, any.getAction());
            assertEquals("*/*", any.getType());
            assertFalse(any.hasExtra(Intent.EXTRA_MIME_TYPES));
        }
    }

    @Test
    public void singlePickAndCancelAnswerThePage() {
        // A single pick arrives as the result's data URI and gives a one-element array; a cancel
        // with null data gives null.
        answer(choose(false, "image/*"), Activity.RESULT_OK, new Intent().setData(FIRST));
        answer(choose(false, "image/*"), Activity.RESULT_CANCELED, null);

        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{FIRST}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void pickerThatEndsWithoutAResultAnswersNullOnce() {
        // Finishing without a result, as when the picker is dismissed, still answers the page with
        // null.
        ActivityController<FilePickerActivity> dismissed = choose(false, "image/*");
        dismissed.get().finish();
        dismissed.pause().stop().destroy();

        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so starting the document picker fails; the picker is expected to
        // finish at once and answer null.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<FilePickerActivity> failed = choose(false, "application/pdf");
        assertTrue(failed.get().isFinishing());
        failed.destroy();

        // One null per chooser, never two.
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void secondChooserAndCloseReleaseThePendingCallback() {
        // A second chooser opened while the first is pending answers the first with null at once
        // and leaves the second waiting.
        choose(false, "image/*");
        choose(false, "image/*");
        assertEquals(1, answers.size());

        // Closing the overlay answers the pending second chooser with null.
        SupportWebView.close();
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
    }
}
