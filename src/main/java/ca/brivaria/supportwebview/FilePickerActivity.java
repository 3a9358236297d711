/*
 * Bridges a page's file input to the system picker. SupportWebView parks the page's callback and
 * starts this Activity with the accept types and multiple flag. onCreate builds and launches a
 * picker Intent, and onActivityResult turns the returned Intent into a Uri array for
 * SupportWebView.deliverFiles. Each launch sends back exactly one result: finishWith marks it
 * delivered, and onDestroy sends null only when nothing was delivered and the Activity is really
 * finishing. A failed launch, a cancel or a dismissed Activity therefore all release the page's
 * callback.
 */
package ca.brivaria.supportwebview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * One-shot Activity that opens the system file picker for an
 * {@code <input type="file">} inside {@link SupportWebView}.
 *
 * <p>It renders no UI of its own: it launches the picker via
 * startActivityForResult, hands the result straight to
 * {@link SupportWebView#deliverFiles} and finishes.
 */
public final class FilePickerActivity extends Activity {

    /**
     * Checked in onActivityResult so results for any other request code are ignored.
     */
    private static final int REQUEST_PICK = 1;
    /**
     * Upper limit given to the photo picker in multiple mode; the document picker gets no cap
     * here.
     */
    private static final int MAX_PICK = 10;
    static final String EXTRA_ACCEPT = "accept";
    static final String EXTRA_MULTIPLE = "multiple";

    /**
     * Set by finishWith so onDestroy does not send a second, null result after a real one.
     */
    private boolean delivered;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            // The Activity was recreated after the picker launched; don't open
            // the picker again.
            return;
        }
        String[] accept = getIntent().getStringArrayExtra(EXTRA_ACCEPT);
        boolean multiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, false);
        try {
            startActivityForResult(pickIntent(accept, multiple), REQUEST_PICK);
        } catch (Exception e) {
            // If the picker can't be launched at all, release the JS-side
            // callback with null so the page never hangs waiting for a result.
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) return;
        finishWith(resultCode == RESULT_OK ? urisFrom(data) : null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //如果因为其他原因（系统回收、滑返等）没走到 onActivityResult，用 null 兜底
        //确保 Chrome 的 filePathCallback 被释放，不因取消而永久卡死
        if (!delivered && isFinishing()) {
            // Reached only when finishing: a destroy for recreation is skipped, because the new
            // instance does not relaunch (onCreate returns early) and still receives
            // onActivityResult.
            SupportWebView.deliverFiles(null);
        }
    }

    private void finishWith(Uri[] uris) {
        delivered = true;
        SupportWebView.deliverFiles(uris);
        finish();
    }

    /**
     * Builds the picker Intent driven entirely by the {@code accept} attribute.
     * Any all-image accept ({@code image/png}, mixed {@code image/png, image/jpeg},
     * or {@code image/*}) opens the photo picker when available; anything else
     * opens the {@code GET_CONTENT} document picker filtered to those types. A
     * missing/empty accept opens the document picker with {@code *}{@code /*}.
     */
    private static Intent pickIntent(String[] accept, boolean multiple) {
        // Blank or null entries are dropped and the rest trimmed, so [" image/png ", ""] becomes
        // [image/png].
        List<String> types = new ArrayList<>();
        if (accept != null) {
            for (String value : accept) {
                if (value != null && !value.trim().isEmpty()) types.add(value.trim());
            }
        }
        // An empty list counts as not images-only, so a missing accept opens the document picker.
        // Example: [image/png, image/jpeg] stays true and opens the photo picker; adding
        // application/pdf turns it false.
        boolean imagesOnly = !types.isEmpty();
        for (String type : types) {
            imagesOnly &= type.startsWith("image/");
        }

        if (imagesOnly && hasPhotoPicker()) {
            Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
            pick.setType(types.size() == 1 ? types.get(0) : "image/*");
            if (multiple) pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MAX_PICK);
            return pick;
        }

        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        getContent.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) {
            getContent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        getContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return getContent;
    }

    private static boolean hasPhotoPicker() {
        // The short-circuit on SDK 30 matters because SdkExtensions.getExtensionVersion only
        // exists from API 30.
        if (Build.VERSION.SDK_INT >= 33) return true;
        return Build.VERSION.SDK_INT >= 30
                && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
    }

    private static Uri[] urisFrom(Intent data) {
        if (data == null) return null;
        ClipData clip = data.getClipData();
        // Multi-select results arrive in ClipData, while a single pick may come only in getData.
        // An empty clip falls through to getData. A null return reaches the page the same way a
        // cancel does.
        if (clip != null && clip.getItemCount() > 0) {
            int count = clip.getItemCount();
            Uri[] out = new Uri[count];
            for (int i = 0; i < count; i++) out[i] = clip.getItemAt(i).getUri();
            return out;
        }
        if (data.getData() != null) return new Uri[]{data.getData()};
        return null;
    }
}
