/*
 * Runs the main screen that lists filled forms, filters them by template through a spinner, and
 * starts creating, editing, refilling, deleting and viewing forms. Template and quota-plan choices
 * pass through the callback fields. A selection dialog calls an ItemIndexListener, which may first
 * refresh the template with a TemplatesImportTask, then picks a quota plan and starts the form
 * activity after microphone checks. Synchronisation runs from startSync through confirmation
 * dialogs into importExport, which builds a TemplatesImportTask and hands it to a TaskDialog whose
 * completion callback saves templates and reports the outcome. Each MessageDialog is created with
 * a numeric request code that onDialogResult switches on, so a dialog's code and its case must
 * change together.
 */
package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.FormListAdapter;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.ItemIndexListener;
import common.app.callbacks.PlanCallback;
import common.app.callbacks.QuotaPlanCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.ResultSupplier;
import common.app.callbacks.TaskCallback;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Attachment;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Phone;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureData.ImportMode;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.LinkDialogs;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.SelectQuotaPlanDialog;
import quanolin.sure.ui.dialogs.SortedStringListDialog;
import quanolin.sure.ui.dialogs.ContactAdminDialog;
import quanolin.sure.utils.AttachmentDownloadTask;
import quanolin.sure.utils.AttachmentPurgeTask;
import quanolin.sure.utils.AudioRecorder;
import quanolin.sure.utils.CallRecorder;
import quanolin.sure.utils.CleanupTask;
import quanolin.sure.utils.CustomSpinner;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.FormTracker;
import quanolin.sure.utils.LocationTracker;
import quanolin.sure.utils.NetworkChecker;
import quanolin.sure.utils.PreferencesManager;
import quanolin.sure.utils.ProgressTask;
import quanolin.sure.utils.TaskDialog;
import quanolin.sure.utils.TemplatesImportTask;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Main activity showing forms list
 */
public class SureFormsList extends PermissionResultActivity implements MessageDialog.ResultListener {
  /**
   * Displays visibleForms. Positions reported by item clicks and context menus index into
   * visibleForms, not into SureData's full forms list.
   */
  private ListView formsListView;
  private TextView totalCountText;
  private TextView syncText;
  private TextView emptyListText;
  private TextView templatesText;
  /**
   * Entry 0 is the show-all filter, and entry i + 1 is template name i, matching templateNames.
   */
  private CustomSpinner templateSpinner;
  private PopupMenu optionsMenu;
  /**
   * Spinner labels: index 0 holds the show-all text, followed by every template name in SureData
   * order. The array is therefore one longer than the templates list.
   */
  private String[] templateNames;
  /**
   * The forms that pass the current spinner filter. readTemplateFilter rebuilds it on every
   * refresh, and the list adapter and context menu both index into it.
   */
  private ArrayList<SureFormData> visibleForms = new ArrayList<>();
  /**
   * Maps a row of the quota template dialog to that template's index in SureData's full template
   * list. showQuotaDialog fills it before quotaTemplateCommand reads it.
   */
  private ArrayList<Integer> templateIndexes = new ArrayList<>();
  /**
   * Stays -1 until the spinner is first read. It is saved across recreation, and setupViews
   * re-applies it only if it still lies within templateNames.
   */
  private int filterPosition = -1;
  /**
   * Each flag limits its GPS warning to one showing per activity instance. onSaveInstanceState
   * carries the flags across recreation.
   */
  private boolean gpsDisabledMsgShown;
  private boolean gpsSecurityDisabledMsgShown;
  /**
   * Set at the end of the permission chain, so a recreated activity does not run the chain again.
   */
  private boolean permissionsChecked;
  /**
   * Records which layout onCreate chose. onActivityResult recreates the screen when
   * Sure.isDesktopInterface later returns a different value.
   */
  private boolean tabletLayout = false;

  /**
   * language, savedDataVersion and savedFlag hold the language code, the isStdFont setting and
   * Sure.isLandscape as they were at creation. They are compared after the settings screen returns
   * to decide whether to recreate.
   */
  private String language;
  private boolean savedDataVersion;
  private boolean savedFlag;

  // Starts the form once a quota plan is chosen
  private PlanCallback quotaSubmitCommand = new PlanCallback() {
    @Override
    public void onPlanSelected(Activity activity, TmtData header, int planCode, String planName, String planLang) {
      startFormWithChecks(activity, header, planCode, planName, planLang);
    }
  };

  // Command assigned by SelectQuotaPlan dialog
  private QuotaPlanCallback quotaPlanCommand = new QuotaPlanCallback() {
    // Receives the plan either straight from selectQuotaPlan or from SelectQuotaPlanDialog. A
    // template without questions stops here; otherwise the first entry of the template's language
    // list becomes the plan language.
    public void onQuotaPlanSelected(Activity activity, TmtData header, int planCode, String planName) {
      if (header.getQuestionCount() == 0)
        MessageDialog.showMessage(activity, R.string.no_answers_in_template);
      else
        quotaSubmitCommand.onPlanSelected(activity, header, planCode, planName, header.getLangList()[0]);
    }
  };

