package quanolin.sure.utils;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Attachment;
import quanolin.sure.data.ClsData;
import quanolin.sure.data.CommonData;
import quanolin.sure.data.ProjectStats;
import quanolin.sure.data.Question;
import quanolin.sure.data.Reason;
import quanolin.sure.data.SureData;
import quanolin.sure.data.TmtData;
import quanolin.sure.data.TmtFileReader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The templates of the Sure directory with what belongs to them: the reasons of the common file,
 * the code tables, the project quota statistics and the list of downloaded attachments. The whole
 * object is stored by SureData, so a restart does not parse the files again.
 *
 * Files in the Sure directory: templates end with ".tmt", code tables with ".cls". The common
 * files (fetched with "common:" from the server) are the reasons file, the options file and the
 * quota statistics file. Forms exported for upload (".arr", ".qstat", "info_*.dat") and logs stay
 * until they are sent.
 */
public class TemplatesHelper implements Serializable {
	private static final long serialVersionUID = 3381772065430151296L;

	public static final String COMMON_FILE = "common.dat";
	public static final String OPTIONS_FILE = "options.dat";
	public static final String QUOTA_STATS_FILE = "quotastats.dat";
	public static final String TEMPLATE_EXT = ".tmt";
	public static final String CODE_TABLE_EXT = ".cls";

	private ArrayList<TmtData> templates = new ArrayList<>();
	private CommonData commonData = new CommonData();
	private HashMap<String, ClsData> codeTables = new HashMap<>();
	private LinkedHashMap<String, ProjectStats> projects = new LinkedHashMap<>();
	private ArrayList<Attachment> attachments = new ArrayList<>();
	private boolean modified;

	// counts of the last load, reported by TemplatesImportTask
	private transient int uploadedCount;
	private transient int newerVersionCount;

	public static boolean isCommonFile(String name) {
		return name.equalsIgnoreCase(COMMON_FILE) || name.equalsIgnoreCase(OPTIONS_FILE)
				|| name.equalsIgnoreCase(QUOTA_STATS_FILE);
	}

