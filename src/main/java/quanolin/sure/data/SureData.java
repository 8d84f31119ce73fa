package quanolin.sure.data;

import android.app.Activity;
import android.graphics.Bitmap;

import common.app.callbacks.ActionCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.ExportLog;
import quanolin.sure.utils.FileHelper;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.LocalPersistence;
import quanolin.sure.utils.TemplatesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The app's data store: the templates (TemplatesHelper) and the saved forms (FormsDataList). Both
 * are kept as stored objects in the app's files folder; the template files themselves live in
 * the Sure directory, where the sync puts them.
 */
public class SureData {

	public enum ImportMode {
		IMPORT_MODE_UPLOAD_ALL,
		IMPORT_MODE_UPLOAD_NOYELLOW,
		IMPORT_MODE_UPLOAD_OKONLY,
		IMPORT_MODE_UPLOAD_ONLY,
		IMPORT_MODE_UPLOAD_DEV
	}

	// stored object names; the developer export copies them to the data folder under the same names
	private static final String TEMPLATES_FILE = "SureFormsListValTemplateHelper";
	private static final String FORMS_FILE = "SureFormsListValFormsList";

	// demo templates shipped as raw resources, and the names they get in the Sure directory
	private static final int[] ENGLISH_PACK = { R.raw.demo_en };
	private static final int[] RUSSIAN_PACK = { R.raw.demo_ru };
	private static final String[] ENGLISH_PACK_FILES = { "demo_en.tmt" };
	private static final String[] RUSSIAN_PACK_FILES = { "demo_ru.tmt" };

	private static TemplatesHelper templates = new TemplatesHelper();
	private static FormsDataList formsList = new FormsDataList();
	private static boolean loaded;

	// handed from one activity instance to the next
	private static SureFormData currentForm;
	private static Bitmap signature;
	private static Bitmap secondSignature;

	private static final Random random = new Random();

	public static boolean isLoaded() {
		return loaded;
	}

	public static void ensureLoaded() {
		if (!loaded)
			loadAll(false, false);
	}

	/**
	 * Reads the stored templates and forms. A reload is done only when asked for or when nothing
	 * is loaded yet. Without a stored template object, or when readFiles is set, the templates are
	 * read from the files of the Sure directory. Returns true when the data is loaded.
	 */
	public static synchronized boolean loadAll(boolean reload, boolean readFiles) {
		if (loaded && !reload)
			return true;
		Object storedForms = LocalPersistence.readStoredObject(FORMS_FILE);
		formsList = storedForms instanceof FormsDataList ? (FormsDataList) storedForms : new FormsDataList();
		Object storedTemplates = LocalPersistence.readStoredObject(TEMPLATES_FILE);
		if (storedTemplates instanceof TemplatesHelper) {
			templates = (TemplatesHelper) storedTemplates;
			templates.refresh();
			formsList.linkTemplates(templates.getList());
			templates.setModified(false);
			if (readFiles)
				templates.load();
		} else {
			templates = new TemplatesHelper();
			templates.prepare();
			templates.load();
		}
		formsList.setDirty(false);
		loaded = true;
		FileLogger.logInfo("SureData", "Loaded " + templates.getCount() + " templates, " + formsList.getFormsCount() + " forms");
		return true;
	}

	/**
	 * Developer command: copies the stored objects from the app's files folder to the data folder
	 * (toStorage) or back.
	 */
	public static boolean exportToStorage(boolean toStorage) {
		boolean done = true;
		for (String name : new String[] { TEMPLATES_FILE, FORMS_FILE }) {
			File appFile = new File(Sure.getAppInstance().getFilesDir(), name);
			File storageFile = new File(Sure.getRootDir() + name);
			try {
				if (toStorage)
					FileHelper.copyFile(appFile, storageFile);
				else
					FileHelper.copyFile(storageFile, appFile);
			} catch (Exception e) {
				FileLogger.logErrorWithError("SureData", "exportToStorage: " + name, e);
				done = false;
			}
		}
		return done;
	}

	public static TemplatesHelper getTemplates() {
		return templates;
	}

	public static FormsDataList getFormsList() {
		return formsList;
	}

	/**
	 * Online research: the next form's template. The kiosk mode goes through the templates in turn
	 * by the kiosk counter, the online mode picks one at random.
	 */
	public static TmtData pickTemplate(boolean inTurn) {
		ArrayList<TmtData> list = templates.getList();
		if (list.size() == 0)
			return null;
		if (inTurn)
			return list.get(Sure.getAppSettings().getKioskCounter() % list.size());
		return list.get(random.nextInt(list.size()));
	}

