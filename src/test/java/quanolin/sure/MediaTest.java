/*
 * Robolectric tests that drive the interview screen, opened from the forms list, through its media
 * features: photos, interval audio, video, barcode scans and file links or images in question
 * text. Each test writes a template with TmtWriter, launches the list through Host and opens the
 * interview from it. The tests then act as the outside apps: they read the intents the form
 * started for a result, write the expected file through the given URI, and answer with
 * receiveResult. After each click the main looper is idled so that posted work settles before the
 * asserts.
 */
package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.AudioRecorder;

/** Photos and videos, interval audio, barcodes and file links in an interview, driven from the forms list. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Before
    public void phone() {
        Host.grantAll();
        Host.sharedStorage();
        Sure.getAppSettings().setCurrentInterface(1);     // the desktop layout, with the photo icon
    }

    /** Starts a new interview on the only template from the forms list's create button. */
    private NewSureForm interview(TmtWriter template) throws Exception {
        // The template is written before the list launches so that the list can find it; every
        // test uses the same file name, so each test has exactly one template.
        template.write(Sure.getSureDir(), "media.tmt");
        SureFormsList list = Host.launch();
        NewSureForm form = Host.create(list, "");
        // Idling here lets start-up work finish before the caller asserts; the pause test checks
        // at once that recording is already running.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** The last intent started for a result with this action; the ones started before it are dropped. */
    private static IntentForResult started(Activity a, String action) {
        // Drains the whole queue of started-for-result intents, so a later match replaces an
        // earlier one, and the next call sees only intents started after this one.
        IntentForResult r, found = null;
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null)
            if (action.equals(r.intent.getAction())) found = r;
        assertNotNull(action + " was not started", found);
        return found;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The camera app: writes a picture through the content URI it was given and answers OK. */
    private static void camera(NewSureForm form) throws Exception {
        IntentForResult cam = started(form, MediaStore.ACTION_IMAGE_CAPTURE);
        // The output target comes from EXTRA_OUTPUT; the test checks that it is a content URI from
        // the app's file provider, not a file path.
        Uri uri = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        assertEquals("quanolin.sure.pro.utils.GenericFileProvider", uri.getAuthority());
        try (OutputStream o = form.getContentResolver().openOutputStream(uri)) {
            // A 4x4 JPEG gives the form a real picture to accept; the result is RESULT_OK with
            // null data, because the picture was already written to EXTRA_OUTPUT.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(form).receiveResult(cam.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private static String message(Dialog d) {
        // android.R.id.message is the AlertDialog's own message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void photoIsTakenListedDeletedAndRequiredForNext() throws Exception {
        // Flags "FM" on the first question make a photo required, as the test shows: Next with
        // text but no photo brings the enter_question_photo message.
        NewSureForm form = interview(new TmtWriter("Media", "en").text("Shop front", "FM").text("Next", ""));
        ((TextView) form.findViewById(R.id.et_new_form_answer_txt)).setText("Main street");
        click(form, R.id.btn_new_form_next_question);
        assertEquals(form.getString(R.string.enter_question_photo), message(ShadowDialog.getLatestDialog()));

        click(form, R.id.tv_new_form_photo_icon);
        Dialog photos = ShadowDialog.getLatestDialog();
        photos.findViewById(R.id.btn_add_photo).performClick();
        camera(form);
        // The list is read from the form data for the first question (index 0), not from the
        // dialog, so this checks that the picture was recorded in the form itself.
        List<SureFormData.MediaFile> files = form.getFormData().getExistingMediaFiles(0, (short) 0, (short) 0);
        assertEquals(1, files.size());
        File photo = new File(files.get(0).getFileName());
        // For example "Photo_Media_001_1_12345678901234.jpg" matches: any text, a zero-padded 1,
        // then _1_ and a 14-digit stamp.
        assertTrue(photo.getName().matches("Photo_.*_0*1_1_\\d{14}\\.jpg"));
        ListView lv = photos.findViewById(R.id.lv_string_list);
        // Lets the list view lay out its rows before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, lv.getAdapter().getCount());

        // Delete from the long-press menu, after the confirmation
        View row = lv.getChildAt(0);
        // A long press opens a menu whose second item (position 1) must be titled Delete.
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(form.getString(R.string.delete), ((android.view.MenuItem) items.getAdapter().getItem(1)).getTitle().toString());
        shadowOf(items).performItemClick(1);
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation shows the photo's file name, so the user sees which file is removed.
        assertEquals(photo.getName(), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After confirmation the file is gone from disk, from the form's media and from the list,
        // and Next is refused again.
        assertFalse(photo.exists());
        assertTrue(form.getFormData().getExistingMediaFiles(0, (short) 0, (short) 0).isEmpty());
        assertEquals(0, lv.getAdapter().getCount());
        click(form, R.id.btn_new_form_next_question);
        assertEquals(form.getString(R.string.enter_question_photo), message(ShadowDialog.getLatestDialog()));

        // With a new photo Next goes on
        photos.findViewById(R.id.btn_add_photo).performClick();
        camera(form);
        click(form, R.id.btn_new_form_next_question);
        assertEquals("Next", ((TextView) form.findViewById(R.id.tv_new_form_question)).getText().toString());
    }

    @Test
    @Config(shadows = Host.Microphone.class)
    public void audioIsRecordedOverTheIntervalAndSavedWithTheForm() throws Exception {
        // audio(1, 1, false) covers the second question alone: recording starts on the Next that
        // reaches "Talk" and stops on the Next that leaves it.
        NewSureForm form = interview(new TmtWriter("Media", "en").text("Intro", "").text("Talk", "").text("End", "").audio(1, 1, false));
        View mic = form.findViewById(R.id.tv_new_form_microphone_icon);
        assertFalse(AudioRecorder.getInstance().isRecording());
        click(form, R.id.btn_new_form_next_question);
        assertTrue(AudioRecorder.getInstance().isRecording());
        assertEquals(View.VISIBLE, mic.getVisibility());
        assertEquals(form.getString(R.string.started_recording), ShadowToast.getTextOfLatestToast());
        click(form, R.id.btn_new_form_next_question);
        assertFalse(AudioRecorder.getInstance().isRecording());
        assertNotEquals(View.VISIBLE, mic.getVisibility());
        assertEquals(form.getString(R.string.stopped_recording), ShadowToast.getTextOfLatestToast());
        List<SureFormData.MediaFile> media = form.getFormData().getMediaList();
        assertEquals(1, media.size());
        // Audio is type 2 here; the video test expects type 4.
        assertEquals(2, media.get(0).getType());
        File audio = new File(media.get(0).getFileName());
        assertEquals(new File(Sure.getAudioDir()), audio.getParentFile());
        // The "1-1" in the name repeats the interval's bounds, and the recording goes to the audio
        // folder as .3gp.
        assertTrue(audio.getName().matches("Audio_.*_0*1_1-1_\\d{14}\\.3gp"));
        // The third Next ends and saves the form; the saved copy keeps the same audio path.
        click(form, R.id.btn_new_form_next_question);
        SureFormData saved = SureData.getFormsList().getForms().get(0);
        assertEquals(audio.getPath(), saved.getMediaList().get(0).getFileName());
    }

    @Test
    public void videoIsRenamedWithItsLength() throws Exception {
        NewSureForm form = interview(new TmtWriter("Media", "en").text("Shop front", "F"));
        click(form, R.id.tv_new_form_photo_icon);
        Dialog photos = ShadowDialog.getLatestDialog();
        photos.findViewById(R.id.btn_add_video).performClick();
        IntentForResult cam = started(form, MediaStore.ACTION_VIDEO_CAPTURE);
        Uri uri = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The recorded file is expected in the photo folder, under the URI's last path segment.
        File recorded = new File(Sure.getPhotoDir(), uri.getLastPathSegment());
        try (OutputStream o = form.getContentResolver().openOutputStream(uri)) {
            o.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The shadow reports 65400 ms; the form keeps whole seconds, 65, renames "x.mp4" to
        // "x_65.mp4" and the old name no longer exists.
        ShadowMediaMetadataRetriever.addMetadata(recorded.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        shadowOf(form).receiveResult(cam.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        SureFormData.MediaFile video = form.getFormData().getExistingMediaFiles(0, (short) 0, (short) 0).get(0);
        assertEquals(4, video.getType());
        assertEquals(65, video.getDuration());
        assertEquals(recorded.getPath().replace(".mp4", "_65.mp4"), video.getFileName());
        assertFalse(recorded.exists());
        ListView lv = photos.findViewById(R.id.lv_string_list);
        ShadowLooper.idleMainLooper();
        // 65 seconds shows as minutes and padded seconds: 65 / 60 = 1, 65 % 60 = 5, so "1:05".
        assertEquals("1:05", ((TextView) lv.getChildAt(0).findViewById(R.id.file_duration)).getText().toString());
    }

    @Test
    public void pauseStopsTheRecordingAndResumeStartsItAgain() throws Exception {
        // the stock shadow recorder writes nothing, as a microphone that gave no sound
        NewSureForm form = interview(new TmtWriter("Media", "en").text("Talk", "").audio(0, 0, false));
        // audio(0, 0, false) records on the first question, so recording is already on once
        // interview() returns.
        assertTrue(AudioRecorder.getInstance().isRecording());
        Instrumentation phone = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // Pausing stops the recording; since nothing was written the save fails, so an error toast
        // shows and the media list stays null rather than empty.
        phone.callActivityOnPause(form);
        assertFalse(AudioRecorder.getInstance().isRecording());
        assertEquals(form.getString(R.string.error_saving_recording), ShadowToast.getTextOfLatestToast());
        assertNull(form.getFormData().getMediaList());
        // Resume starts a new recording while the form is still on the same question.
        phone.callActivityOnResume(form);
        assertTrue(AudioRecorder.getInstance().isRecording());
    }

    @Test
    public void barcodeOffersTheScannerThenFillsTheComment() throws Exception {
        NewSureForm form = interview(new TmtWriter("Media", "en").text("Code", ""));
        // With no scanner installed, the first tap offers to install one; the negative button
        // declines.
        click(form, R.id.bt_new_form_answer_barcode);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.install_barcode_msg), message(install));
        install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registering a resolver for the SCAN intent with the default category lets the second tap
        // start the scanner.
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        click(form, R.id.bt_new_form_answer_barcode);
        IntentForResult started = started(form, scan.getAction());
        // The scanner must be started with request code 49374; its SCAN_RESULT extra then fills
        // the comment field.
        assertEquals(49374, started.requestCode);
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        ShadowLooper.idleMainLooper();
        assertEquals("4006381333931", ((TextView) form.findViewById(R.id.et_new_form_answer_comment)).getText().toString());
    }

    /** Touches the text view at the first character of the link, down then up, as a finger would. */
    private static void tap(TextView view, URLSpan link) {
        Spanned text = (Spanned) view.getText();
        Layout layout = view.getLayout();
        // getPrimaryHorizontal gives a character's left edge, so start + 1 puts x between the
        // link's first two letters, inside the link rather than on its border.
        int offset = text.getSpanStart(link) + 1;
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        // y is the middle of the link's line; padding is added because layout coordinates are
        // measured from the text area, not from the view.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        // A link reacts to a full touch, so both DOWN and UP are sent at the same point.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)      // real text layout, so a touch lands on the link's letters
    public void questionTextShowsTemplateImagesAndOpensLocalFileLinks() throws Exception {
        TmtWriter template = new TmtWriter("Media", "en")
            .text("See <a href=\"plan.pdf\">plan</a> or <a href=\"gone.pdf\">old</a> <img src=\"shop.png\">", "H");
        // Relative names are looked up in a folder under the attach directory named after the
        // template.
        File folder = new File(Sure.getAttachDir(), "Media");
        folder.mkdirs();
        try (OutputStream o = new FileOutputStream(new File(folder, "shop.png"))) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        try (OutputStream o = new FileOutputStream(new File(folder, "plan.pdf"))) {
            o.write("%PDF-1.4".getBytes());
        }
        NewSureForm form = interview(template);
        TextView question = form.findViewById(R.id.tv_new_form_question);
        Spanned text = (Spanned) question.getText();
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // A width of 20 matches the 20x10 PNG, so the image span was drawn from the file on disk.
        assertEquals(20, images[0].getDrawable().getIntrinsicWidth());
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);

        tap(question, links[0]);
        Intent chooser = shadowOf(form).getNextStartedActivity();
        // The file opens through a chooser that wraps an ACTION_VIEW intent, with a content URI
        // from the provider and the MIME type taken from the .pdf extension.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://quanolin.sure.pro.utils.GenericFileProvider/external/Android/data/attach/Media/plan.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());

        tap(question, links[1]);
        // gone.pdf was never written, so tapping its link shows local_file_not_found instead of
        // opening anything.
        assertEquals(form.getString(R.string.local_file_not_found), message(ShadowDialog.getLatestDialog()));
    }
}