	/**
	 * Local files a sync must not delete: exported forms, quota status and info files waiting for
	 * upload, and logs.
	 */
	public static boolean isProtected(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".arr") || lower.endsWith(".qstat") || lower.endsWith(".log")
				|| lower.startsWith("info_") && lower.endsWith(".dat");
	}

	public static boolean isTemplateFile(String name) {
		return name.toLowerCase().endsWith(TEMPLATE_EXT);
	}

	public ArrayList<TmtData> getList() {
		return templates;
	}

	public int getCount() {
		return templates.size();
	}

	public ArrayList<String> getNames() {
		ArrayList<String> names = new ArrayList<>();
		for (TmtData template : templates)
			names.add(template.getTemplateName());
		return names;
	}

	public TmtData find(String templateName) {
		for (TmtData template : templates) {
			if (template.getTemplateName().equals(templateName))
				return template;
		}
		return null;
	}

	public ArrayList<Reason> getReasons(int statusCode) {
		return commonData.filterReasonsByType(statusCode);
	}

	public Reason findReason(int code) {
		return commonData.findReasonById(code);
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Projects are created on first request, since quota plans and statistics may arrive before
	 * any template names the project.
	 */
	public ProjectStats findProject(String projectName, boolean create) {
		ProjectStats stats = projects.get(projectName);
		if (stats == null && create) {
			stats = new ProjectStats(projectName);
			projects.put(projectName, stats);
		}
		return stats;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<Attachment> attachments) {
		this.attachments = attachments;
		modified = true;
	}

	/**
	 * Remembers a downloaded attachment, so it is found again when the template is read anew.
	 */
	public void saveAttachment(Attachment attachment) {
		int index = attachments.indexOf(attachment);
		if (index < 0)
			attachments.add(attachment);
		else
			attachments.set(index, attachment);
		modified = true;
	}

	public void removeFile(File file) {
		for (int i = attachments.size() - 1; i >= 0; i--) {
			String fileName = attachments.get(i).getFilename();
			if (fileName != null && fileName.equalsIgnoreCase(file.getAbsolutePath())) {
				attachments.remove(i);
				modified = true;
			}
		}
	}

	/**
	 * Drops the quota plans of a project that the server no longer lists, from the project
	 * statistics and from the templates linked to that project.
	 */
	public void updateProjectPlans(String projectName, ArrayList<String> planNames) {
		ProjectStats stats = projects.get(projectName);
		if (stats != null)
			stats.retainQuotaPlans(planNames);
		for (TmtData template : templates) {
			if (template.isQuotaPlanIsProject() && template.getQuotaPlanProjectName().equals(projectName))
				template.removeUnlistedQuotaPlans(planNames);
		}
		modified = true;
	}

	public int getUploadedCount() {
		return uploadedCount;
	}

	/**
	 * Template files that need a newer version of the app.
	 */
	public int getTemplateCount() {
		return newerVersionCount;
	}

	public int getFormCount() {
		return SureData.getFormsList().getFormsCount();
	}

	/**
	 * Reads the common files of the Sure directory: the reasons, the server options and the code
	 * tables.
	 */
	public void prepare() {
		File dir = Sure.getSureDir();
		File common = new File(dir, COMMON_FILE);
		if (common.exists()) {
			CommonData data = new CommonData();
			if (TmtFileReader.readCommonFile(common.getAbsolutePath(), data) >= 0) {
				commonData = data;
				modified = true;
			}
		}
		File options = new File(dir, OPTIONS_FILE);
		if (options.exists())
			TmtFileReader.readOptionsFile(options);
		HashMap<String, ClsData> tables = new HashMap<>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().toLowerCase().endsWith(CODE_TABLE_EXT))
					continue;
				ClsData cls = new ClsData();
				if (cls.load(file.getAbsolutePath(), cls))
					tables.put(cls.getName(), cls);
			}
		}
		codeTables = tables;
	}

	/**
	 * After a sync that fetched only the common files.
	 */
	public void refresh() {
		prepare();
		resolveCodeTables();
	}

	/**
	 * Reads every template file of the Sure directory. A template read before keeps its quota
	 * counts, used phones and downloaded attachments; templates whose file is gone are dropped.
	 * The saved forms are linked to the new template objects. The quota statistics are read last,
	 * because they are matched to the templates by name.
	 */
	public void load() {
		uploadedCount = 0;
		newerVersionCount = 0;
		ArrayList<TmtData> list = new ArrayList<>();
		File[] files = Sure.getSureDir().listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (!isTemplateFile(file.getName()))
					continue;
				TmtData template = new TmtData();
				int state = TmtFileReader.readTmtFile(file.getAbsolutePath(), template);
				if (state == 1) {
					newerVersionCount++;
					continue;
				}
				if (state != 0)
					continue;
				TmtData old = find(template.getTemplateName());
				if (old != null && old.equals(template) && old.getAttachments().equals(template.getAttachments())) {
					// unchanged file and attachment list: the loaded object keeps all its state
					list.add(old);
					continue;
				}
				if (old != null) {
					template.mergeQuotaPlans(old);
					template.mergePhoneList(old);
				}
				for (Attachment attachment : template.getAttachments()) {
					int index = attachments.indexOf(attachment);
					if (index >= 0 && attachments.get(index).isFileAvailable())
						attachment.setFilename(attachments.get(index).getFilename(), false);
				}
				LocalPersistence.saveTemplateBackup(file, template.getTemplateName());
				list.add(template);
				uploadedCount++;
			}
		}
		templates = list;
		modified = true;
		File stats = new File(Sure.getSureDir(), QUOTA_STATS_FILE);
		if (stats.exists())
			TmtFileReader.readQuotaStatsFile(stats.getAbsolutePath());
		resolveCodeTables();
		SureData.getFormsList().linkTemplates(templates);
	}

	private void resolveCodeTables() {
		for (TmtData template : templates) {
			for (Question question : template.getQuestions())
				question.resolveCls(codeTables);
		}
	}
}
