/*
 * Runs a background exchange with an XML-RPC sync server: it uploads local data, log and media
 * files, asks the server to import them, mirrors the server's file list into the Sure directory,
 * and refreshes quota-plan and used-phone data in the loaded templates. doInBackground chooses a
 * flow from how the task was built: a development upload of one zip, a quota refresh for a single
 * template, a local-only load when login is skipped, or the full exchange between ConnectStart and
 * ConnectFinish calls. Helpers report failure as false or -1 after handleException has stored a
 * message in error and updated the class-wide errorCode, so chained && steps stop at the first
 * failure. Files travel whole or in MD5-checked parts of 262144 bytes.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import quanolin.sure.app.Sure;
import quanolin.sure.data.ProjectStats;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.data.QuotaPlanList;
import quanolin.sure.data.SureData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

/**
 * doInBackground returns 0 on success and -1 on failure, except in the skip-login flow, where it
 * returns the value of ProgressTask's own doInBackground.
 */
public class TemplatesImportTask extends ProgressTask
{
	/**
	 * Created in doInBackground for the chosen flow. Every RPC helper below reads it, so none of
	 * them may run before it is set.
	 */
	private XMLRPCClient rpcClient;

	/**
	 * Sums of the numbers taken from the names of sent .arr files. uploadFiles fills them and
	 * sendConnectFinish reports them.
	 */
	private int arrTotal;
	private int arrSecondTotal;
	/**
	 * Number of .arr files that uploadFiles actually sent.
	 */
	private int arrFileCount;
	private int totalTemplates;
	private int totalForms;
	private int uploadedCount;
	/**
	 * Counts sent files with a jpg, 3gp, png or bmp extension. This is not the number of files in
	 * mediaFiles.
	 */
	private int mediaFileCount;

	/**
	 * Bit mask from the ConnectStart reply. Bit 1 adds backups to uploadExtraFiles, bit 2 adds
	 * logs, bit 4 deletes .bin/.tmt backups after the upload and bit 8 deletes .txt logs.
	 * sendConnectStart and sendInfo zero it first, so a failed call leaves no request behind.
	 */
	private int syncFlags;

	/**
	 * A non-null value selects the quota-only flow in doInBackground. No files are collected for
	 * it.
	 */
	private TmtData singleTemplate;
	private String planName;

	private boolean progressEnabled;

	/**
	 * Null in the first two constructors. Only the skip-login and regular flows dereference it.
	 */
	private final TemplatesHelper templates;
	private boolean skipLogin;

	/**
	 * The single-template constructor leaves this default in place. doInBackground checks for the
	 * development mode before it checks singleTemplate.
	 */
	private SureData.ImportMode importMode = SureData.ImportMode.IMPORT_MODE_UPLOAD_ALL;

	/**
	 * Read by sendConnectStart, uploadFiles and sendConnectFinish, so it must be set before the
	 * task runs.
	 */
	private boolean sendMedia = false;

	/**
	 * Both are static, so every instance shares them. A new task sees the values left by the last
	 * one until a successful ConnectStart, ConnectFinish or SendInfo clears them. errorCode counts
	 * connection failures in a row and is 2 after a rejected login.
	 */
	private static int errorCode = 0;
	private static int httpStatus = 0;

	/**
	 * Filled by collectFiles. infoFiles is always uploaded, mediaFiles only when sendMedia is set,
	 * and logFiles goes in through addCompressed.
	 */
	private FileCollector mediaFiles = new FileCollector();
	private FileCollector infoFiles = new FileCollector();
	private FileCollector logFiles = new FileCollector();
	/**
	 * Names passed to scanDirsExcluding when media files are collected. It is null for the
	 * single-template constructor, and isUnfiltered reports whether it is null.
	 */
	private ArrayList<String> fileFilter;

	// development import
	public TemplatesImportTask(String notificationTitle, String notificationText)
	{
		super(notificationTitle, notificationText);
		progressEnabled = true;
		templates = null;
		skipLogin = false;
		// In this mode doInBackground takes the zip-archive path before it looks at singleTemplate
		// or templates, so leaving templates null is harmless.
		importMode = SureData.ImportMode.IMPORT_MODE_UPLOAD_DEV;
	}

	// single template
	public TemplatesImportTask(String notificationTitle, String notificationText, TmtData singleTemplate, String planName)
	{
		super(notificationTitle, notificationText);
		progressEnabled = true;
		templates = null;
		skipLogin = false;
		this.singleTemplate = singleTemplate;
		// Passed to fetchQuotaPlans as the plan filter. A non-empty name stops that method from
		// pruning plans.
		this.planName = planName;
		fileFilter = null;
	}

	// regular import
	public TemplatesImportTask(String notificationTitle, String notificationText, TemplatesHelper templates, boolean skipLogin,
			SureData.ImportMode importMode, ArrayList<String> filter)
	{
		super(notificationTitle, notificationText);
		progressEnabled = true;
		this.templates = templates;
		this.skipLogin = skipLogin;
		this.importMode = importMode;
		fileFilter = filter;
		// Runs in the constructor, so the collected file set and getMediaBytes reflect the disk at
		// construction time. importMode and fileFilter are assigned first because collectFiles
		// reads both.
		collectFiles();
	}

