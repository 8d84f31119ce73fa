/*
 * Builds a list of files to process by scanning folders with prefix, suffix and exclusion filters,
 * keeping a running byte total of what scans add, and offers static helpers that delete matching
 * files and parse names. The scan methods funnel into scanRecursive, which matches and recurses
 * from inside a listFiles filter. addAllFrom and addCompressed merge another collector's list and
 * total into this one, the latter first gzipping large files. The counting and summing methods
 * then parse numbers out of listed names such as 17_5-300.arr.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;

import quanolin.sure.app.Sure;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FileCollector {

	/** Files total size */
	long totalSize = 0;

	/** Files to process */
	private ArrayList<File> files = new ArrayList<>();

	/**
	 * An empty suffix array matches every name; matching is case-sensitive.
	 */
	private static boolean endsWithAny (String fileName, String[] suffixes) {
		if (suffixes.length == 0) {
			return true;
		}

		for (int i = 0; i < suffixes.length; ++i) {
			if (fileName.endsWith(suffixes[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * When recursive is set, subfolders are emptied and removed from inside the filter while
	 * listing; matching files are deleted afterwards. The prefix is matched against the name as
	 * is, the suffixes against the lowercased name, and exclusions against the absolute path. The
	 * count covers only files deleted directly in folder, since counts from the nested calls are
	 * dropped. A null listing (missing folder or not a directory) throws in the loop and yields 0.
	 */
	public static int deleteFiles(final File folder, final String prefix, final String[] suffixes, final boolean recursive, final ArrayList<String> exclude) {
		try {
			int count = 0;

			File[] files = folder.listFiles(new FileFilter() {
				@SuppressLint("DefaultLocale")
				public boolean accept(File file) {
					String filelow = file.getName().toLowerCase();

					if (file.isDirectory()) {
						if (recursive) {
							deleteFiles(file, prefix, suffixes, recursive, exclude);
							// Succeeds only once the folder is empty, so a folder still holding
							// unmatched or excluded files stays.
							file.delete();
						}
					} else {
						if (file.getName().startsWith(prefix)) {
							if (endsWithAny(filelow, suffixes)) {
								if (exclude == null || !exclude.contains(file.getAbsolutePath())) {
									return true;
								}
							}
						}
					}

					return false;
				}
			});

			// delete files found
			for (File f : files) {
				if (f.delete()) {
					count++;
				}
			}

			return count;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	public static int deleteBySuffix(String path, final String suffix, final boolean recursive) {
		File folder = new File(path);
		return deleteFiles(folder, "", new String[] { suffix }, recursive, null);
	}

	public static int deleteBySuffixes(String path, final String[] suffix, final boolean recursive) {
		File folder = new File(path);
		return deleteFiles(folder, "", suffix, recursive, null);
	}

	/**
	 * Returns the text between the last underscore and the last dot, e.g. log_12.txt gives 12;
	 * a.b_c gives null because its underscore follows the dot, as does a name lacking either
	 * character.
	 */
	public static String getUnderscoreSegment(String s) {
	    int lastU = s.lastIndexOf('_');
	    int lastDot = s.lastIndexOf('.');

	    if (lastU != -1 && lastDot != -1 && lastU < lastDot) { // the underscore must come before the dot
	        return s.substring(lastU + 1, lastDot);
	    }

	    return null;
	}
	
	/**
	 * The extension is the text after the last dot, compared ignoring case, so a.ARR matches arr;
	 * with no entries given the result is false.
	 */
	public static boolean hasExtension(String fileName, String... ext) {
		// names without a dot have an empty extension
		int ipos = fileName.lastIndexOf('.');
		String extension = ipos == -1 ? "" : fileName.substring(ipos + 1);

		for (String ex : ext) {
			if (extension.equalsIgnoreCase(ex)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Add a specific file to list of files to process
	 */
	public void addPath(String path) {
		if (path != null) {
			files.add(new File(path));
		}
	}

	/**
	 * Append file list
	 */
	public void addAllFrom(FileCollector f) {
		files.addAll(f.getFiles());
		totalSize += f.getTotalSize();
	}

	/**
	 * With compress set, each file of f over 204800 bytes that is not already .gz is gzipped
	 * beside itself and its slot in f's own list is replaced, so f changes too. The total added is
	 * f's recorded total, not the compressed sizes.
	 */
	public void addCompressed(FileCollector f, boolean compress) {
		if (compress) {
			ArrayList<File> files = f.getFiles();

			for (int i = 0; i < files.size(); i++) {
				File file = f.getFiles().get(i);

				// compress only files larger than 200 KB
				if (file.length() <= 200 * 1024) {
					continue;
				}

				String filename = file.getName();
				int dotIndex = filename.lastIndexOf('.');
				
				// With no dot the extension is empty, so notes becomes notes_<id>_<time>.gz.
				if (dotIndex == -1) {
					dotIndex = filename.length();
				}
				
				String ext = filename.substring(dotIndex);

				if (ext.equalsIgnoreCase(".gz")) {
					// skip .gz files
					continue;
				}

				// For example data.txt becomes data_<id>_<time>.txt.gz in the same folder.
				File compFile = new File(
						file.getParent(),
						String.format("%s_%s_%s%s.gz",
								filename.substring(0, dotIndex),
								Sure.getAppSettings().getCurrentDeviceId(),
								Sure.formatNow(),
								filename.substring(dotIndex)));

				// The list slot is swapped only on success; on failure gzipFile removes the
				// partial .gz and the original entry stays.
				if (FileHelper.gzipFile(file, compFile)) {
					if (file.getName().equalsIgnoreCase("sure.log")) {
						// rename log to backup instead of delete
						file.renameTo(new File(Sure.buildBackupFileName("backup", file)));
					}

					// delete original
					file.delete();

					// put back changed file to the list to replace entry for original file
					files.set(i, compFile);
				}
			}
		}

		// add to zip files
		files.addAll(f.getFiles());
		totalSize += f.getTotalSize();
	}

	public void scan(File dir, String prefix, String suffix, final boolean recursive) {
		scanFiltered(dir, prefix, suffix, recursive, null, null);
	}

	public void scanFiltered(File dir, String prefix, String suffix,
							 final boolean recursive, final ArrayList<String> dexclude, final ArrayList<String> fexclude) {
		// A null suffix becomes an empty array, which matches every name.
		final String[] suf = suffix == null ? new String[0] : new String[] { suffix };
		scanRecursive(dir, prefix, suf, recursive, dexclude, fexclude);
	}

	/**
	 * Add all files in a directory matching specified extension to list of files to process
	 */
	public void scanByName(File folder, String prefix, final boolean recursive) {
		// Forwards its argument as the single suffix with an empty prefix.
		scanFiltered(folder, "", prefix, recursive, null, null);
	}

	/**
	 * Matching files are added and their lengths summed inside the listFiles filter, and
	 * subfolders are scanned by a nested call from that filter, so their files land before the
	 * current folder's own. Prefix and suffixes are compared with the lowercased name, so they
	 * must be lowercase to match. Folder exclusions compare the bare folder name at any depth;
	 * file exclusions compare the absolute path. A null listing throws inside Collections.addAll
	 * and is swallowed.
	 */
	public void scanRecursive(File folder, final String prefix, final String[] suffixes,
			final boolean recursive, final ArrayList<String> dexclude, final ArrayList<String> fexclude) {

		try {
			/*
			 * List all files matching criteria
			 */
			Collections.addAll(files, folder.listFiles(new FileFilter() {
				@SuppressLint("DefaultLocale")
				public boolean accept(File file) {
					String filelow = file.getName().toLowerCase();

					if (file.isDirectory()) {
						if (recursive && (dexclude == null || (dexclude != null && !dexclude.contains(file.getName())))) {
							scanRecursive(file, prefix, suffixes, recursive, dexclude, fexclude);
						}
					} else {
						if (filelow.startsWith(prefix)) {
							if (endsWithAny(filelow, suffixes)) {
								if (fexclude == null || !fexclude.contains(file.getAbsolutePath())) {
									totalSize += file.length();

									return true;
								}
							}
						}
					}

					return false;
				}
			}));
		} catch (NullPointerException e) {
		}
	}

	public void scanDir(String path, String suffix, final boolean recursive) {
		File folder = new File(path);
		scanFiltered(folder, "", suffix, recursive, null, null);
	}

	public void scanDirs(String path, final String[] suffix, final boolean recursive) {
		File folder = new File(path);
		scanRecursive(folder, "", suffix, recursive, null, null);
	}

	public void scanDirsExcluding(String path, final String[] suffix, final boolean recursive, ArrayList<String> fexclude) {
		File folder = new File(path);
		scanRecursive(folder, "", suffix, recursive, null, fexclude);
	}

	public void scanDirsFiltered(String path, final String[] suffix, final boolean recursive,
			final ArrayList<String> dexclude, ArrayList<String> fexclude) {
		File folder = new File(path);
		scanRecursive(folder, "", suffix, recursive, dexclude, fexclude);
	}

	/**
	 * Clear file list
	 */
	public void clear() {
		files.clear();
		totalSize = 0;
	}

	/**
	 * Count the .arr files in the list
	 */
	public int countArrFiles() {
		int res = 0;

		for (File file : files) {
			if (hasExtension(file.getName(), "arr")) {
				res++;
			}
		}

		return res;
	}

	/**
	 * Get files in file collector
	 */
	public ArrayList<File> getFiles() {
		// Returns the live list, not a copy, so callers such as addCompressed change this
		// collector directly.
		return files;
	}

	/**
	 * Sum of _ARR files indexes before extension
	 */
	public int sumArrIndexes() {
		int res = 0;
		int ipos = 0;

		for (File file : files) {
			if (hasExtension(file.getName(), "arr")) {
				ipos = file.getName().lastIndexOf('.');

				if (ipos >= 0) {
					// Searching backwards from the dot, 17_5-300.arr yields 5-300, and the part
					// before the dash, 5, is added.
					ipos = file.getName().lastIndexOf('_', ipos);

					if (ipos >= 0) {
						try {
							String num = file.getName().substring(ipos + 1, file.getName().lastIndexOf('.'));
							
							// for file named in format <id>_<num>-<size>.arr
							int sep = num.indexOf('-');
							
							if (sep >= 0) {
								num = num.substring(0, sep);
							}
							
							// Names whose segment is not a number, such as a_b.arr, are skipped.
							res += Integer.parseInt(num);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Sum of _ARR files size after dash before extension
	 */
	public int sumArrIndexesAfterDash() {
		int res = 0;
		int ipos = 0;

		for (File file : files) {
			if (hasExtension(file.getName(), "arr")) {
				ipos = file.getName().lastIndexOf('.');

				if (ipos >= 0) {
					ipos = file.getName().lastIndexOf('_', ipos);

					if (ipos >= 0) {
						try {
							String num = file.getName().substring(ipos + 1, file.getName().lastIndexOf('.'));
							
							// for file named in format <id>_<num>-<size>.arr
							int sep = num.indexOf('-');
							
							if (sep >= 0) {
								// Only names with a dash add anything; 17_5-300.arr adds 300.
								res += Integer.parseInt(num.substring(sep + 1));
							}
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}

		return res;
	}

	public long getTotalSize() {
		return totalSize;
	}
}