  // Command for the template selection dialog
  private ItemIndexListener selectTemplateCommand = new ItemIndexListener() {
    // itemIndex indexes SureData's full template list, the same list that createForm passes to the
    // selection dialog.
    @Override
    public void onItemChosen(final Activity activity, int itemIndex) {
      // Dialog callbacks can arrive after the activity has gone, so the command logs and returns
      // instead of showing dialogs on it.
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
        FileLogger.logErrorToFile("SureFormsList", "SelectedTemplateCommand: activity died");
        return;
      }
      final TmtData template = SureData.getTemplates().getList().get(itemIndex);
      // Do nothing if it have no questions
      if (template.getQuestionCount() == 0)
        MessageDialog.showMessage(activity, R.string.no_answers_in_template);
      else if (!Sure.hasEnoughStorage(template.hasSpecialSettings()))
        MessageDialog.showMessage(activity, R.string.not_enough_space_form);
      else if (template.getQuotaPlanCount() <= 0 || !template.getQuotaPlanList().hasTotalLimitPlan() || !Sure.isNetworkAvailable()) {
        selectQuotaPlan(activity, template);
      }
      else {
        TaskDialog task = TaskDialog.createWithDialog(false,
          new TaskCallback() {
            public void onTaskComplete(Activity activity, ProgressTask task) {
              // A cancelled refresh leaves the form unstarted.
              if (!task.isCancelled())
                selectQuotaPlan(activity, template);
            }
          });
        // createWithDialog may return null, and then nothing starts.
        if (task == null)
          return;
        TemplatesImportTask importTask = new TemplatesImportTask("", "", template, "");
        // Any exception from starting the task is discarded, so the user sees neither a message
        // nor a form.
        try { task.start(activity, importTask, false); } catch (Exception ignored) {}
      }
    }
  };

  // Command for quota templates selection dialog
  private ItemIndexListener quotaTemplateCommand = new ItemIndexListener() {
    @Override
    public void onItemChosen(final Activity activity, final int itemIndex) {
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
        FileLogger.logErrorToFile("SureFormsList", "SelectedTemplateCommand: activity died");
        return;
      }
      // Translates the dialog row through templateIndexes. For example, templates [A without
      // quotas, B, C] give templateIndexes [1, 2], so row 1 opens C at full index 2.
      final int templateIndex = templateIndexes.get(itemIndex);
      final TmtData template = SureData.getTemplates().getList().get(templateIndex);
      // Do nothing if it have no questions
      if (template.getQuestionCount() == 0)
        MessageDialog.showMessage(activity, R.string.no_answers_in_template);
      else if (template.getQuotas().size() == 0)
        MessageDialog.showMessage(activity, R.string.no_quotas_in_template);
      else {
        ArrayList<QuotaPlan> plans = template.getQuotaPlans();
        // A refresh runs first when there are several plans or when the only plan has a non-empty
        // name. A single unnamed plan, or no plan, opens the quota form directly.
        if (plans.size() > 1 || (plans.size() > 0 && plans.get(0).getName().length() > 0)) {
          TaskDialog task = TaskDialog.createWithDialog(false,
            new TaskCallback() {
              public void onTaskComplete(Activity activity, ProgressTask task) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                  FileLogger.logErrorToFile("SureFormsList", "SelectedTemplateCommand onTaskComplete: activity died");
                  return;
                }
                // The cast to SureFormsList relies on the completion arriving with this screen as
                // its activity.
                if (!task.isCancelled())
                  ((SureFormsList) activity).openQuotaForm(templateIndex);
              }
            });
          if (task == null)
            return;
          TemplatesImportTask importTask = new TemplatesImportTask("", "", template, "");
          try { task.start(activity, importTask, false); } catch (Exception ignored) {}
        }
        else {
          openQuotaForm(templateIndex);
        }
      }
    }
  };

  /**
   * Upload OK forms in the background if the device is online
   */
  public static void autoSendOkForms() {
    if (!NetworkChecker.isConnected(Sure.getAppInstance()))
      return;
    FileLogger.logInfoToFile("SureFormsList", "Auto sending OK forms");
    importExport(null, false, ImportMode.IMPORT_MODE_UPLOAD_OKONLY);
  }

  /**
   * Open Form list window
   *
   * @param formIndex - position in visible forms
   */
  private void openFormList(int formIndex) {
    Intent showIntent = new Intent(this, ShowSureFormList.class);
    // Converts the visible position into the form's index in SureData's full list, and that index
    // is what the intent extra carries.
    showIntent.putExtra("formIndex", SureData.indexOfForm(visibleForms.get(formIndex)));
    startActivity(showIntent);
  }

  private void openFormInfo(SureFormData form) {
    Intent formInfoIntent = new Intent(this, SureFormInfo.class);
    // The form is handed over through a static setter on SureFormInfo, not through the intent.
    SureFormInfo.setFormData(form);
    startActivity(formInfoIntent);
  }

  private void startFormWithChecks(Activity activity, TmtData header, int quotaPlan, String quotaPlanName, String planLang) {
    // The pickup data is stored before the checks, so a later startNewForm from dialog 16 still
    // finds it.
    FormActivity.setPickupData(header, planLang, quotaPlan, quotaPlanName);
    // If have audio questions check audio permission or ignore
    if ((header.getAudioIntervals().size() > 0 && !AudioRecorder.checkMicrophone()) ||
      (header.getHeader().getType() == 1 && !Sure.getAppSettings().isUseSip() && !CallRecorder.checkMicrophone())) {
      // Templates that forbid a blocked microphone get a plain message and never start.
      if (header.getHeader().isForbidWithBlockedMicrophone())
        MessageDialog.showMessage(activity, R.string.micrphone_disabled_forbid);
      else
        MessageDialog.createPairRes(16, R.string.micrphone_disabled, R.string.cancel, R.string.continue_button, false).showFrom(activity);
    }
    else {
      startNewForm(activity);
    }
  }

  /**
   * Open Form activity for new sure form
   */
  private void startNewForm(Activity activity) {
    // Request code 3 makes onActivityResult stop any audio recording when the form activity
    // returns.
    activity.startActivityForResult(new Intent(activity, NewSureForm.class), 3);
  }

  /**
   * Open QuotaForm activity for selected template
   *
   * @param itemIndex - form position in templates list (Not in visible forms)
   */
  private void openQuotaForm(int itemIndex) {
    Intent quotaIntent = new Intent(this, QuotaForm.class);
    // The extra is an index into SureData's full template list, so dialog rows must first be
    // translated through templateIndexes.
    quotaIntent.putExtra("template", itemIndex);
    startActivity(quotaIntent);
  }

  /**
   * Show quota template select dialog
   */
  private void showQuotaDialog() {
    ArrayList<TmtData> templatesWithQuota = new ArrayList<>();
    // Rebuilt on each call. Every template with at least one quota is added together with its
    // full-list index, so the two lists stay aligned position by position.
    templateIndexes.clear();
    for (int i = 0; i < SureData.getTemplates().getList().size(); ++i) {
      TmtData template = SureData.getTemplates().getList().get(i);
      if (template.getQuotas().size() > 0) {
        templatesWithQuota.add(template);
        templateIndexes.add(i);
      }
    }

    // With no quota templates only a message is shown. With exactly one, the dialog is skipped and
    // row 0 is chosen directly; with several, a sorted selection dialog opens.
    if (templatesWithQuota.size() == 0) {
      MessageDialog.showMessage(this, R.string.no_templates_with_quota); // Show none to select
    }
    else if (templatesWithQuota.size() == 1) {
      // FormTracker receives the current forms before a template is chosen on every path that can
      // start a form; createForm and editForm do the same.
      FormTracker.getInstance().replaceForms(SureData.getFormsList().getForms());
      quotaTemplateCommand.onItemChosen(this, 0);
    }
    else { // Many to select
      SortedStringListDialog selectTemplateDialog = new SortedStringListDialog();
      selectTemplateDialog.setTitle(R.string.select_template_title);
      FormTracker.getInstance().replaceForms(SureData.getFormsList().getForms());
      selectTemplateDialog.setup(templatesWithQuota, quotaTemplateCommand, true);
      selectTemplateDialog.showInActivity(this);
    }
  }

  /**
   * Update top and bottom lines counters
   */
  private void updateHeaderCounts() {
    // Both lines are a label resource followed directly by the value, with no separator added.
    syncText.setText(getString(R.string.last_sync) + Sure.getAppSettings().getLastSync());
    templatesText.setText(getString(R.string.templates) + SureData.getTemplates().getList().size());
  }

  /**
   * Refresh the form list according to the new template selection
   */
  private void refreshFormList() {
    // There is nothing to refresh before setupFormList has found the list view.
    if (formsListView == null)
      return;
    // Posting the work through runOnUiThread lets background code, such as deleteForm's compute
    // step, call this method.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        formsListView.setOnItemClickListener(null);
        formsListView.setAdapter(null);
        // Rebuilds visibleForms from the spinner position before the new adapter is created over
        // it.
        readTemplateFilter();
        // An empty filter result hides the list and shows the hint text set up in setupFormList.
        if (visibleForms.size() == 0) {
          formsListView.setVisibility(View.GONE);
          emptyListText.setVisibility(View.VISIBLE);
        }
        else {
          formsListView.setVisibility(View.VISIBLE);
          emptyListText.setVisibility(View.GONE);
        }
        FormListAdapter formListAdapter = new FormListAdapter(SureFormsList.this, visibleForms);
        // The totals count every stored form and the completed ones, regardless of the filter.
        totalCountText.setText(getString(R.string.filled) + " " + SureData.getFormsList().getFormsCount()
                + " " + getString(R.string.forms) + ", OK: " + SureData.getFormsList().countCompleted());
        formsListView.setAdapter(formListAdapter);
        formsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Templates with viewing disabled open the info screen instead of the form viewer.
            if (!visibleForms.get(position).getTemplate().getHeader().isDisableView())
              openFormList(position);
            else
              openFormInfo(visibleForms.get(position));
          }
        });
        // Long presses on the list then build their menu in onCreateContextMenu.
        registerForContextMenu(formsListView);
      }
    });
  }

  /**
   * Offer to download missing attachments
   */
  private void showDownloadRequiredDialog() {
    // Asks only when some template still waits for attachments. Dialog 6 starts
    // downloadAttachments on a positive answer.
    if (!SureData.hasPendingTemplates())
      return;
    MessageDialog msg = MessageDialog.createYesNoRes(6, R.string.some_requires_download);
    msg.showFrom(this);
  }

  /**
   * Start the permission request sequence
   */
  private void checkLocationPermission() {
    // Starts a chain in which each callback triggers the next request: storage, phone state, call
    // log on Android 9 and later, audio, camera, and finally checkGpsStatus.
    Sure.requestStoragePermission(this, new ActionCallback() {
      public void onAction() {
        checkPhoneStatePermission();
      }
    });
  }

  private void checkPhoneStatePermission() {
    Sure.requestPhoneStatePermission(this, new ActionCallback() {
      public void onAction() {
        checkStoragePermission();
      }
    });
  }

  /**
   * Request call log permission on Android 9 and later
   */
  private void checkStoragePermission() {
    // Below Android 9 the call log step is skipped and the chain moves straight on to the audio
    // request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      Sure.requestCallLogPermission(this, new ActionCallback() {
        public void onAction() {
          checkAccountPermission();
        }
      });
    else
      checkAccountPermission();
  }

  private void checkAccountPermission() {
    Sure.requestAudioPermission(this, new ActionCallback() {
      public void onAction() {
        checkContactsPermission();
      }
    });
  }

  private void checkContactsPermission() {
    Sure.requestCameraPermission(this, new ActionCallback() {
      public void onAction() {
        checkGpsStatus();
      }
    });
  }

  /**
   * Show gps disabled dialog if needed
   */
  private void checkGpsStatus() {
    // A security block reported by LocationTracker takes precedence over a switched-off GPS. Each
    // message appears at most once per instance, and permissionsChecked is set whatever was shown.
    if (LocationTracker.isSecurityBlocked()) {
      if (!gpsSecurityDisabledMsgShown) {
        checkGps();
        gpsSecurityDisabledMsgShown = true;
      }
    }
    else if (!LocationTracker.isGpsEnabled() && !gpsDisabledMsgShown) {
      showGpsDisabledDialog();
      gpsDisabledMsgShown = true;
    }
    permissionsChecked = true;
  }

  /**
   * Info dialog command
   */
  private void showInfoDialog() {
    // Reached from the sync error dialog with request code 9 when the user answers yes.
    ContactAdminDialog authorDialog = new ContactAdminDialog();
    authorDialog.showInActivity(this);
  }

  /**
   * Create Form command
   */
  private void createForm() {
    // No dialog opens when there are no templates or when Sure reports missing permissions.
    // Otherwise the full template list goes to the selection dialog with selectTemplateCommand.
    if (SureData.getTemplates().getCount() == 0)
      MessageDialog.showMessage(this, R.string.no_templates);
    else if (!Sure.hasAllPermissions())
      MessageDialog.showMessage(this, R.string.no_permissions);
    else {
      SortedStringListDialog selectTemplateDialog = new SortedStringListDialog();
      selectTemplateDialog.setTitle(R.string.select_template_title);
      FormTracker.getInstance().replaceForms(SureData.getFormsList().getForms());
      selectTemplateDialog.setup(SureData.getTemplates().getList(), selectTemplateCommand, false);
      selectTemplateDialog.showInActivity(this);
    }
  }

  /**
   * Download attachments command
   */
  private void downloadAttachments() {
    final ArrayList<Attachment> attachmentList = SureData.getAttachments();
    // After the download task finishes, templates are saved in the background even if it was
    // cancelled. Only the result message is skipped on cancellation, and it reports whether any
    // template still waits for attachments.
    TaskDialog task = TaskDialog.createWithDialog(true,
      new TaskCallback() {
        public void onTaskComplete(Activity activity, ProgressTask task) {
          Sure.runInBackgroundWithId(activity, R.string.saving_templates,
            new ResultSupplier() {
              @Override
              public int compute() {
                // Save after downloading
                return !SureData.saveTemplatesAndReport(activity, false) ? -1 : 0;
              }
            }, new ResultCallback() {
              @Override
              public void onResult(Activity activity, int requestCode, String result) {
                // Show result message
                if (!task.isCancelled())
                  MessageDialog.showMessage(activity, !SureData.hasPendingTemplates()
                          ? R.string.all_attachments_downloaded : R.string.not_all_attachments_downloaded);
              }
            });
        }
      });
    if (task == null)
      return;
    // Start task inner function
    AttachmentDownloadTask downloadTask = new AttachmentDownloadTask(getString(R.string.downloading_attachments),
      getString(R.string.downloading_attachments), attachmentList);
    // Exceptions from starting the download are dropped without a message.
    try { task.start(this, downloadTask, false); } catch (Exception ignored) {}
  }

  /**
   * Open editor of form for Edit or Refill
   *
   * @param form        - source form
   * @param requestCode - 0 to edit the form, a positive value to refill it as a new form
   */
  private void editForm(SureFormData form, int requestCode) {
    try {
      // A requestCode of 0 opens EditSureForm; 1 or 2 open NewSureForm. The editor receives a
      // clone together with the source form and the code through FormActivity.setForms, and it
      // returns with request code 3.
      Intent intent = new Intent(this, requestCode > 0 ? NewSureForm.class : EditSureForm.class);
      SureFormData clonedForm = form.clone();
      FormTracker.getInstance().replaceForms(SureData.getFormsList().getForms());
      FormActivity.setForms(clonedForm, form, requestCode);
      startActivityForResult(intent, 3);
    }
    catch (CloneNotSupportedException cloneException) {
      // If cloning fails, only the stack trace is printed and no editor opens.
      cloneException.printStackTrace();
    }
  }

  /**
   * Fill visible forms array according to the spinner position
   */
  private void readTemplateFilter() {
    // Position 0 shows every form. Any other position keeps forms whose template name equals that
    // label: templates [A, B] give labels [show all, A, B], so position 2 keeps the forms of
    // template B. Two templates that share a name would both match.
    filterPosition = templateSpinner.getSelectedItemPosition();
    visibleForms.clear();
    if (filterPosition == 0)
      visibleForms.addAll(SureData.getFormsList().getForms());
    else {
      final String selectedTemplate = templateNames[filterPosition];
      for (int i = 0; i < SureData.getFormsList().getFormsCount(); ++i) {
        if (SureData.getFormsList().getForm(i).getTemplate().getTemplateName().equals(selectedTemplate))
          visibleForms.add(SureData.getFormsList().getForm(i));
      }
    }
  }

  /**
   * Try to hide the keyboard if it shown
   */
  private void hideKeyboard() {
    View focus = getCurrentFocus();
    // Only a focused view has a window token to dismiss the keyboard from.
    if (focus != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
    // The soft-input mode keeps the keyboard hidden even when no view had focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  /**
   * Check if activity should to recreate after returning (some settings affect activity views)
   *
   * @return true if recreation needed
   */
  private boolean needsRecreate() {
    updateState();
    // Orientation setting 0 never asks for recreation.
    if (Sure.getAppSettings().getScreenOrientation() == 0)
      return false;
    // For setting 1 the expression reduces to savedFlag, for setting 2 to !savedFlag, and any
    // other value makes both clauses true. For example, setting 2 with savedFlag false gives true
    // && true, so the screen is recreated; savedFlag holds Sure.isLandscape at creation.
    return (Sure.getAppSettings().getScreenOrientation() != 2 || !savedFlag) && (Sure.getAppSettings().getScreenOrientation() != 1 || savedFlag);
  }

  private void showInstallLangDialog() {
    // Dialog 4 installs a language pack on yes, and that pack receives demoUploadCommand.
    MessageDialog.createYesNoRes(4, R.string.install_lang_tmt).showFrom(this);
  }

  /**
   * Check templates arrays for complete and upload it to the server
   *
   * @param activity - active activity
   * @param demo     - if Demo mode enabled
   * @param mode     - Upload all, ok only, noyellow
   */
  public static void importExport(final Activity activity, boolean demo, ImportMode mode) {
    // Forms are uploaded first. A failed upload shows an error only when an activity is present
    // and then stops; a successful one refreshes the list when the caller is this screen.
    FileLogger.logInfoToFile("SureFormsList", "ImportExport: demo: " + demo + ", mode: " + mode);
    if (!SureData.uploadForms(mode)) {
      if (activity != null)
        MessageDialog.showMessage(activity, R.string.error_export);
      return;
    }
    if (activity != null && activity instanceof SureFormsList)
      ((SureFormsList) activity).refreshFormList();
    ArrayList<String> mediaFileNameList = null;
    // Only the no-yellow mode collects media file names, taking them from both current and deleted
    // forms; every other mode passes null.
    if (mode == ImportMode.IMPORT_MODE_UPLOAD_NOYELLOW) {
      mediaFileNameList = new ArrayList<>();
      for (SureFormData form : SureData.getFormsList().getForms()) {
        if (form.getMediaList() != null)
          for (SureFormData.MediaFile mediaFile : form.getMediaList())
            mediaFileNameList.add(mediaFile.getFileName());
      }
      for (SureFormData form : SureData.getFormsList().getDeletedForms()) {
        if (form.getMediaList() != null)
          for (SureFormData.MediaFile mediaFile : form.getMediaList())
            mediaFileNameList.add(mediaFile.getFileName());
      }
    }
    final TemplatesImportTask task = new TemplatesImportTask(Sure.getStringRes(R.string.import_export),
      Sure.getStringRes(R.string.import_export), SureData.getTemplates(), demo, mode, mediaFileNameList);
    // Without an activity the task runs without progress, and createImportTask later treats such a
    // task as an automatic upload.
    if (activity == null)
      task.setProgressEnabled(false);
    // 10 * 1024 * 1024 is 10,485,760 bytes. A non-demo upload from an activity, with traffic
    // saving on, at least that much media and any mode except OK-only, asks first through dialog
    // 10.
    if (!demo && activity != null && Sure.getAppSettings().isTrafficSaving() && task.getMediaBytes() >= 10 * 1024 * 1024
        && mode != ImportMode.IMPORT_MODE_UPLOAD_OKONLY)
      MessageDialog.createPairRes(
        10, R.string.big_export,
        R.string.full_export, R.string.part_export, true).withPendingResult(task).showFrom(activity);
    else
      importExportTask(activity, task, mode != ImportMode.IMPORT_MODE_UPLOAD_OKONLY, demo);
  }

  private static void importExportTask(Activity activity, TemplatesImportTask task, boolean sendMedia, boolean demoEnabled) {
    FileLogger.logInfoToFile("SureFormsList", "ImportExport2: full: " + sendMedia);
    try {
      // The flag can only switch media sending on; false leaves the task's own setting.
      if (sendMedia)
        task.setSendMedia(true);
      // The task's progress flag decides whether the TaskDialog shows a dialog.
      TaskDialog taskDialog = createImportTask(task.getProgressEnabled());
      if (taskDialog != null)
        taskDialog.start(activity, task, demoEnabled);
    }
    catch (Exception ignored) {
      // A failure to start is logged. A toast and a header refresh follow only when an activity
      // exists and progress was on.
      FileLogger.logErrorToFileWithError("SureFormsList", "importExport2", ignored);
      if (activity != null && task.getProgressEnabled()) {
        Toast.makeText(activity, activity.getString(R.string.import_templates_error), Toast.LENGTH_SHORT).show();
        if (activity instanceof SureFormsList)
          ((SureFormsList) activity).updateHeaderCounts();
      }
    }
  }

  private static TaskDialog createImportTask(final boolean dialogRequired) {
    // The completion handler shared by every sync, interactive or automatic.
    return TaskDialog.create(true, dialogRequired,
      new TaskCallback() {
        public void onTaskComplete(final Activity activity, final ProgressTask task) {
          if (task == null)
            return;
          int arraysSent = 0;
          Integer result = null;
          // A TemplatesImportTask without progress is an automatic upload. Only its outcome is
          // logged, with the count of sent arrays, and no UI is touched.
          if (task instanceof TemplatesImportTask && !((TemplatesImportTask) task).getProgressEnabled()) {
            if (!task.isCancelled()) {
              try {
                arraysSent = ((TemplatesImportTask) task).getArrTotal();
                result = task.get();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            FileLogger.logInfoToFile("SureFormsList",
              "Auto upload is finished: " +
                (task.isCancelled() ? "cancelled" : (result != null && result == 0) ? "sent: " + arraysSent : "failed"));
            return;
          }
          // A cancelled interactive task only shows a toast.
          if (task.isCancelled()) {
            if (activity != null)
              Toast.makeText(activity, Sure.getStringRes(R.string.task_cancelled), Toast.LENGTH_LONG).show();
            return;
          }
          try {
            result = task.get();
          } catch (Exception e) {
            e.printStackTrace();
          }
          // A result of 0 means success. The spinner is rebuilt for the new templates, and a
          // message is assembled from the task's counts.
          if (result != null && result == 0) {
            if (activity instanceof SureFormsList)
              ((SureFormsList) activity).setupTemplateSpinner();
            String msg = "";
            boolean unfilteredTemplates = true;
            if (task instanceof TemplatesImportTask) {
              TemplatesImportTask importTask = (TemplatesImportTask) task;
              int arrTotal = importTask.getArrTotal();
              int mediaFileCount = importTask.getMediaFileCount();
              int uploadedCount = importTask.getUploadedCount();
              int arraysLeft = importTask.getTotalTemplates();
              unfilteredTemplates = importTask.isUnfiltered();
              // The message takes one of three shapes. With media files it includes the uploaded
              // and media counts; with arrays only, it includes the array count; otherwise it
              // reports just the received templates. isUnfiltered chooses between the sent_all and
              // sent_part wording.
              if (mediaFileCount > 0) {
                String arrayMessage = String.format(unfilteredTemplates ? Sure.getStringRes(R.string.sent_all) : Sure.getStringRes(R.string.sent_part), arrTotal);
                msg = String.format(activity.getString(R.string.sent_x_arrays_media_received_x_templates), arrayMessage, uploadedCount, mediaFileCount);
              }
              else if (arrTotal > 0) {
                String arrayMessage = String.format(unfilteredTemplates ? Sure.getStringRes(R.string.sent_all) : Sure.getStringRes(R.string.sent_part), arrTotal);
                msg = String.format(Sure.getStringRes(R.string.sent_x_arrays_received_x_templates), arrayMessage, uploadedCount);
              }
              else {
                msg = String.format(Sure.getStringRes(R.string.received_x_templates), uploadedCount);
              }
              msg += "\n" + Sure.getStringRes(R.string.received_success_info);
              // A positive getTotalTemplates count appends the newer-version notice.
              if (arraysLeft > 0)
                msg += "\n\n" + Sure.getStringRes(R.string.newer_app_version_needed);
            }
            else if (SureData.getTemplates().getCount() > 0) {
              msg = String.format(Sure.getStringRes(R.string.received_x_templates), SureData.getTemplates().getCount());
            }
            // Passes null in place of the activity when no dialog was required.
            showSaveResult(!dialogRequired ? null : activity, unfilteredTemplates, msg);
          }
          else {
            // On failure, templates are still saved in the background, and then the task's error
            // is shown on dialog 0.
            Activity activity1 = dialogRequired ? activity : null;
            Sure.runInBackground(activity1, Sure.getStringRes(R.string.saving_templates),
              new ResultSupplier() {
                @Override
                public int compute() {
                  return !SureData.saveTemplatesAndReport(activity, false) ? -1 : 0;
                }
              }, new ResultCallback() {
                @Override
                public void onResult(Activity activity, int requestCode, String result) {
                  // Task error or incorrect result code
                  if (dialogRequired) {
                    MessageDialog msg = MessageDialog.createOkWithTitle(0,
                      Sure.getStringRes(R.string.error),
                      task.getError(), Sure.getAppResources().getColor(R.color.alertdialogerror));
                    // An error code above 1 turns the error into a yes/no dialog 9, which opens
                    // the contact dialog on yes.
                    if (task instanceof TemplatesImportTask && ((TemplatesImportTask) task).getErrorCode() > 1) {
                      msg.setRequestCode(9);
                      msg.setSecondButton(R.string.no);
                      msg.setFirstButton(R.string.yes);
                    }
                    msg.showFrom(activity);
                  }
                  // The last sync time is updated whether or not a dialog was shown.
                  Sure.getAppSettings().updateLastSync();
                  if (dialogRequired && activity instanceof SureFormsList)
                    ((SureFormsList) activity).updateHeaderCounts();
                }
              });
          }
        }
      });
  }

  private void setupCreateButton() {
    ImageButton createBtn = findViewById(R.id.btn_create_form);
    // ViewClickListener routes taps here, and createForm performs its own template and permission
    // checks.
    createBtn.setOnClickListener(new ViewClickListener() {
      @Override
      public void onViewClick(View v) {
        createForm();
      }
    });
    Sure.setTouchFeedback(createBtn);
  }

  private void setupFormList() {
    formsListView = findViewById(R.id.lv_forms_list);
    emptyListText = findViewById(R.id.lv_forms_list_text);
    // Overrides draw so the icon is centred on the text line instead of sitting on the bottom.
    ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_menu, ImageSpan.ALIGN_BOTTOM) {
      @Override
      public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        // Center the image on the text line
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int descent = fontMetrics.descent;
        // Moves the drawable's vertical centre to the centre of the text line. With ascent -20,
        // descent 5, baseline y 100 and a 16 px drawable: 100 + 5 - 12 - 8 = 85, so the icon spans
        // 85 to 101 around the line centre at 93.
        int transY = y + descent - (descent - fontMetrics.ascent) / 2 - (b.getBounds().bottom - b.getBounds().top) / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
      }
    };
    String text = getString(R.string.empty_list_text_tablet);
    // The resource text must contain the [img] marker, whose five characters the span replaces
    // with the menu icon.
    int pos = text.indexOf("[img]");
    int imgLength = "[img]".length();
    SpannableString ss = new SpannableString(text);
    ss.setSpan(imageSpan, pos, pos + imgLength, 0);
    emptyListText.setText(ss);
    refreshFormList();
  }

  private void setupHeader() {
    TextView main_all = findViewById(R.id.tv_forms_list_header);
    // [TEST] is appended when isNotPreferencesManager is false, and [DEV] in dev mode.
    main_all.setText(Sure.getAppLabel() + " " + Sure.getVersionName() + " " + Sure.getAppSettings().getCurrentUser()
      + (Sure.getAppSettings().isNotPreferencesManager() ? "" : " [TEST]") + (PreferencesManager.isDevMode() ? " [DEV]" : ""));
  }

  private void setupImportButton() {
    ImageButton importBtn = findViewById(R.id.btn_import_export);
    importBtn.setOnClickListener(new ViewClickListener() {
      @Override
      public void onViewClick(View v) {
        startSync();
      }
    });
    Sure.setTouchFeedback(importBtn);
  }

  private void setupOptionsMenu() {
    ImageButton quotaBtn = findViewById(R.id.quota_icon);
    // The quota button may be missing from the inflated layout; the options menu still offers
    // quotas either way.
    if(quotaBtn != null) {
      quotaBtn.setOnClickListener(new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
          showQuotaDialog();
        }
      });
      Sure.setTouchFeedback(quotaBtn);
    }
    ImageButton menuBtn = findViewById(R.id.btn_menu);
    Sure.setTouchFeedback(menuBtn);
    // Inflated from the same menu resource as the options menu, with the developer group hidden
    // outside dev mode.
    optionsMenu = new PopupMenu(this, menuBtn);
    optionsMenu.inflate(R.menu.main);
    if (!PreferencesManager.isDevMode())
      optionsMenu.getMenu().setGroupVisible(R.id.action_developer_group, false);
    optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Items are forwarded to onOptionsItemSelected, so both menus share one dispatch.
        onOptionsItemSelected(item);
        return false;
      }
    });
    menuBtn.setOnClickListener(new ViewClickListener() {
      @Override
      public void onViewClick(View v) {
        // The download item's visibility is recomputed on each show, as onPrepareOptionsMenu does
        // for the options menu.
        optionsMenu.getMenu().findItem(R.id.action_download_attachments).setVisible(SureData.hasPendingTemplates());
        optionsMenu.show();
      }
    });
  }

  private void setupTemplateSpinner() {
    // Also called by createImportTask after each successful sync, so the labels follow the current
    // templates.
    templateSpinner = findViewById(R.id.sp_template_spinner);
    ArrayList<String> templatesList = SureData.getTemplates().getNames();
    templateNames = new String[templatesList.size() + 1];
    templateNames[0] = getString(R.string.show_all);
    for (int i = 0; i < templatesList.size(); ++i)
      templateNames[i + 1] = templatesList.get(i);
    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, templateNames);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    templateSpinner.setAdapter(arrayAdapter);
    templateSpinner.setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener() {
      @Override
      public void onSpinnerOpened(Spinner spin) {
        // Only the label of entry 0 changes while the list is open. The adapter holds this same
        // array, so notifying it is enough.
        templateNames[0] = getString(R.string.show_all2);
        arrayAdapter.notifyDataSetChanged();
      }

      @Override
      public void onSpinnerClosed(Spinner spin) {
        templateNames[0] = getString(R.string.show_all);
        arrayAdapter.notifyDataSetChanged();
      }
    });
    templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Every selection rebuilds the visible list from the new position.
        refreshFormList();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
  }

  private void setupViews() {
    // The spinner is built before setupFormList because refreshing reads templateSpinner and
    // templateNames.
    totalCountText = findViewById(R.id.tv_total_count);
    syncText = findViewById(R.id.lv_forms_sync_text);
    templatesText = findViewById(R.id.lv_forms_templates_text);
    setupTemplateSpinner();
    // A saved filter is dropped when the template list has shrunk, for example position 5 with
    // only three labels.
    if (filterPosition >= 0 && filterPosition < templateNames.length)
      templateSpinner.setSelection(filterPosition);
    setupFormList();
    setupImportButton();
    setupCreateButton();
    setupOptionsMenu();
    updateHeaderCounts();
    hideKeyboard();
  }

  /**
   * Developer command. Checks all forms for invalid other answer text
   */
  private void checkForms() {
    // Lists forms in which a question with flag G has an other-text entry with a null value. Each
    // form is listed at most once, at its first such question, and the form number counts reported
    // forms rather than list positions.
    String errors = "";
    int no = 1;
    boolean hasError;
    for (SureFormData form : SureData.getFormsList().getForms()) {
      TmtData template = form.getTemplate();
      hasError = false;
      for (int q = 0; q < template.getQuestionCount(); ++q) {
        if (!template.getQuestion(q).hasFlagG())
          continue;
        OtherTextList other = form.getAnswer(q).getOtherTextList();
        if (other == null)
          continue;
        for (Map.Entry<OtherTextList.OtherTextRef, String> entry : other.getEntries())
          if (entry.getValue() == null) {
            errors += "Form No." + no + ". " + template.getTemplateName()
              + ": created at " + form.getCreatedDisplayText() + ", question: " + (q + 1) + "\n";
            hasError = true;
            break;
          }
        if (hasError) {
          ++no;
          break;
        }
      }
    }
    MessageDialog.showMessageText(this, errors.length() == 0 ? "No errors found" : "Errors:\n" + errors);
  }

  /**
   * Developer command
   */
  private void copyDataFromAppFolder() {
    // Passing true makes exportToStorage copy the data files out of the app folder.
    boolean done = SureData.exportToStorage(true);
    Toast.makeText(this, done ? "Data files copied from app folder" : "Error copyng data files from app folder", Toast.LENGTH_SHORT).show();
  }

  /**
   * Developer command
   */
  private void copyDataToAppFolder() {
    String message;
    // After copying in, all data is reloaded. The views are rebuilt only when loadAll returns
    // true.
    if (SureData.exportToStorage(false)) {
      boolean connected = SureData.loadAll(true, false);
      refreshFormList();
      if (connected) {
        setupViews();
      }
      message = "Data files copied to app folder and loaded";
    }
    else
      message = "Error copyng data files to app folder";
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  // Show yes no dialog for Purge Attachments options
  private void showPurgeDialog() {
    // Dialog 5 purges the other attachments on yes.
    MessageDialog msg = MessageDialog.createYesNoRes(5, R.string.if_to_purge_attachments);
    msg.showFrom(this);
  }

  /**
   * Delete a form
   *
   * @param form - form for delete
   */
  private void deleteForm(final SureFormData form) {
    FileLogger.logInfoToFile("SureFormsList", "Deleting form '" + form.getTemplateName() + "', ID: " + form.getUniqId());
    // Work in the background: templates are marked modified when a form that is not final, or that
    // has a reason status, has invalid answers. The form is then saved with true, the list is
    // refreshed, any linked phone is removed from the template, and the templates are saved.
    Sure.runInBackground(this, getString(R.string.deleting_form), new ResultSupplier() {
        @Override
        public int compute() {
          Phone linkPhone = form.getCallPhone();
          TmtData formTemplate = form.getTemplate();
          if ((!form.isStatusFinal() || form.hasReasonStatus()) && form.hasInvalidAnswers())
            SureData.getTemplates().setModified(true);
          SureData.saveFormData(SureFormsList.this, form, true);
          // refreshFormList posts its work to the UI thread, so it can be called from this
          // background step.
          refreshFormList();
          if (linkPhone != null) {
            formTemplate.removePhone(linkPhone.getTel());
            SureData.getTemplates().setModified(true);
          }
          // Save after removing the form
          return !SureData.saveTemplatesAndReport(SureFormsList.this, false) ? -1 : 0;
        }
      }, null);
  }

  private void confirmDeleteForm(SureFormData form) {
    // Show confirmation window
    MessageDialog.createYesNoRes(7,
      R.string.are_you_sure_to_delete_form).withPendingResult(form).showFrom(this);
  }

  private void startSync() {
    // Offline, dialog 11 offers the data usage settings and no sync starts.
    if(!NetworkChecker.isConnected(this)) {
      // Show message
      MessageDialog.createYesNoRes(11,
        R.string.not_connected).showFrom(this);
      return;
    }
    syncIfNeeded();
  }

  /**
   * Sync forms with the server, asking first how to handle forms that need refill
   */
  private void syncIfNeeded() {
    FileLogger.logInfoToFile("SureFormsList", "Sync");
    // Incomplete forms lead to dialog 12. When completed forms also exist, it offers all forms,
    // all but yellow, or cancel; otherwise it offers yes or no.
    if (SureData.hasIncompleteForms()) {
      boolean hasCompleted = SureData.hasCompletedForms();
      MessageDialog msg = MessageDialog.createOkWithTitle(12,
        null, getString(hasCompleted ? R.string.import_export_msg_refill
        : R.string.import_export_msg_refill2), getResources().getColor(R.color.alertdialogrefill));
      msg.setFirstButton(hasCompleted ? R.string.yes_all_forms : R.string.yes);
      if (hasCompleted) {
        msg.setThirdButton(R.string.yes_all_forms_but_yellow);
      }
      msg.setSecondButton(hasCompleted ? R.string.cancel : R.string.no);
      msg.setBigButtons(true);
      msg.showFrom(this);
    }
    else {
      // Without incomplete forms, everything is uploaded through the normal confirmation.
      uploadWithMode(ImportMode.IMPORT_MODE_UPLOAD_ALL);
    }
  }

  private void uploadWithMode(ImportMode mode) {
    // When forms exist, dialog 13 confirms the upload and carries the mode. With no forms,
    // uploadAllCommand runs directly without confirmation.
    if (SureData.getFormsList().getFormsCount() > 0) {
      MessageDialog msg = MessageDialog.createYesNoRes(13, R.string.import_export_msg);
      msg.withPendingResult(mode).showFrom(this);
    }
    else {
      uploadAllCommand.onAction();
    }
  }

  /**
   * Show successfully received message
   */
  private static void showSaveResult(final Activity activity, final boolean unfilteredTemplates, final String message) {
    // Templates are saved through Sure.runTask, which takes separate success and failure
    // callbacks.
    Sure.runTask(activity, Sure.getStringRes(R.string.saving_templates), new ResultSupplier() {
        @Override
        public int compute() {
          return !SureData.saveTemplatesAndReport(activity, false) ? -1 : 0;
        }
      }, new ResultCallback() {
        @Override
        public void onResult(final Activity activity, int requestCode, String resultMessage) {
          // A null message skips the dialog, the last-sync update and the header refresh.
          if (message != null) {
            MessageDialog msg = MessageDialog.createOkWithTitle(14,
              null, message, Sure.getAppResources().getColor(R.color.alertdialogsuccess));
            // Dialog 14 carries unfilteredTemplates; a positive answer with true then offers
            // attachment downloads.
            msg.withPendingResult(unfilteredTemplates).showFrom(activity);
            Sure.getAppSettings().updateLastSync();
            if (activity instanceof SureFormsList)
              ((SureFormsList) activity).updateHeaderCounts();
          }
        }
      }, new ResultCallback() {
        @Override
        public void onResult(Activity activity, int requestCode, String resultMessage) {
          // Unable to save, not enough space message
          MessageDialog msg = MessageDialog.createButtonsRes(15,
            Sure.getStringRes(R.string.fail_to_write_templates)+ ": " + resultMessage + "\n"
              + Sure.getStringRes(R.string.not_enough_space), new int[]{ R.string.retry_save },
            Sure.getAppResources().getColor(R.color.alertdialogerror));
          // Dialog 15 carries both values so that case 15 can call this method again. A retry can
          // repeat until saving succeeds.
          msg.withPendingResult(new Pair<>(unfilteredTemplates, message));
          msg.showFrom(activity);
        }
      });
  }

  /**
   * Select quota plan for the form
   *
   * @param activity active activity
   * @param header form template
   */
  private void selectQuotaPlan(Activity activity, TmtData header) {
    // Header type 1, or at most one plan, skips the dialog. The first plan is used, or code 0 with
    // an empty name when there is no plan.
    if (header.getHeader().getType() == 1 || header.getQuotaPlanCount() <= 1) {
      quotaPlanCommand.onQuotaPlanSelected(activity, header,
        header.getQuotaPlans().size() == 0 ? 0 : header.getQuotaPlans().get(0).getCode(),
        header.getQuotaPlans().size() == 0 ? "" : header.getQuotaPlans().get(0).getName());
    }
    else {
      SelectQuotaPlanDialog dlg = new SelectQuotaPlanDialog();
      dlg.setTitle(R.string.select_quota_plan_title);
      dlg.init(header, null, quotaPlanCommand);
      dlg.showInActivity(activity);
    }
  }

  /**
   * The three commands fix the mode and the demo flag for importExport. uploadAllCommand is also
   * used when there are no forms to confirm.
   */
  private ActionCallback uploadAllCommand = new ActionCallback() {
    @Override
    public void onAction() {
      importExport(SureFormsList.this, false, ImportMode.IMPORT_MODE_UPLOAD_ALL);
    }
  };

  private ActionCallback uploadNoYellowCommand = new ActionCallback() {
    @Override
    public void onAction() {
      importExport(SureFormsList.this, false, ImportMode.IMPORT_MODE_UPLOAD_NOYELLOW);
    }
  };

  private ActionCallback demoUploadCommand = new ActionCallback() {
    @Override
    public void onAction() {
      // Passed to the language pack installers in onDialogResult case 4.
      importExport(SureFormsList.this, true, ImportMode.IMPORT_MODE_UPLOAD_ALL);
    }
  };

  public static void autoSendAllForms() {
    if (!NetworkChecker.isConnected(Sure.getAppInstance()))
      return;
    FileLogger.logInfoToFile("SureFormsList", "Auto sending all forms");
    // IMPORT_MODE_UPLOAD_ONLY is neither OK-only nor no-yellow, so no media names are gathered and
    // media sending is switched on.
    importExport(null, false, ImportMode.IMPORT_MODE_UPLOAD_ONLY);
  }

  @Override
  public void checkGps() {
    // Reached from checkGpsStatus on a security block, and acts only when location permission is
    // missing. From Marshmallow on, dialog 2 offers the app settings; earlier versions get a plain
    // message.
    if (!Sure.hasLocationPermission()) {
      if (Sure.isMarshmallowOrLater())
        MessageDialog.createYesNoRes(2, R.string.gps_disabled_by_security).showFrom(this);
      else
        MessageDialog.showMessage(this, R.string.gps_disabled_by_security);
    }
  }

  @Override
  public void showGpsDisabledDialog() {
    // Dialog 1 opens the location settings on yes.
    MessageDialog.createYesNoRes(1, R.string.gps_disabled).showFrom(this);
  }

  @Override
  public void onDialogResult(int requestCode, int result, Object param) {
    // Dispatches on the request code each dialog was created with. param is the value given to
    // withPendingResult and is type-checked before use.
    switch (requestCode) {
    case -1:
      finish();
      break;
    case 6:
      if (result == DialogInterface.BUTTON_POSITIVE)
        downloadAttachments();
      break;
    case 2:
      if (result == DialogInterface.BUTTON_POSITIVE)
        Sure.openAppSettings(this);
      break;
    case 1:
      if (result == DialogInterface.BUTTON_POSITIVE)
        Sure.openLocationSettings(this);
      break;
    case 11:
      if (result == DialogInterface.BUTTON_POSITIVE)
        Sure.openDataUsageSettings(this);
      break;
    case 7:
      if (result == DialogInterface.BUTTON_POSITIVE && param instanceof SureFormData)
        deleteForm((SureFormData) param);
      break;
    case 8:
      // Refill: yes refills with request code 2, and any other answer refills with 1. Both open
      // NewSureForm.
      if (param instanceof SureFormData) {
        SureFormData form = (SureFormData) param;
        if (result == DialogInterface.BUTTON_POSITIVE)
          editForm(form, 2);
        else
          editForm(form, 1);
      }
      break;
    case 9:
      if (result == DialogInterface.BUTTON_POSITIVE)
        showInfoDialog();
      break;
    case 4:
      if (result == DialogInterface.BUTTON_POSITIVE) {
        // Language codes containing ru install the Russian pack, and every other code installs the
        // English one.
        if (Sure.getAppSettings().getLanguageCode().contains("ru"))
          SureData.installRussianPack(demoUploadCommand);
        else
          SureData.installEnglishPack(demoUploadCommand);
      }
      break;
    case 5:
      if (result == DialogInterface.BUTTON_POSITIVE) {
        // Purges the attachments SureData reports as other ones. A count is shown only when
        // something was removed.
        final ArrayList<Attachment> attachmentList = SureData.getOtherAttachments();
        TaskDialog task = TaskDialog.createWithDialog(false,
                new TaskCallback() {
                  public void onTaskComplete(Activity activity, ProgressTask task) {
                    if (!task.isCancelled()) {
                      // Show result message
                      AttachmentPurgeTask finishedTask = (AttachmentPurgeTask) task;
                      if (finishedTask.getRemovedCount() > 0)
                        MessageDialog.createMessageText(String.format(getString(R.string.deleted_attachments), finishedTask.getRemovedCount())).showFrom(activity);
                    }
                  }
                });
        if (task == null)
          return;
        // Start task inner function
        AttachmentPurgeTask purgeTask = new AttachmentPurgeTask(getString(R.string.purging_attachments),
                getString(R.string.purging_attachments), attachmentList);
        try { task.start(this, purgeTask, false); } catch (Exception ignored) {}
      }
      break;
    case 16:
      if (result == DialogInterface.BUTTON_NEGATIVE)
        startNewForm(this);
      break;
    case 13:
      // Any mode other than ALL runs the no-yellow upload.
      if (result == DialogInterface.BUTTON_POSITIVE && param instanceof ImportMode) {
        (((ImportMode) param == ImportMode.IMPORT_MODE_UPLOAD_ALL) ? uploadAllCommand : uploadNoYellowCommand).onAction();
      }
      break;
    case 12:
      ImportMode mode;
      // The first button maps to ALL and BUTTON_NEUTRAL to no-yellow; any other result ends
      // without uploading.
      if (result == DialogInterface.BUTTON_POSITIVE)
        mode = ImportMode.IMPORT_MODE_UPLOAD_ALL;
      else if (result == DialogInterface.BUTTON_NEUTRAL)
        mode = ImportMode.IMPORT_MODE_UPLOAD_NOYELLOW;
      else
        break;
      uploadWithMode(mode);
      break;
    case 14:
      // Attachment downloads are offered only when the success dialog carried true for unfiltered
      // templates.
      if (result == DialogInterface.BUTTON_POSITIVE && param instanceof Boolean && (Boolean) param) {
        showDownloadRequiredDialog();
      }
      break;
    case 15:
      if (result == DialogInterface.BUTTON_POSITIVE && param instanceof Pair<?, ?>) {
        @SuppressWarnings("unchecked")
        Pair<Boolean, String> data = (Pair<Boolean, String>) param;
        showSaveResult(this, data.first, data.second);
      }
      break;
    case 10:
      // Positive sends media and negative sends none; other results drop the upload.
      if (param instanceof TemplatesImportTask) {
        if (result == DialogInterface.BUTTON_POSITIVE)
          importExportTask(this, (TemplatesImportTask) param, true, false);
        else if (result == DialogInterface.BUTTON_NEGATIVE)
          importExportTask(this, (TemplatesImportTask) param, false, false);
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int result, Intent data) {
    super.onActivityResult(requestCode, result, data);
    switch (requestCode) {
    case 1:
      // Request 1 comes from Settings. The screen is recreated if needsRecreate says so, or if the
      // layout mode, language or isStdFont has changed since onCreate.
      if (needsRecreate() || Sure.isDesktopInterface() != tabletLayout ||
          !Sure.getAppSettings().getLanguageCode().equals(language) || savedDataVersion != Sure.getAppSettings().isStdFont()) {
        // recreate is posted 25 ms later through a Handler instead of being called inside the
        // result callback.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public void run() {
            recreate();
          }
        }, 25);
      }
      // Restart the tracker service if settings require it
      if (Settings.isRestartTracker()) {
        // Restarts the tracker service when Settings reports that this is needed.
        Sure.updateTrackerService(Sure.getAppInstance(), true);
      }
      break;
    case 2:
      break;
    case 3:
      // Request 3 returns from a form editor, and any running audio recording is stopped.
      AudioRecorder.getInstance().stopRecording(false);
      FormActivity.placeholderHook();
      break;
    default:
      break;
    }
  }

  public boolean onContextItemSelected(MenuItem item) {
    // Item ids match those added in onCreateContextMenu, and info.position indexes visibleForms.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
    case 0: // Show
      openFormList(info.position);
      return true;
    case 1: // Edit
      editForm(visibleForms.get(info.position), 0);
      return true;
    case 2: // Refill
      // Refill asks first with dialog 8, which carries the form.
      MessageDialog.createYesNoRes(8, R.string.refill_continue)
        .withPendingResult(visibleForms.get(info.position)).showFrom(this);
      return true;
    case 3: // Delete
      confirmDeleteForm(visibleForms.get(info.position));
      return true;
    case 4: // DopInfo
      openFormInfo(visibleForms.get(info.position));
      return true;
    default:
      return true;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These snapshots are compared in onActivityResult after Settings returns, to decide whether
    // to recreate.
    tabletLayout = Sure.isDesktopInterface();
    language = Sure.getAppSettings().getLanguageCode();
    savedDataVersion = Sure.getAppSettings().isStdFont();
    savedFlag = Sure.isLandscape();
    // isDesktopInterface chooses the layout, and it is stored in tabletLayout.
    setContentView(tabletLayout ? R.layout.forms_list_tablet : R.layout.forms_list);
    // Restores the keys written by onSaveInstanceState, so the filter and the once-only flags
    // survive recreation.
    if (savedInstanceState != null) {
      filterPosition = savedInstanceState.getInt("curFilterPosition");
      gpsDisabledMsgShown = savedInstanceState.getBoolean("gpsDisabledMsgShown");
      gpsSecurityDisabledMsgShown = savedInstanceState.getBoolean("gpsSecurityDisabledMsgShown");
      permissionsChecked = savedInstanceState.getBoolean("checkedPermissions");
    }
    setupHeader();

    // When data is not loaded yet, loading and old-file cleanup run in the background and the
    // views are built in the callback. The activity may have died meanwhile, so the callback
    // checks it before use.
    if (!SureData.isLoaded()) {
      Sure.runInBackgroundWithId(this, R.string.loading,
        new ResultSupplier() {
          @Override
          public int compute() {
            SureData.loadAll(false, false);
            // Clean up old files
            CleanupTask.cleanOldFiles();
            return 0;
          }
        }, new ResultCallback() {
          @Override
          public void onResult(Activity activity, int requestCode, String result) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
              FileLogger.logErrorToFile("SureFormsList", "inBackground cancel: activity died");
              return;
            }
            SureFormsList formsList = (SureFormsList) activity;
            formsList.setupViews();
            // Run the permission checks once
            if (!formsList.permissionsChecked)
              formsList.checkLocationPermission();
          }
        });
    }
    else {
      setupViews();
      // The permission chain runs once per instance, and the restored flag prevents a rerun after
      // recreation.
      if (!permissionsChecked)
        checkLocationPermission();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (v.getId() == R.id.lv_forms_list) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      menu.setHeaderTitle(visibleForms.get(info.position).getTemplate().getTemplateName());
      // Show appears only when viewing is allowed. Edit requires fill-in mode other than 2, an
      // unlocked template and a non-final form; Refill requires a reason status. Delete and the
      // info item are always added.
      if (!visibleForms.get(info.position).getTemplate().getHeader().isDisableView())
        menu.add(Menu.NONE, 0, 0, R.string.show);
      if (Sure.getAppSettings().getFillinMode() != 2 &&
          !visibleForms.get(info.position).getTemplate().getHeader().isEditLocked() &&
          !visibleForms.get(info.position).isStatusFinal())
        menu.add(Menu.NONE, 1, 1, R.string.edit);
      if (visibleForms.get(info.position).hasReasonStatus())
        menu.add(Menu.NONE, 2, 2, R.string.refill);
      menu.add(Menu.NONE, 3, 3, R.string.delete);
      menu.add(Menu.NONE, 4, 4, R.string.dop_info);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    // Hides the developer items outside dev mode, as setupOptionsMenu does for the popup.
    if (!PreferencesManager.isDevMode())
      menu.setGroupVisible(R.id.action_developer_group, false);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_quotas:
        showQuotaDialog();
        break;
      case R.id.action_purge_attachments:
        showPurgeDialog();
        break;
      case R.id.action_demo_templates:
        showInstallLangDialog();
        break;
      case R.id.action_create:
        createForm();
        break;
      case R.id.action_download_attachments:
        downloadAttachments();
        break;
      case R.id.action_import_export:
        startSync();
        break;
      case R.id.action_settings:
        startActivityForResult(new Intent(this, Settings.class), 1);
        break;
      case R.id.action_about:
        LinkDialogs.showAboutLinks(this);
        break;
      case R.id.action_developer_copy_data_files_to:
        if (PreferencesManager.isDevMode())
          copyDataToAppFolder();
        break;
      case R.id.action_developer_copy_data_files_from:
        if (PreferencesManager.isDevMode())
          copyDataFromAppFolder();
        break;
      case R.id.action_developer_check_forms:
        if (PreferencesManager.isDevMode())
          checkForms();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen saves forms and then templates.
    SureData.canSaveForms(this);
    // Save after activity pause
    SureData.saveTemplatesAndReport(this, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Download appears only while some template still waits for attachments.
    menu.findItem(R.id.action_download_attachments).setVisible(SureData.hasPendingTemplates());
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rebuilds the list each time the screen comes back, so changes made in other activities
    // appear.
    refreshFormList();
  }

  @SuppressLint("NewApi")
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate reads these keys back.
    outState.putInt("curFilterPosition", filterPosition);
    outState.putBoolean("gpsDisabledMsgShown", gpsDisabledMsgShown);
    outState.putBoolean("gpsSecurityDisabledMsgShown", gpsSecurityDisabledMsgShown);
    outState.putBoolean("checkedPermissions", permissionsChecked);
  }
}