	/**
	 * Sends the collected files one at a time and updates the counters that ConnectFinish reports.
	 * A file is removed only after it has been sent. Returns false on cancellation or on any
	 * exception, and the exception has already been turned into error by then.
	 */
	private boolean uploadFiles()
	{
		try
		{
			FileCollector files = new FileCollector();
			files.addAllFrom(infoFiles);

			if (sendMedia)
				files.addAllFrom(mediaFiles);

			files.addCompressed(logFiles, true);

			// Running byte count of the earlier files, passed to sendFile for overall progress.
			long sent = 0;
			int index = 0;
			for (File file : files.getFiles())
			{
				// false from sendFile means the task was cancelled. The loop stops, and the files
				// not yet sent stay on disk.
				if (!sendFile(file, index, files.getFiles().size(), sent, files.getTotalSize()))
					return false;

				if (FileCollector.hasExtension(file.getName(), "arr"))
				{
					arrFileCount += 1;

					// Reads the number or number pair between the last '_' and the extension. For
					// "data_12-5.arr" the text is "12-5", so 12 goes to arrTotal and 5 to
					// arrSecondTotal. For "data_7.arr" only arrTotal grows, by 7. A name without
					// '_' is only counted.
					int indexOfDot = file.getName().lastIndexOf('.');
					int start = file.getName().lastIndexOf('_', indexOfDot);
					if (start >= 0)
					{
						try
						{
							int indexOfDash = file.getName().substring(start + 1, indexOfDot).indexOf('-');
							if (indexOfDash >= 0)
							{
								// If the first part parses but the second does not, the first part
								// has already been added before the NumberFormatException is
								// swallowed.
								arrTotal += Integer.parseInt(file.getName().substring(start + 1, start + 1 + indexOfDash));
								arrSecondTotal += Integer.parseInt(file.getName().substring(start + 1 + indexOfDash + 1, indexOfDot));
							}
							else
								arrTotal += Integer.parseInt(file.getName().substring(start + 1, indexOfDot));
						}
						catch (NumberFormatException ex)
						{
						}
					}
				}
				else if (FileCollector.hasExtension(file.getName(), "jpg", "3gp", "png", "bmp"))
				{
					mediaFileCount += 1;
				}

				sent += file.length();

				// The main log is renamed to a backup name rather than deleted. Every other sent
				// file is deleted.
				if (file.getName().equalsIgnoreCase("sure.log"))
					file.renameTo(new File(Sure.buildBackupFileName("backup", file)));
				else
					file.delete();

				++index;
			}

			FileLogger.logInfoToFile("TemplatesImportTask", "Sent files: " + index);

			return true;
		}
		catch (Exception ex)
		{
			// Every failure, including exceptions thrown by sendFile, ends here and is reported as
			// false.
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return false;
		}
	}

	/**
	 * Development upload. It gathers backups, logs, .log files and images, plus two exported lists
	 * when exportToStorage succeeds, zips them into one file and sends it. If zipping fails, the
	 * files go individually. The exported lists and the zip are removed whatever the outcome.
	 */
	private boolean uploadZipArchive()
	{
		String zipName = null;
		FileCollector files = new FileCollector();
		FileCollector extraFiles = new FileCollector();

		try
		{
			// Only the two exported list files go into extraFiles, because they exist just for
			// this upload and are deleted afterwards.
			if (SureData.exportToStorage(true))
			{
				files.addPath(Sure.getRootDir() + "SureFormsListValTemplateHelper");
				files.addPath(Sure.getRootDir() + "SureFormsListValFormsList");
				extraFiles.addPath(Sure.getRootDir() + "SureFormsListValTemplateHelper");
				extraFiles.addPath(Sure.getRootDir() + "SureFormsListValFormsList");
			}

			files.scanDirs(Sure.getBackupDir(""), new String[] { ".bin", ".tmt" }, true);
			files.scanDirs(Sure.getLogDir(), new String[] { ".txt", ".log" }, true);
			files.scanDirs(Sure.getInternalLogDir(), new String[] { ".txt", ".log" }, true);
			files.scanByName(Sure.getSureDir(), ".log", false);
			files.scanDirs(Sure.getImageDir(), new String[] { ".png", ".jpg" }, false);

			// Nothing to send counts as success, and the finally block still runs.
			if (files.getFiles().size() == 0)
				return true;

			zipName = Sure.getRootDir() + String.format("upload_%s_%s.zip", Sure.getAppSettings().getCurrentUser(), Sure.formatNow());
			// On success only the zip is sent. On failure zipName is cleared so that the finally
			// block does not try to delete a zip that was never made, and the originals are sent
			// one by one.
			if (FileHelper.zipFiles(files, zipName, Sure.getRootDir()))
			{
				files = new FileCollector();
				files.getFiles().add(new File(zipName));
			}
			else
				zipName = null;

			long sent = 0;
			int index = 0;
			for (File file : files.getFiles())
			{
				if (!sendFile(file, index, files.getFiles().size(), sent, files.getTotalSize()))
					return false;

				sent += file.length();
				++index;
			}

			// The finally block deletes these again, so the exported lists are also removed when a
			// send fails.
			for (File file : extraFiles.getFiles())
				file.delete();

			return true;
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return false;
		}
		finally
		{
			if (zipName != null)
				new File(zipName).delete();

			for (File file : extraFiles.getFiles())
				file.delete();
		}
	}

	/**
	 * Uploads the backups and/or logs that the server asked for through syncFlags, zipped when
	 * possible, and then applies the server's deletion bits. With no flags set it does nothing and
	 * succeeds.
	 */
	private boolean uploadExtraFiles()
	{
		if (syncFlags == 0)
			return true;

		String zipName = null;

		try
		{
			FileCollector files = new FileCollector();
			if ((syncFlags & 1) != 0)
				files.scanDirs(Sure.getBackupDir(""), new String[] { ".bin", ".tmt" }, true);
			if ((syncFlags & 2) != 0)
			{
				files.scanDirs(Sure.getLogDir(), new String[] { ".txt", ".log" }, true);
				files.scanDirs(Sure.getInternalLogDir(), new String[] { ".txt", ".log" }, true);
			}

			// Even with nothing to upload, deleteSentFiles still applies bits 4 and 8.
			if (files.getFiles().size() == 0)
			{
				deleteSentFiles();
				return true;
			}

			FileCollector zipFiles = null;
			zipName = Sure.getRootDir() + String.format("upload_%s_%s.zip", Sure.getAppSettings().getCurrentUser(), Sure.formatNow());
			// zipFiles keeps the original list so that the originals can be deleted after the zip
			// has been sent.
			if (FileHelper.zipFiles(files, zipName, Sure.getRootDir()))
			{
				zipFiles = files;
				files = new FileCollector();
				files.getFiles().add(new File(zipName));
			}
			else
				zipName = null;

			long sent = 0;
			int index = 0;
			for (File file : files.getFiles())
			{
				if (!sendFile(file, index, files.getFiles().size(), sent, files.getTotalSize()))
					return false;

				sent += file.length();

				if (zipName != null &&
						(((syncFlags & 4) != 0 && FileCollector.hasExtension(file.getName(), "bin", "tmt")) ||
						((syncFlags & 8) != 0 && FileCollector.hasExtension(file.getName(), "txt"))))
					file.delete();

				++index;
			}

			// 12 is bits 4 and 8 together. For syncFlags 5 (1|4), the backups are zipped and sent,
			// then their .bin/.tmt originals are deleted here. This runs only when a zip was made
			// and sent.
			if ((syncFlags & 12) != 0 && zipFiles != null)
			{
				for (File file : zipFiles.getFiles())
				{
					if (((syncFlags & 4) != 0 && FileCollector.hasExtension(file.getName(), "bin", "tmt")) ||
							((syncFlags & 8) != 0 && FileCollector.hasExtension(file.getName(), "txt")))
						file.delete();
				}
			}

			// Deletes by suffix across the directories, so it also removes matching files that
			// were not part of this upload.
			deleteSentFiles();

			FileLogger.logInfoToFile("TemplatesImportTask", "Sent extra files: " + index);

			return true;
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return false;
		}
		finally
		{
			// The zip is a temporary file and is removed whether the send succeeded or not.
			if (zipName != null)
				new File(zipName).delete();
		}
	}