	/**
	 * Templates with attachments that are not downloaded yet.
	 */
	public static boolean hasPendingTemplates() {
		for (TmtData template : templates.getList()) {
			if (template.hasUnflaggedAttachments())
				return true;
		}
		return false;
	}

	/**
	 * Saves the templates when they changed, or always with force. A failure is reported to the
	 * activity when there is one.
	 */
	public static synchronized boolean saveTemplatesAndReport(Activity activity, boolean force) {
		if (!force && !templates.isModified())
			return true;
		if (!LocalPersistence.writeStoredObject(templates, TEMPLATES_FILE)) {
			report(activity, Sure.getStringRes(R.string.fail_to_write_templates));
			return false;
		}
		templates.setModified(false);
		return true;
	}

	/**
	 * Saves the forms list when it changed.
	 */
	public static void canSaveForms(Activity activity) {
		if (formsList.isDirty())
			saveForms(activity);
	}

	public static int indexOfForm(SureFormData form) {
		return form == null ? -1 : formsList.getForms().indexOf(form);
	}

	/**
	 * Adds the form to the list (or keeps it there) and saves the list. With delete the form is
	 * moved to the deleted forms instead, which are reported to the server with the next upload.
	 */
	public static synchronized boolean saveFormData(Activity activity, SureFormData form, boolean delete) {
		if (delete) {
			FileLogger.logInfoToFile("SureData", "Deleting form " + form.getUniqId());
			formsList.deleteForm(form);
		} else if (indexOfForm(form) < 0 && !formsList.getDeletedForms().contains(form)) {
			formsList.addForm(form);
		}
		return saveForms(activity);
	}

	/**
	 * Saves a form from the interview: the modification time is stamped when asked for, the form
	 * goes into the list, a backup copy is written (not when the form is being restored from one)
	 * and the form is logged for the tracker.
	 */
	public static synchronized boolean saveFormWithBackup(Activity activity, SureFormData form, boolean useTimestamp, boolean restore) {
		boolean update = indexOfForm(form) >= 0;
		if (useTimestamp)
			form.touchModified();
		if (!update)
			formsList.addForm(form);
		formsList.setDirty(true);
		boolean saved = saveForms(activity);
		if (!restore)
			LocalPersistence.saveFormBackup(form);
		FormExporter.storeForm(form, update);
		return saved;
	}

	private static boolean saveForms(Activity activity) {
		if (!LocalPersistence.writeStoredObject(formsList, FORMS_FILE)) {
			report(activity, Sure.getStringRes(R.string.fail_to_write_templates));
			return false;
		}
		formsList.setDirty(false);
		return true;
	}

