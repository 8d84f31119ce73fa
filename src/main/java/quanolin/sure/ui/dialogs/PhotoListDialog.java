/*
 * Lists the photo and video files attached to one question cell (question index, row, column) of
 * the form held by the host FormActivity, and lets the user open, delete or capture them.
 * configure sets the listener and the cell before showing; setupContent loads the files from the
 * form data into a MediaFileAdapter and binds the buttons. A capture writes to a new file in the
 * photo directory through a camera app, and onActivityResult registers that file with the form
 * data and reloads the list. The cell and the pending file survive recreation through the saved
 * instance state.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.AudioRecorder;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.ViewClickListener;

import java.io.File;
import java.util.ArrayList;

/**
 *  Dialog listing the photos and videos of a question.<br>
 *  User can take new photos or videos, open them or delete them.<br>
 *  <br>
 *  Must be configured with call to {@link #configure(ResultCallback, int, short, short)} before show it
 */
public class PhotoListDialog extends SureDialogFragment {
    /**
     * Told when the close button is pressed, always with code 0 and an empty string; may be null.
     */
    private ResultCallback listener;
    private int currentQuestion;
    private short rowOrd;
    private short colCode;
    /**
     * Target of the capture in progress: set by captureMedia, read and then cleared by
     * onActivityResult, and saved across recreation so the camera result still finds it.
     */
    private File currentPhotoFile;
    /**
     * Files of the current cell, reloaded from the form data after each capture; the adapter and
     * the context menu index into it by list position.
     */
    private ArrayList<SureFormData.MediaFile> mediaFiles;

    private MediaFileAdapter adapter;


    /**
     * Constructor without parameters
     */
    public PhotoListDialog() {
    }

    @SuppressWarnings("unused")
    public PhotoListDialog(boolean allowKeyboard){
        // The layout must contain the list and the add photo, add video and close buttons that the
        // bind and setup helpers look up by id.
        super(R.layout.photo_list, allowKeyboard);
    }