	/**
	 * Sends one file. Files over 262144 bytes go as resumable parts through PostFileInfo and
	 * PostFilePart; smaller ones go in one PostFile call with up to three tries. Returns false
	 * only when cancelled. A checksum mismatch that survives the retries throws ChecksumException,
	 * and an empty part reply throws RuntimeException.
	 */
	private boolean sendFile(File file, int index, int total, long totalBytesSent, long totalBytes)
			throws ChecksumException, IOException, NoSuchAlgorithmException, XMLRPCException
	{
		// index is zero-based, so the first file shows as 0 of total.
		String text = String.format(Sure.getStringRes(R.string.sending_file), index, total, file.getName());

		reportProgress(text);

		RandomAccessFile rafFile = new RandomAccessFile(file, "r");
		try
		{

		// The arguments are this file's length, the bytes sent before it and the grand total.
		reportProgress(text, String.valueOf(file.length()), String.valueOf(totalBytesSent), String.valueOf(totalBytes));

		if (file.length() > 262144)
		{
			final int BUFFER_LENGTH = 262144;
			byte[] bytes = new byte[BUFFER_LENGTH];
			String checkSum = "";
			boolean sentBefore = false;
			int totalBytesWritten = 0;
			// at least one part is always posted
			boolean partPending = true;
			int retryNum = 3;
			// The reply is [byteCount, checksum, sentBefore]. The length and the modification time
			// in seconds are sent as int.
			Object response[] = (Object[]) rpcClient.call("PostFileInfo", Sure.getAppSettings().getCurrentUser(), file.getName(),
					(int) file.length(), (int) (file.lastModified() / 1000));
			Integer byteCount = (Integer) response[0];
			// Zero means the server holds nothing of this file, so the upload starts at offset 0.
			if (byteCount != 0)
			{
				// continue from the offset reported by the server
				totalBytesWritten = byteCount;
				checkSum = (String) response[1];
				sentBefore = (Boolean) response[2];
				// When the server gives a checksum and its offset is within the file, the local
				// prefix is hashed in buffer-sized reads and compared. For byteCount 600000 the
				// reads are 262144, 262144 and 75712 bytes. A match resumes at 600000 and a
				// mismatch seeks back to 0. Without a checksum the offset is trusted as given.
				if (!checkSum.equals("") && byteCount <= file.length())
				{
					FileHelper.Md5Hasher hasher = new FileHelper.Md5Hasher();
					int byteCountRead = 0;
					while (byteCountRead < byteCount)
					{
						int bytesRead = byteCountRead + BUFFER_LENGTH <= byteCount ? BUFFER_LENGTH : byteCount - byteCountRead;
						bytesRead = rafFile.read(bytes, 0, bytesRead);
						hasher.update(bytes, bytesRead);
						byteCountRead += bytesRead;
					}
					if (!hasher.hexDigest().equals(checkSum))
					{
						FileLogger.logInfoToFile("TemplatesImportTask", "Wrong Checksum. Restarting sending file '" + file.getName() + "'");
						byteCountRead = 0;
						rafFile.seek(0);
					}
					totalBytesWritten = byteCountRead;
				}
				else
					rafFile.seek(byteCount);

				// The server already holds the whole file, so nothing is posted.
				if (sentBefore)
				{
					rafFile.close();
					FileLogger.logInfoToFile("TemplatesImportTask", "Sent already: '" + file.getName() + "', len: " + file.length());
					return true;
				}
			}

			if (isCancelled())
			{
				rafFile.close();
				return false;
			}

			// partPending forces one pass even when the resume offset equals the length, so the
			// server still receives a final empty part with the last-part flag.
			while (totalBytesWritten < file.length() || partPending)
			{
				if (isCancelled())
				{
					rafFile.close();
					return false;
				}

				reportProgress(null, String.valueOf(totalBytesWritten), String.valueOf(totalBytesSent + totalBytesWritten));

				// A full buffer, except near the end. For a 600000-byte file the parts start at 0,
				// 262144 and 524288, and the last one holds 75712 bytes. At the end of the file
				// bytesToRead is 0 and an empty part is sent.
				int bytesToRead = totalBytesWritten + BUFFER_LENGTH <= file.length() ? BUFFER_LENGTH : (int) (file.length() - totalBytesWritten);
				int bytesRead = 0;
				if (bytesToRead > 0)
					bytesRead = rafFile.read(bytes, 0, bytesToRead);
				checkSum = FileHelper.md5Hex(bytes, bytesRead);
				// A short part is trimmed so that the payload matches the checksum computed over
				// bytesRead bytes.
				byte[] partBytes = bytesToRead != BUFFER_LENGTH ? Arrays.copyOf(bytes, bytesRead) : bytes;
				int nextPosition = totalBytesWritten + bytesRead;

				// The sixth argument marks the part that reaches the end of the file.
				String result = (String) rpcClient.call("PostFilePart", Sure.getAppSettings().getCurrentUser(), file.getName(), checkSum, partBytes,
					totalBytesWritten, nextPosition == file.length(), (int) (file.lastModified() / 1000));
				if (result.equals(""))
				{
					rafFile.close();
					throw new RuntimeException(Sure.getStringRes(R.string.error_sending_file) + " " + file.getName());
				}
				if (result.equals("2"))
				{
					// restart from the beginning of the file
					totalBytesWritten = 0;
					partPending = false;
					rafFile.seek(0);
				}
				else if (result.equals("1") || !checkSum.equals(result))
				{
					if (--retryNum <= 0)
					{
						rafFile.close();
						throw new ChecksumException(file.getName(), result, checkSum);
					}
					rafFile.seek(totalBytesWritten);
					continue;
				}
				else
				{
					totalBytesWritten = nextPosition;
					partPending = false;
				}
				// The retry budget refills after each accepted part or restart.
				retryNum = 3;
			}

			rafFile.close();
			FileLogger.logInfoToFile("TemplatesImportTask", "Sent in parts: '" + file.getName() + "', len: " + file.length());
			return true;
		}

		// Small files are read into memory at once. A short read trims the array so that the
		// checksum and payload cover only the bytes actually read.
		byte[] bytes = new byte[(int) file.length()];
		int len = rafFile.read(bytes);
		rafFile.close();
		if (len != file.length())
			bytes = Arrays.copyOf(bytes, len);
		String checksum = FileHelper.md5Hex(bytes, len);
		String checkSum = null;
		// The server returns its checksum of what it stored, and a match ends the loop. After
		// three mismatches the last server value is reported in the exception.
		for (int i = 3; i > 0; --i)
		{
			checkSum = (String) rpcClient.call("PostFile", Sure.getAppSettings().getCurrentUser(), file.getName(), checksum, bytes,
					(int) (file.lastModified() / 1000));
			if (checksum.equals(checkSum))
			{
				reportProgress(null, String.valueOf(file.length()), String.valueOf(totalBytesSent + file.length()));
				FileLogger.logInfoToFile("TemplatesImportTask", "Sent: '" + file.getName() + "', len: " + file.length());
				return true;
			}
		}

		throw new ChecksumException(file.getName(), checkSum, checksum);
		}
		finally
		{
			// Closes the file on every path, including the returns and throws above.
			rafFile.close();
		}
	}