	private static void report(final Activity activity, final String message) {
		FileLogger.logErrorToFile("SureData", message);
		if (activity == null || activity.isFinishing())
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageDialog.showMessageText(activity, message);
			}
		});
	}

	/**
	 * Partly filled ("yellow") forms, which the user may want to refill before an upload.
	 */
	public static boolean hasIncompleteForms() {
		for (SureFormData form : formsList.getForms()) {
			if (form.isPartial())
				return true;
		}
		return false;
	}

	public static boolean hasCompletedForms() {
		for (SureFormData form : formsList.getForms()) {
			if (form.isCompleted())
				return true;
		}
		return false;
	}

	/**
	 * Writes the forms to upload into one .arr file per template in the Sure directory, from where
	 * the import task sends them. Exported forms leave the list. The mode chooses the forms: all,
	 * all but partly filled ones, or completed ones only; deleted forms go with every mode but
	 * OK-only. The developer upload exports nothing.
	 */
	public static synchronized boolean uploadForms(ImportMode mode) {
		if (mode == ImportMode.IMPORT_MODE_UPLOAD_DEV)
			return true;
		ensureLoaded();
		boolean withDeleted = mode != ImportMode.IMPORT_MODE_UPLOAD_OKONLY;
		ArrayList<SureFormData> exported = new ArrayList<>();
		int exportedCount = 0;
		ExportLog log = new ExportLog();
		for (TmtData template : templates.getList()) {
			FormExporter exporter = new FormExporter();
			exporter.setTmtData(template);
			ArrayList<SureFormData> forms = new ArrayList<>();
			for (SureFormData form : formsList.getForms()) {
				if (form.getTemplate() != template)
					continue;
				if (mode == ImportMode.IMPORT_MODE_UPLOAD_NOYELLOW && form.isPartial())
					continue;
				if (mode == ImportMode.IMPORT_MODE_UPLOAD_OKONLY && !form.isCompleted())
					continue;
				exporter.addForm(form);
				forms.add(form);
			}
			if (withDeleted) {
				for (SureFormData form : formsList.getDeletedForms()) {
					if (form.getTemplate() == template)
						exporter.addForm(form);
				}
			}
			if (exporter.getFormCount() == 0)
				continue;
			exporter.setName(template.buildFileName(Sure.getAppSettings().getCurrentUser(),
					exporter.getCompletedCount(), exporter.getFormCount()));
			try {
				if (!FormExporter.exportArray(template.getTemplateName(), exporter, log))
					return false;
			} catch (IOException e) {
				FileLogger.logErrorWithError("SureData", "uploadForms", e);
				log.writeToFile("Export failed: %s", e.toString());
				return false;
			}
			exported.addAll(forms);
			exportedCount += exporter.getFormCount();
		}
		if (exportedCount == 0)
			return true;
		formsList.removeForms(exported);
		if (withDeleted)
			formsList.clearDeletedForms();
		log.writeToFile("Exported forms: %d", exportedCount);
		return saveForms(null);
	}

	public static SureFormData getCurrentForm() {
		return currentForm;
	}

	public static void setCurrentForm(SureFormData form) {
		currentForm = form;
	}

	public static void setSignature(Bitmap sign, Bitmap background) {
		signature = sign;
		secondSignature = background;
	}

	public static Bitmap getSignature() {
		return signature;
	}

	public static Bitmap getSecondSignature() {
		return secondSignature;
	}

	public static Reason getReason(int code) {
		return templates.findReason(code);
	}

	/**
	 * The statistics of a project, or null when none were received.
	 */
	public static ProjectStats getProjectStats(String projectName) {
		return templates.findProject(projectName, false);
	}

	/**
	 * The statistics of a project, created when missing.
	 */
	public static ProjectStats findProjectStats(String projectName) {
		return templates.findProject(projectName, true);
	}

	/**
	 * Attachments of the templates that are not downloaded yet.
	 */
	public static ArrayList<Attachment> getAttachments() {
		ArrayList<Attachment> list = new ArrayList<>();
		for (TmtData template : templates.getList())
			list.addAll(template.getUnflaggedAttachments());
		return list;
	}

	/**
	 * The other attachments than getAttachments: those the templates use that are downloaded; the
	 * purge keeps their files (it compares their file names, which a pending one lacks).
	 */
	public static ArrayList<Attachment> getOtherAttachments() {
		ArrayList<Attachment> list = new ArrayList<>();
		for (TmtData template : templates.getList())
			list.addAll(template.getFlaggedAttachments());
		return list;
	}

	/**
	 * The downloaded attachments as remembered by the templates store.
	 */
	public static ArrayList<Attachment> getTemplateAttachments() {
		return templates.getAttachments();
	}

	public static void setAttachments(ArrayList<Attachment> attachments) {
		templates.setAttachments(attachments);
	}

	public static void installRussianPack(ActionCallback then) {
		installPack(RUSSIAN_PACK, RUSSIAN_PACK_FILES, then);
	}

	public static void installEnglishPack(ActionCallback then) {
		installPack(ENGLISH_PACK, ENGLISH_PACK_FILES, then);
	}

	/**
	 * Copies the demo templates into the Sure directory, where the offline import reads them, and
	 * then runs the given command.
	 */
	private static void installPack(int[] resources, String[] fileNames, ActionCallback then) {
		for (int i = 0; i < resources.length; i++) {
			File file = new File(Sure.getSureDir(), fileNames[i]);
			InputStream in = null;
			OutputStream out = null;
			try {
				in = Sure.getAppResources().openRawResource(resources[i]);
				out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			} catch (IOException e) {
				FileLogger.logErrorWithError("SureData", "Installing demo template " + fileNames[i], e);
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
					FileLogger.logErrorWithError("SureData", "Installing demo template " + fileNames[i], e);
				}
			}
		}
		if (then != null)
			then.onAction();
	}
}