    private void bindAddPhotoButton(View parent){
        Button btnAddPhoto = (Button) parent.findViewById(R.id.btn_add_photo);
        btnAddPhoto.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                launchPhotoCapture();
            }
        });
    }

    private void bindAddVideoButton(View parent){
        Button btnAddVideo = (Button) parent.findViewById(R.id.btn_add_video);
        btnAddVideo.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                launchVideoCapture();
            }
        });
    }

    private void bindCloseButton(View parent){
        Button btnClose = (Button)parent.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // close() runs before the listener is notified.
                close();
                if(listener != null) {
                    listener.onResult(activity, 0, "");
                }
            }
        });
    }

    private void setupList(View parent){
        // Without files no adapter is created, so the list stays empty.
        if(mediaFiles == null){
            return;
        }
        ListView lv = (ListView) parent.findViewById(R.id.lv_string_list);
        adapter = new MediaFileAdapter(parent.getContext(), R.layout.photovideo_list_item, mediaFiles);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMediaFile(position);
            }
        });
        // Long presses on rows then reach onCreateContextMenu with the row position.
        registerForContextMenu(lv);
    }

    private void openMediaFile(int position){
        String fName = mediaFiles.get(position).getFileName();
        File f = new File(fName);
        // The stored file name is used as a path; if that file is gone, only a message is shown.
        if(!f.exists()){
            MessageDialog.showMessage(activity, R.string.file_not_exists);
        } else {
            Uri uri;
            // From Android 7 (API 24) a file URI handed to another app throws, so a content URI
            // from the FileProvider is used there; its authority, the package name plus
            // ".utils.GenericFileProvider", has to match a declared provider.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(f);
            } else {
                uri = FileProvider.getUriForFile(activity, Sure.getAppPackageName() + ".utils.GenericFileProvider", f);
            }

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the extension alone, for example "jpg" gives "image/jpeg"
            // and "mp4" gives "video/mp4"; an unknown extension gives null.
            String ext = MimeTypeMap.getFileExtensionFromUrl(fName);
            String mimeType = myMime.getMimeTypeFromExtension(ext);
            newIntent.setDataAndType(uri, mimeType);
            // Without this grant the viewer app could not read the content URI.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(newIntent);
        }
    }


    // Media type: 1 = photo "b", 2 = photo "a", 3 = question photo, 4 = question video
    private void captureMedia(int mediaType){
        // Only type 4 records a video; types 1, 2 and 3 take a photo. In this class only 3 and 4
        // are passed, from the two add buttons.
        boolean isVideo = mediaType == 4;

        // The file name and the form data both come from FormActivity, so any other host gets no
        // capture.
        if(! (activity instanceof FormActivity)){
            return;
        }
        String fName = Sure.getPhotoDir();
        if(isVideo){
            // Example: user "u1", form id 7, question index 2, row 3 and column 0 give
            // "Video_u1_0007_3-3_<time>.mp4"; a row or column of 0 or less is left out, and the
            // time text comes from Sure.formatNow().
            fName += String.format("Video_%s_%04d_%s_%s.mp4", Sure.getAppSettings().getCurrentUser(),
                    ((FormActivity) activity).getFormData().getUniqId(),
                    "" + (currentQuestion + 1) + (rowOrd > 0 ? "-" + rowOrd : "") + (colCode > 0 ? "-" + colCode : ""),
                    Sure.formatNow());
        } else {
            // Photos use the same pattern, but types 2 and 1 put "a" and "b" in place of the
            // question part, as in "Photo_u1_0007_a_<time>.jpg".
            fName += String.format("Photo_%s_%04d_%s_%s.jpg", Sure.getAppSettings().getCurrentUser(),
                    ((FormActivity) activity).getFormData().getUniqId(),
                    (mediaType == 2 ? "a" : (mediaType == 1 ? "b" : "" + (currentQuestion + 1) + (rowOrd > 0 ? "-" + rowOrd : "") + (colCode > 0 ? "-" + colCode : ""))),
                    Sure.formatNow());
        }
        // Stored before launching so onActivityResult knows where the camera app wrote.
        currentPhotoFile = new File(fName);
        FileLogger.logInfo("SelectPhotoListDialog", "Taking " + (isVideo ? "video" : "photo") + ": " + fName);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(currentPhotoFile);
            } else {
                uri = FileProvider.getUriForFile(activity, Sure.getAppPackageName() + ".utils.GenericFileProvider", currentPhotoFile);
            }
            Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes straight to this URI instead of returning only a thumbnail in
            // the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            if(isVideo){
                // Quality 1 asks for high quality; 0 would be low.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }
            int requestCode;
            // Request codes map type 2 to 3, 1 to 2, 3 to 4 and 4 to 5; onActivityResult treats 5
            // as a video and the others as photos.
            if (mediaType == 2) {
                requestCode = 3;
            } else if (mediaType == 1) {
                requestCode = 2;
            } else if (mediaType == 3) {
                requestCode = 4;
            } else {
                requestCode = 5;
            }
            // Started from the fragment so the result comes back to this dialog's
            // onActivityResult.
            startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            // Failures such as a missing camera app are only logged; currentPhotoFile stays set
            // until the next result.
            FileLogger.logErrorWithError("SelectPhotoListDialog", "On Taking photo/video", e);
        }
    }

    private void launchPhotoCapture() {
        // The capture runs only from the callback given to the camera permission request.
        Sure.requestCameraPermission(activity, new ActionCallback() {
            @Override
            public void onAction() {
                captureMedia(3);
            }
        });

    }

    private void launchVideoCapture() {
        Sure.requestCameraPermission(activity, new ActionCallback() {
            @Override
            public void onAction() {
                captureMedia(4);
            }
        });
    }

    /**
     * Configure dialog<br>
     * <b>Must be called before showing dialog</b>
     * @param listener the caller listener, notified when the dialog is closed
     * @param currentQuestion the question index
     */
    public void configure(ResultCallback listener, int currentQuestion, short rowOrd, short colCode){
        // A row or column of 0 or less means the cell has no row or column part in the capture
        // file names.
        this.listener = listener;
        this.currentQuestion = currentQuestion;
        this.rowOrd = rowOrd;
        this.colCode = colCode;
    }

    @Override
    protected void setupContent(Activity activity, View container, Bundle savedInstanceState, SureDialogFragment previousDialog) {

        // After recreation the cell and the pending file come from the bundle written by
        // onSaveInstanceState.
        if ( savedInstanceState != null ) {
            currentQuestion = savedInstanceState.getInt("curQuestion");
            rowOrd = savedInstanceState.getShort("rowOrd");
            colCode = savedInstanceState.getShort("colCode");
            String curFileName = savedInstanceState.getString("curPhotoFile");
            if(curFileName != null){
                currentPhotoFile = new File(curFileName);
            }
        }

        //
        // When rotate orientation, a new instance of this dialog is created. Load information from old dialog, if have
        //
        if ( previousDialog instanceof PhotoListDialog) {
            PhotoListDialog old = (PhotoListDialog) previousDialog;
            mediaFiles = old.mediaFiles;
            // The listener is not saved in the bundle, so it can only be carried over from the
            // previous instance.
            listener = old.listener;
        }

        // The host must be a FormActivity; the list is reloaded from its form data for the current
        // cell every time.
        mediaFiles = ((FormActivity) activity).getFormData().getExistingMediaFiles(currentQuestion, rowOrd, colCode);

        setupList(container);
        bindCloseButton(container);
        bindAddPhotoButton(container);
        bindAddVideoButton(container);
    }

    @Override
    public void onActivityResult(int rc, int result, Intent data) {
        super.onActivityResult(rc, result, data);
        // Codes outside 2 to 30 belong to other requests and are ignored.
        if((rc < 2) || (rc > 30)){
            return;
        }
        // For example 13 becomes 5 and 20 becomes 4, mapping flagged codes back to the request
        // codes set in captureMedia.
        rc = rc & ~24; // Strip flag bits 8 and 16
        if (result == Activity.RESULT_OK) {
            // With no pending file the result is logged and dropped.
            if(currentPhotoFile == null) {
                FileLogger.logError("SelectPhotoListDialog", "TakePhoto: Skipped photo/video, current file is null: " + rc);
                return;
            }
            if(rc == 5){
                // A negative duration is clamped to 0; the form records the renamed file with the
                // duration divided by 1000, so 12345 becomes 12.
                int audioDuration = AudioRecorder.getMediaDuration(currentPhotoFile);
                if(audioDuration < 0){
                    audioDuration = 0;
                }
                String vidName = AudioRecorder.renameWithSuffix(currentPhotoFile, "", audioDuration);
                FileLogger.logInfo("SelectPhotoListDialog", "Video saved: '" + vidName + "'");
                ((FormActivity) activity).getFormData().addVideoWithRowCol(vidName, audioDuration / 1000, currentQuestion, rowOrd, colCode);
            } else {
                FileLogger.logInfo("SelectPhotoListDialog", "Photo saved: " + currentPhotoFile.getAbsolutePath());
                ((FormActivity) activity).getFormData().addPhotoWithRowCol(currentPhotoFile.getAbsolutePath(), 0, currentQuestion, rowOrd, colCode);
            }
            // The list is reloaded from the form data and handed to the adapter, so it shows what
            // the form now holds.
            mediaFiles = ((FormActivity) activity).getFormData().getExistingMediaFiles(currentQuestion, rowOrd, colCode);
            adapter.setMediaFiles(mediaFiles);
            adapter.notifyDataSetChanged();
        } else {
            FileLogger.logError("SelectPhotoListDialog", "Photo/video cancelled?");
            // Photo aborted??!
        }
        // Cleared on success and on cancel alike, so a later result without a new capture is
        // skipped.
        currentPhotoFile = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the media list registers a context menu here.
        if(view.getId() == R.id.lv_string_list){
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final SureFormData.MediaFile selected = mediaFiles.get(info.position);
            // The header shows the 1-based position and the kind, for example "2. " followed by
            // the photo label; type 1 is a photo, anything else a video.
            menu.setHeaderTitle((info.position + 1) + ". " + Sure.getStringRes(selected.getType() == 1 ? R.string.photo : R.string.video));

            final MenuItem show = menu.add(Menu.NONE, 0, 0, R.string.show);
            final MenuItem delete = menu.add(Menu.NONE, 1, 1, R.string.delete);

            show.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openMediaFile(info.position);
                    return true;
                }
            });

            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The file is looked up again when Delete is chosen.
                    final SureFormData.MediaFile selected = mediaFiles.get(info.position);
                    LinkDialogs links = new LinkDialogs();
                    links.showConfirmDialog(activity, Sure.getStringRes(selected.getType() == 1 ? R.string.delete_photo_file : R.string.delete_video_file),
                            new File(selected.getFileName()).getName(), new ActionCallback() {
                        @Override
                        public void onAction() {
                            File f = new File(selected.getFileName());
                            // The entry leaves the list and the form data only when the file
                            // itself was deleted; if deletion fails nothing changes.
                            if(f.delete()){
                                mediaFiles.remove(info.position);
                                ((FormActivity) activity).getFormData().removeMediaFile(currentQuestion, rowOrd, colCode, selected);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, null);
                    return true;
                }

            });

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones setupContent reads back; the listener and the file
        // list are not saved.
        super.onSaveInstanceState(outState);
        // Current photo
        outState.putInt("curQuestion", currentQuestion);
        outState.putShort("rowOrd", rowOrd);
        outState.putShort("colCode", colCode);
        outState.putString("curPhotoFile", currentPhotoFile == null ? null : currentPhotoFile.getAbsolutePath());
    }
}