	/**
	 * Reports app and device details under the fallback login. A 401 reply sets httpStatus, and
	 * success clears the shared error state.
	 */
	private boolean sendInfo()
	{
		syncFlags = 0;

		try
		{
			Object[] params = { "Android " + Sure.getAppLabel(), Sure.getVersionName(), Sure.getAppSettings().getCurrentUser(),
					Sure.getConnectionType() + 1, Sure.getDeviceName(), Sure.getDeviceSerial(), Sure.getAndroidId(),
					Sure.getBuildSerial() };
			rpcClient.callEx("SendInfo", params);
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			if (ex.getMessage() != null && ex.getMessage().startsWith("HTTP status code: 401"))
				httpStatus = 401;
			return false;
		}

		resetErrors();
		return true;
	}

	/**
	 * Asks the server to import what this user has uploaded. Failures are converted by
	 * handleException.
	 */
	private boolean sendImportRequest()
	{
		try
		{
			rpcClient.call("Import", Sure.getAppSettings().getCurrentUser());
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return false;
		}

		return true;
	}

	/**
	 * Clears the shared static error state, which is visible to all instances.
	 */
	private void resetErrors()
	{
		errorCode = 0;
		httpStatus = 0;
	}

	private XMLRPCClient createDefaultClient(String url)
	{
		// Uses the current user name and the app user id as the credential pair.
		return createClient(url, Sure.getAppSettings().getCurrentUser(), Sure.getAppUserId());
	}

	/**
	 * Returns null when the constructor throws. The url is passed as extra, so an
	 * IllegalArgumentException becomes an invalid-address message naming it.
	 */
	private XMLRPCClient createClient(String url, String username, String password)
	{
		XMLRPCClient client;

		try
		{
			client = new XMLRPCClient(url, username, password);
		}
		catch (Exception ex)
		{
			handleException(ex, url);
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return null;
		}

		return client;
	}

	/**
	 * Reports the counts gathered while uploading: .arr files, both .arr sums and media files
	 * sent. Media mode is sent as 1 when sendMedia is set, otherwise 2.
	 */
	private boolean sendConnectFinish()
	{
		try
		{
			Object[] params = { "Android Sure", Sure.getVersionName(), Sure.getAppSettings().getCurrentUser(), sendMedia ? 1 : 2,
					Sure.getConnectionType() + 1, arrFileCount, arrTotal, arrSecondTotal, mediaFileCount};
			rpcClient.callEx("ConnectFinish", params);
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return false;
		}

		resetErrors();
		return true;
	}

	/**
	 * Opens the exchange with counts computed from the collected files before any upload. The
	 * first element of the reply, when it is an Integer, becomes syncFlags; any other reply leaves
	 * the flags at 0.
	 */
	private boolean sendConnectStart()
	{
		syncFlags = 0;
		httpStatus = 0;

		try
		{
			Object[] params = { "Android Sure", Sure.getVersionName(), Sure.getAppSettings().getCurrentUser(), sendMedia ? 1 : 2,
					Sure.getConnectionType() + 1, infoFiles.countArrFiles(),
					infoFiles.sumArrIndexes(), infoFiles.sumArrIndexesAfterDash(), sendMedia ? mediaFiles.getFiles().size() : 0,
					Sure.getDeviceName(), Sure.getDeviceSerial(), Sure.getAndroidId(), Sure.getBuildSerial() };
			Object[] rpcResult = (Object[]) rpcClient.callEx("ConnectStart", params);
			if (rpcResult != null && rpcResult.length > 0 && rpcResult[0] instanceof Integer)
				syncFlags = (Integer)rpcResult[0];
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			if (ex.getMessage() != null && ex.getMessage().startsWith("HTTP status code: 401"))
				httpStatus = 401;
			return false;
		}

		resetErrors();
		return true;
	}

	/**
	 * Applies the server's deletion bits by suffix across whole directories: bit 4 for backups and
	 * bit 8 for .txt logs.
	 */
	private void deleteSentFiles()
	{
		if ((syncFlags & 4) != 0)
			FileCollector.deleteBySuffixes(Sure.getBackupDir(""), new String[] { ".bin", ".tmt" }, true);
		if ((syncFlags & 8) != 0)
		{
			FileCollector.deleteBySuffix(Sure.getLogDir(), ".txt", true);
			FileCollector.deleteBySuffix(Sure.getInternalLogDir(), ".txt", true);
		}
	}

	/**
	 * Downloads quota-plan counts for one template and merges them into the template's plan list,
	 * or into a shared project's list. Returns 1 when anything changed, 0 when nothing did and -1
	 * on a bad reply or an error. An empty filterPlanName asks for all plans and enables pruning.
	 */
	private int fetchQuotaPlans(TmtData templateHeader, String filterPlanName)
	{
		String message = Sure.getStringRes(R.string.getting_quotaplan_qty);

		try
		{
			FileLogger.logDebug("TemplatesImportTask", "Getting quota plan qty for template '" + templateHeader.getTemplateName() +
					"', plan: '" + filterPlanName + "'");

			reportProgress(message);

			boolean modified = false;
			String projectName = "";
			Object[] plans;
			boolean isProject = false;
			int version = 1;
			Object info = rpcClient.call("GetQuotaPlanCount", Sure.getAppSettings().getCurrentUser(), templateHeader.getTemplateName(), filterPlanName);
			// A map reply carries version, project, isproject and plans. A bare array is the plans
			// alone and is read as version 1 with no project.
			if (info instanceof HashMap)
			{
				HashMap<String, Object> infoMap = (HashMap<String, Object>) info;
				version = (Integer)infoMap.get("version");
				projectName = (String)infoMap.get("project");
				isProject = (Boolean)infoMap.get("isproject");
				plans = (Object[])infoMap.get("plans");
			}
			else if (info instanceof Object[])
			{
				plans = (Object[]) info;
			}
			else
			{
				plans = null;
			}
			
			if (plans == null)
				return -1;

			if (templateHeader.setQuotaPlanProject(projectName, isProject))
				modified = true;

			ProjectStats projectStats = null;
			QuotaPlanList quotaPlanList;

			// Project plans live in a shared ProjectStats found by name, so one fetch updates
			// every template of that project.
			if (isProject)
			{
				FileLogger.logDebug("TemplatesImportTask", "Received quota plans for project: '" + projectName + "'");
				projectStats = SureData.findProjectStats(projectName);
				quotaPlanList = projectStats.getQuotaPlanList();
			}
			else
			{
				quotaPlanList = templateHeader.getQuotaPlanList();
			}

			ArrayList<String> existingPlans = null;
			// Only a full refresh collects plan names, and those names are used later to drop the
			// plans the server no longer lists.
			if (filterPlanName.length() == 0)
				existingPlans = new ArrayList<>();

			for (int k = 0; k < plans.length; ++k)
			{
				if (!(plans[k] instanceof HashMap))
					continue;

				HashMap<String, ?> planHash = (HashMap<String, ?>) plans[k];
				for (Object key : planHash.keySet())
				{
					if (!(key instanceof String))
						continue;

					String planName;
					Object[] qty;
					int code = 0;
					String comment = "";
					int flags = 0;

					// From version 2, each plan entry is a map under the key "plan" holding code,
					// name, comment, flags and qty, and other keys are skipped. In version 1 every
					// key is a plan name that maps straight to its qty array.
					if (version >= 2)
					{
						if (!key.equals("plan"))
							continue;

						HashMap<String, Object> planMap = (HashMap<String, Object>) planHash.get(key);
						code = (Integer) planMap.get("code");
						planName = (String) planMap.get("name");
						comment = (String) planMap.get("comment");
						flags = (Integer) planMap.get("flags");
						qty = (Object[]) planMap.get("qty");
					}
					else
					{
						planName = (String) key;
						qty = (Object[]) planHash.get(key);
					}

					// Project plans are updated without quotas and version 2 template plans with
					// the template's quotas. Version 1 template plans only receive counts.
					if (isProject)
					{
						if (quotaPlanList.updatePlan(new QuotaPlan(code, planName, comment, flags, null)))
							modified = true;
					}
					else if (version >= 2)
					{
						if (quotaPlanList.updatePlan(new QuotaPlan(code, planName, comment, flags, templateHeader.getQuotas())))
							modified = true;
					}

					// A plan with no counts is not added to existingPlans, and only needsPlanSync
					// can mark it modified.
					if (qty.length == 0)
					{
						if (quotaPlanList.needsPlanSync(planName) || modified)
							modified = true;
						continue;
					}

					if (existingPlans != null)
						existingPlans.add(planName);

					for (int i = 0; i < qty.length; ++i)
					{
						if (!(qty[i] instanceof HashMap))
							continue;

						// Each qty entry maps quota names to [planCounter, serverCounter].
						HashMap<String, Object[]> quotaHash = (HashMap<String, Object[]>) qty[i];
						for (String quotaName : quotaHash.keySet())
						{
							int planCounter = (Integer) quotaHash.get(quotaName)[0];
							int serverCounter = (Integer) quotaHash.get(quotaName)[1];
							FileLogger.logDebug("TemplatesImportTask", "Downloaded quota plan: '" + planName + "', quota: '" +
									quotaName + "', plan: " + planCounter + ", count: " + serverCounter);
							// An empty quota name carries plan-wide figures. {"": [-100, 7]} sets
							// only the unquoted server count to 7. {"": [50, 12]} sets the plan
							// total to 50 and the server total to 12. {"A": [10, 3]} sets the
							// counts of item A.
							if (quotaName.length() == 0)
							{
								if (planCounter == -100)
								{
									if (quotaPlanList.setPlanUnQuotedServerCount(planName, serverCounter))
										modified = true;
								}
								else
								{
									if (quotaPlanList.setPlanTotalCount(planName, planCounter))
										modified = true;
									if (quotaPlanList.setPlanTotalServerCount(planName, serverCounter))
										modified = true;
								}
							}
							else
							{
								// Project plan lists get the item added first so that the counts
								// have an entry to land on.
								if (isProject)
									quotaPlanList.addItemToPlan(planName, quotaName);
								if (quotaPlanList.setPlanItemCount(planName, quotaName, planCounter))
									modified = true;
								if (quotaPlanList.setPlanItemServerCount(planName, quotaName, serverCounter))
									modified = true;
							}
						}
					}
				}
			}

			// Pruning needs at least one plan with counts, so a reply with no counted plans leaves
			// the existing plans in place.
			if (existingPlans != null && existingPlans.size() > 0)
			{
				if (isProject)
				{
					projectStats.retainQuotaPlans(existingPlans);
					SureData.getTemplates().updateProjectPlans(projectStats.getName(), existingPlans);
				}
				else
				{
					templateHeader.removeUnlistedQuotaPlans(existingPlans);
				}
			}

			return modified ? 1 : 0;
		}
		catch (Exception ex)
		{
			// Publishes the error and pauses one second before returning -1.
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			reportProgress(error);

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			return -1;
		}
	}

	/**
	 * Merges the server's used-phone list into the template. Returns 1 when anything changed, 0
	 * when nothing did and -1 on a bad reply or an error.
	 */
	private int fetchUsedPhones(TmtData templateHeader)
	{
		String message = Sure.getStringRes(R.string.getting_usedphones);

		try
		{
			FileLogger.logDebug("TemplatesImportTask", "Getting used phones for template '" + templateHeader.getTemplateName() + "'");

			reportProgress(message);

			boolean modified = false;
			Object[] phones;
			Object info = rpcClient.call("GetUsedPhones", Sure.getAppSettings().getCurrentUser(), templateHeader.getTemplateName());

			if (!(info instanceof HashMap))
				return -1;

			HashMap<String, Object[]> infoMap = (HashMap<String, Object[]>) info;
			phones = infoMap.get("phones");

			if (phones == null)
				return -1;

			// entries come in triples: phone, type, plan
			for (int k = 0; k < phones.length; k += 3)
			{
				// A trailing incomplete triple is ignored.
				if (k + 3 > phones.length)
					break;

				// A triple with the wrong element types is skipped, but it still counts in the
				// logged total below.
				if (!(phones[k] instanceof String) || !(phones[k + 1] instanceof Integer) || !(phones[k + 2] instanceof Integer))
					continue;

				String phone = (String) phones[k];
				int type = (Integer) phones[k + 1];
				int plan = (Integer) phones[k + 2];
				if (templateHeader.addOrUpdatePhone(phone, TmtData.getModeCode(type, plan)))
					modified = true;
			}

			FileLogger.logDebug("TemplatesImportTask", "Got used phones: " + phones.length / 3);
			return modified ? 1 : 0;
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			reportProgress(error);

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			return -1;
		}
	}

	/**
	 * Forwards to publishProgress only while progress is enabled.
	 */
	private void reportProgress(String... text)
	{
		if (progressEnabled)
			publishProgress(text);
	}

	/**
	 * Mirrors server files into the Sure directory. It lists remote files, drops the entries that
	 * already match a local file, deletes local files the server lacks (except common and
	 * protected ones), then downloads the rest. With onlyCommon only common files are considered,
	 * so nothing is deleted.
	 */
	private boolean syncFileList(boolean onlyCommon)
	{
		try
		{
			List<SyncFile> remoteFiles = new ArrayList<>();

			Object[] list = (Object[]) rpcClient.call("GetCommonFileList", Sure.getAppSettings().getCurrentUser());
			// Each item is [name, size, mtime in seconds]. The time is scaled to milliseconds to
			// match File.lastModified. Each list is filtered so that common files come only from
			// the common list.
			int commonNum = list.length;
			for (int i = 0; i < commonNum; ++i)
			{
				Object[] item = (Object[]) list[i];
				if (TemplatesHelper.isCommonFile((String)item[0]))
					remoteFiles.add(new SyncFile((String) item[0], (Integer) item[1], ((int) item[2]) * 1000L, true));
			}

			if (!onlyCommon)
			{
				Object[] filesList = (Object[]) rpcClient.call("GetFileList", Sure.getAppSettings().getCurrentUser());
				int filesNum = filesList.length;
				for (int i = 0; i < filesNum; ++i)
				{
					Object[] item = (Object[]) filesList[i];
					if (!TemplatesHelper.isCommonFile((String)item[0]))
						remoteFiles.add(new SyncFile((String) item[0], (Integer) item[1], ((int) item[2]) * 1000L, false));
				}
			}

			File[] files = Sure.getSureDir().listFiles();
			for (File file : files)
			{
				if (onlyCommon && !TemplatesHelper.isCommonFile(file.getName()))
					continue;

				// The match uses SyncFile.equals, which compares name, size and time. A local file
				// with the same name but a different size or time does not match, so a non-common
				// one is deleted and then downloaded again.
				int fileIndex = remoteFiles.indexOf(new SyncFile(file, onlyCommon));
				if (fileIndex < 0)
				{
					if (!TemplatesHelper.isCommonFile(file.getName()) && !TemplatesHelper.isProtected(file.getName()))
						file.delete();
				}
				else
				{
					// Removing the match leaves only missing or changed files in the download
					// list.
					remoteFiles.remove(fileIndex);
				}
			}

			int index = 0;
			for (SyncFile item : remoteFiles)
			{
				if (!downloadFile(item, index, remoteFiles.size()))
					return false;
				++index;
			}

			FileLogger.logInfoToFile("TemplatesImportTask", "Received files: " + index);
			return true;
		}
		catch (Exception ex)
		{
			handleException(ex, "");
			FileLogger.logErrorWithError("TemplatesImportTask", error, ex);
			return false;
		}
	}

	/**
	 * Downloads one file into the Sure directory after its MD5 checksum has been checked, then
	 * sets the server's modification time on it. A partial file is deleted on cancellation or
	 * error.
	 */
	private boolean downloadFile(SyncFile file, int index, int total) throws Exception
	{
		String text = String.format(Sure.getStringRes(R.string.downloading_file), index, total, file.getRemotePath());
		int retryNum = 3;

		reportProgress(text);

		File localFile = new File(Sure.getSureDir() + "/" + file.getName());
		// Rejects a server-supplied name whose canonical path falls outside the Sure directory,
		// for example one containing "../".
		if (!isInsideDir(Sure.getSureDir(), localFile))
			throw new IOException(Sure.getStringRes(R.string.error_sending_file) + " " + file.getName());
		FileOutputStream fos = null;

		try
		{
			reportProgress(text, String.valueOf(file.size));

			// Large files come in GetFilePart requests of up to 262144 bytes from the current
			// offset. Each reply is [checksum, bytes]. The three-try budget is shared by all parts
			// of the file, and a rejected part is requested again at the same offset.
			if (file.size > 262144)
			{
				int totalBytesRead = 0;
				localFile.createNewFile();
				fos = new FileOutputStream(localFile);
				while (totalBytesRead < file.size)
				{
					if (isCancelled())
					{
						fos.close();
						localFile.delete();
						return false;
					}
					reportProgress(null, String.valueOf(totalBytesRead));
					int len = 262144;
					if (totalBytesRead + 262144 > file.size)
						len = (int) (file.size - totalBytesRead);

					Object[] array = (Object[]) rpcClient.call("GetFilePart", Sure.getAppSettings().getCurrentUser(), file.getRemotePath(), totalBytesRead, len);
					// An empty checksum means the server could not supply the file. The partial
					// local file is removed before failing.
					if (((String) array[0]).length() == 0)
					{
						fos.close();
						localFile.delete();
						throw new Exception(file.getName());
					}

					byte[] bytes = (byte[]) array[1];
					String checkSum = FileHelper.md5Hex(bytes, bytes.length);
					// An empty payload ends the loop early, even if fewer than size bytes have
					// been written.
					if (bytes.length == 0)
						break;
					if (!checkSum.equals((String) array[0]))
					{
						if (--retryNum <= 0)
						{
							fos.close();
							localFile.delete();
							throw new ChecksumException(file.getName(), (String) array[0], checkSum);
						}
					}
					else
					{
						fos.write(bytes);
						totalBytesRead += bytes.length;
					}

				}
				fos.close();
			}
			else
			{
				// A small file is checked before the local file is opened, so a bad reply leaves
				// any existing copy untouched.
				Object array[] = (Object[]) rpcClient.call("GetFile", Sure.getAppSettings().getCurrentUser(), file.getRemotePath());
				if (((String) array[0]).length() == 0)
					throw new Exception(file.getName());

				byte[] bytes = (byte[]) array[1];
				String checksum = FileHelper.md5Hex(bytes, bytes.length);
				if (!checksum.equals((String) array[0]))
					throw new ChecksumException(file.getName(), (String) array[0], checksum);

				localFile.createNewFile();
				fos = new FileOutputStream(localFile);
				fos.write(bytes);
				fos.close();
				reportProgress(null, String.valueOf(bytes.length));
			}

			// Copying the server's time lets the next syncFileList match this file by equals
			// instead of fetching it again.
			if (!localFile.setLastModified(file.lastModified))
				throw new RuntimeException("Failed to change last modified time.");

			// Only template files count toward getUploadedCount.
			if (TemplatesHelper.isTemplateFile(file.getName()))
				uploadedCount += 1;

			FileLogger.logInfoToFile("TemplatesImportTask", "Received: '" + file.getName() + "'");
			return true;
		}
		catch (IOException ex)
		{
			// Removes the partial file before rethrowing.
			if (fos != null)
				fos.close();
			localFile.delete();
			throw ex;
		}
		catch (XMLRPCException ex)
		{
			// A call that fails before the file is opened leaves the older local copy in place.
			if (fos != null)
			{
				fos.close();
				localFile.delete();
			}
			throw ex;
		}
	}

	/**
	 * The separator is appended so that a sibling with the same prefix does not pass. With base
	 * /data/sure, the file /data/sure2/x fails, while /data/sure/x passes.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Must be called before the task runs, because sendConnectStart and uploadFiles read the flag.
	 */
	public void setSendMedia(boolean sendMedia)
	{
		this.sendMedia = sendMedia;
	}

	public void setProgressEnabled(boolean enabled)
	{
		progressEnabled = enabled;
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected Integer doInBackground(Void... params)
	{
		String url = Sure.getAppSettings().getSyncServiceUrl();
		// arrFileCount is not reset here.
		totalTemplates = 0;
		totalForms = 0;
		uploadedCount = 0;
		mediaFileCount = 0;
		arrSecondTotal = 0;
		arrTotal = 0;

		// The development flow: ConnectStart, the zip upload, then ConnectFinish. ConnectFinish's
		// own result does not affect the return value.
		if (importMode == SureData.ImportMode.IMPORT_MODE_UPLOAD_DEV)
		{
			rpcClient = createDefaultClient(url);
			if (rpcClient == null)
				return -1;

			boolean success = sendConnectStart();
			if (success)
			{
				if (success)
					success = uploadZipArchive();

				if (success)
					sendConnectFinish();
			}

			return success ? 0 : -1;
		}

		if (singleTemplate != null)
		{
			rpcClient = createDefaultClient(url);
			if (rpcClient == null)
				return -1;

			// Templates are saved only when the fetch reported a change. A failed fetch still
			// returns 0.
			if (fetchQuotaPlans(singleTemplate, planName) == 1)
			{
				reportProgress(Sure.getStringRes(R.string.saving_templates));
				SureData.saveTemplatesAndReport(null, true);
			}

			return 0;
		}

		// No server contact when login is skipped or the current user equals the upper-cased
		// start_login text. The templates are loaded locally and the parent class finishes the
		// work.
		if (skipLogin || Sure.getAppSettings().getCurrentUser().equals(Sure.getStringRes(R.string.start_login).toUpperCase()))
		{
			templates.load();
			uploadedCount = templates.getUploadedCount();
			totalTemplates = templates.getTemplateCount();
			totalForms = templates.getFormCount();
			return super.doInBackground(params);
		}

		rpcClient = createDefaultClient(url);
		if (rpcClient == null)
			return -1;

		// ConnectStart must come first, because it sets the syncFlags that uploadExtraFiles and
		// deleteSentFiles read.
		boolean success = sendConnectStart();
		if (success)
		{
			success = success && uploadFiles();
			// OKONLY and UPLOAD_ONLY skip the server-requested extra files. Only UPLOAD_ALL goes
			// on to download files and refresh templates.
			if (importMode != SureData.ImportMode.IMPORT_MODE_UPLOAD_OKONLY &&
					importMode != SureData.ImportMode.IMPORT_MODE_UPLOAD_ONLY)
				success = success && uploadExtraFiles();

			success = success && sendImportRequest();

			if (importMode == SureData.ImportMode.IMPORT_MODE_UPLOAD_ALL)
			{
				success = success && syncFileList(false);
				if (success)
				{
					reportProgress(Sure.getStringRes(R.string.importing_templates));
					boolean getDisplayedProgress = true;
					// Reloaded after syncFileList so that the list reflects the files just
					// downloaded.
					templates.prepare();
					templates.load();
					totalTemplates = templates.getTemplateCount();
					totalForms = templates.getFormCount();
					for (TmtData templateHeader : templates.getList())
					{
						// Quotas are fetched only when the template's first plan has a non-empty
						// name. The progress text is shown once for the whole loop.
						if (templateHeader.getQuotaPlans().size() > 0 &&
								((QuotaPlan) templateHeader.getQuotaPlans().get(0)).getName().length() > 0)
						{
							if (getDisplayedProgress)
							{
								reportProgress(Sure.getStringRes(R.string.getting_quotaplan_qty));
								getDisplayedProgress = false;
							}

							int fetchResult = fetchQuotaPlans(templateHeader, "");
							if (fetchResult == 1)
								templates.setModified(true);
							else if (fetchResult == -1)
							{
								success = false;
								break;
							}
						}

						// Used phones are fetched only for templates whose header type is 1.
						if (templateHeader.getHeader().getType() != 1)
							continue;

						int fetchResult = fetchUsedPhones(templateHeader);
						if (fetchResult == 1)
							templates.setModified(true);
						else if (fetchResult == -1)
						{
							success = false;
							break;
						}
					}
				}
			}
		}
		else if (httpStatus == 401)
		{
			// login rejected: fetch the common files with the fallback account, keeping the original error
			String savedError = error;
			// The fallback steps run handleException again, so the login error and its code are
			// saved here and restored below.
			int savedErrorCode = errorCode;

			rpcClient = createClient(url, Sure.getAppSettings().getFallbackLogin(), Sure.getAppSettings().getFallbackPassword());
			if (rpcClient == null)
				return -1;

			// The fallback account only reports device details and fetches common files.
			if (sendInfo())
				syncFileList(true);

			reportProgress(Sure.getStringRes(R.string.import_export));
			templates.refresh();

			error = savedError;
			errorCode = savedErrorCode;
		}

		// ConnectFinish runs only after a successful exchange, and its own failure does not change
		// the result.
		if (success)
			sendConnectFinish();

		return success ? 0 : -1;
	}

	/**
	 * Rethrows ex so that catch clauses can dispatch on its type, and stores the resulting message
	 * in error. A 401 sets the login message and errorCode 2 and returns early. Other XML-RPC
	 * failures increment the shared errorCode, so the first failure in a row uses err_connection
	 * and later ones use err_connection2 followed by the detail.
	 */
	@Override
	protected void handleException(Exception ex, String extra)
	{
		String errorMessage;

		try
		{
			throw ex;
		}
		catch (XMLRPCException err)
		{
			Throwable origEx = err.getCause();
			String errorString;
			// A refused connection is described by its host name and a timeout by the timeout
			// text.
			if (origEx instanceof HttpHostConnectException)
				errorString = ((HttpHostConnectException)origEx).getHost().toString();
			else if (origEx instanceof SocketTimeoutException)
				errorString = Sure.getStringRes(R.string.err_timeout);
			else if (err.getMessage() != null && err.getMessage().startsWith("HTTP status code: 401"))
			{
				error = Sure.getStringRes(R.string.err_loginorpassword);
				errorCode = 2;
				return;
			}
			else
				errorString = Sure.getStringRes(R.string.err_xmlrpc);

			errorCode += 1;
			// err_connection takes the detail as its argument (as in ProgressTask)
			errorMessage = errorCode == 1 ? Sure.getFormattedStringRes(R.string.err_connection, errorString) : Sure.getStringRes(R.string.err_connection2) + '\n' + errorString;
		}
		catch (ChecksumException err)
		{
			errorMessage = err.getMessage();
		}
		catch (IllegalArgumentException err)
		{
			// extra is the url only when the exception comes from createClient. Every other caller
			// passes an empty string.
			errorMessage = Sure.getFormattedStringRes(R.string.err_invalid_address, extra);
		}
		catch (Exception err)
		{
			// Unknown exceptions reset the count to 1 rather than adding to it.
			errorCode = 1;
			errorMessage = Sure.getFormattedStringRes(R.string.err_unknown, err.getMessage());
		}

		error = errorMessage;
	}

	/**
	 * Returns the shared static value, so it reflects the last task of any instance that set it.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	public int getTotalTemplates()
	{
		return totalTemplates;
	}

	/**
	 * Counts the template files received in the regular flow. In the skip-login flow it is the
	 * helper's own count.
	 */
	public int getUploadedCount()
	{
		return uploadedCount;
	}

	/**
	 * Info files are always collected. Logs and media are skipped in OKONLY mode, and the media
	 * scans exclude the names in fileFilter.
	 */
	public void collectFiles()
	{
		// info_*.dat
		infoFiles.scan(Sure.getSureDir(), "info_", ".dat", false);

		// *.arr
		infoFiles.scanByName(Sure.getSureDir(), ".arr", false);

		// *.qstat
		infoFiles.scanByName(Sure.getSureDir(), ".qstat", false);

		// *.log
		infoFiles.scanByName(Sure.getSureDir(), ".log", false);

		if (importMode != SureData.ImportMode.IMPORT_MODE_UPLOAD_OKONLY)
		{
			// sure.log*
			logFiles.scanDir(Sure.getLogDir(), "sure.log", false);
			logFiles.scanDir(Sure.getLogDir(), ".gz", false);

			// suresys.log
			logFiles.scanDir(Sure.getInternalLogDir(), "suresys.log", false);
			logFiles.scanDir(Sure.getInternalLogDir(), ".gz", false);

			mediaFiles.scanDirsExcluding(Sure.getPhotoDir(), new String[] { ".mp4", ".jpg" }, false, fileFilter);
			mediaFiles.scanDirsExcluding(Sure.getAudioDir(), new String[] { ".3gp", ".wav" }, false, fileFilter);
			mediaFiles.scanDirsExcluding(Sure.getImageDir(), new String[] { ".png", ".jpg" }, false, fileFilter);
		}
	}

	/**
	 * Size of the collected media, whether or not sendMedia is set.
	 */
	public long getMediaBytes()
	{
		return mediaFiles.getTotalSize();
	}

	public int getArrTotal()
	{
		return arrTotal;
	}

	public int getMediaFileCount()
	{
		return mediaFileCount;
	}

	public boolean isUnfiltered()
	{
		return fileFilter == null;
	}

	public boolean getProgressEnabled()
	{
		return progressEnabled;
	}

	/**
	 * One file described by name, size and modification time in milliseconds. common selects the
	 * server's shared namespace when the file is fetched.
	 */
	private class SyncFile
	{
		private final String name;
		public final long size;
		public final long lastModified;
		public final boolean common;

		public SyncFile(File file, boolean common)
		{
			this.name = file.getName();
			this.size = file.length();
			this.lastModified = file.lastModified();
			this.common = common;
		}

		public SyncFile(String name, long size, long lastModified, boolean common)
		{
			this.name = name;
			this.size = size;
			this.lastModified = lastModified;
			this.common = common;
		}

		public String getName()
		{
			return name;
		}

		public String getRemotePath()
		{
			// A common file named x.tmt is requested as "common:x.tmt".
			return common ? "common:" + name : name;
		}

		@Override
		public boolean equals(Object other)
		{
			// The common flag is not compared, so a local file matches a remote entry from either
			// list.
			SyncFile that = (SyncFile) other;
			return this.name.equals(that.name) && this.lastModified == that.lastModified && this.size == that.size;
		}

		@Override
		public String toString()
		{
			return Sure.formatLocale("%s, size=%d, mtime=%d", name, size, lastModified);
		}
	}
}
