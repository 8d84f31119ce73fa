/*
 * Static file and stream helpers: byte-wise comparison, copying, gzip of single files, MD5 hex
 * digests and zipping a FileCollector's list into one archive. The compare and copy loops use
 * fixed buffers and stop at the first read that returns nothing. Extraction is done by the inner
 * Unzipper runnable, which unzipAsync and unzipInDir post to an Android Handler after 100 ms; as
 * an inner class it needs a FileHelper instance. Gzip, zip and unzip failures are logged or
 * printed, not thrown.
 */
package quanolin.sure.utils;

import android.os.Handler;

import common.app.callbacks.ActionCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileHelper {
	/**
	 * Differing lengths return false without opening either file; both streams are closed even if
	 * comparing throws.
	 */
	public static boolean filesEqual(File file1, File file2) throws IOException {
		if (file1.length() != file2.length()) {
			return false;
		}

		InputStream ins1 = null, ins2 = null;

		try {
			ins1 = new FileInputStream(file1);
			ins2 = new FileInputStream(file2);

			return streamsEqual(ins1, ins2);
		} finally {
			if (ins1 != null) {
				ins1.close();
			}

			if (ins2 != null) {
				ins2.close();
			}
		}
	}

	/**
	 * Reads both streams in step, returning false at the first differing read count or buffer
	 * content and true once both reads return nothing together; neither stream is closed.
	 */
	public static boolean streamsEqual(InputStream ins1, InputStream ins2) throws IOException {
		byte[] buf1 = new byte[10240];
		byte[] buf2 = new byte[10240];

		BufferedInputStream bins1 = new BufferedInputStream(ins1);
		BufferedInputStream bins2 = new BufferedInputStream(ins2);

		while (true) {
			final int rdcount1 = bins1.read(buf1);
			final int rdcount2 = bins2.read(buf2);

			if (rdcount1 != rdcount2) {
				return false;
			}

			if (rdcount1 > 0) {
				if (!Arrays.equals(buf1, buf2)) {
					return false;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Returns true after deleting the original once the gzip file is complete; on an IOException
	 * the partial gzip file is deleted and false is returned.
	 */
	public static boolean gzipFile(File originalFile, File gzipFile) {
		GZIPOutputStream gzipOS = null;
		FileInputStream fis = null;
		boolean done = false;

		try {
			final byte[] buffer = new byte[4096];
			
			// open original input stream
			fis = new FileInputStream(originalFile);
			
			// open compressed output stream
			gzipOS = new GZIPOutputStream(new FileOutputStream(gzipFile));

			// copy original to compressed
			int bytes_read;
			
			while ((bytes_read = fis.read(buffer, 0, 4096)) > 0) {
				gzipOS.write(buffer, 0, bytes_read);
			}

			gzipOS.finish();
			gzipOS.close();
			// Nulling each stream after closing keeps the cleanup blocks from closing it again and
			// lets the error message tell which open failed.
			gzipOS = null;
			
			fis.close();
			fis = null;

			// delete original once compressed
			originalFile.delete();
			
			done = true;
		} catch (IOException e) {
			FileLogger.logErrorWithError("FileHelper",
					fis == null ?  "Error opening " + originalFile.getName()
								: gzipOS == null ? "Error opening " + gzipFile.getName()
												: "Error compressing",
					e);
		}

		try {
			if (gzipOS != null) {
				// error
				gzipOS.finish();
				gzipOS.close();
			}
		} catch (IOException e) {
			FileLogger.logErrorWithError("FileHelper", "Error closing compressing", e);
		}

		try {
			// delete compressed file
			if (!done) {
				gzipFile.delete();
			}
			
			if (fis != null) {
				fis.close();
			}
		} catch (IOException e) {
			FileLogger.logErrorWithError("FileHelper", "Error closing compressing", e);
		}

		return done;
	}

	/**
	 * Overwrites file2; both streams are closed in finally even if copying fails.
	 */
	public static void copyFile(File file1, File file2) throws IOException {
		InputStream ins = null;
		OutputStream outs = null;

		try {
			ins = new FileInputStream(file1);
			outs = new FileOutputStream(file2);

			copyStream(ins, outs);
		} finally {
			if (ins != null) {
				ins.close();
			}

			if (outs != null) {
				outs.close();
			}
		}
	}

	/**
	 * The input stream stays open. The output is always closed.
	 */
	public static void copyStreamToFile(InputStream in, File file) throws IOException {
		OutputStream outs = null;

		outs = new FileOutputStream(file);
		try {
			copyStream(in, outs);
		} finally {
			outs.close();
		}
	}

	/**
	 * Copies until a read returns -1 or 0; flushing and closing are left to the caller.
	 */
	public static void copyStream(InputStream ins1, OutputStream outs1) throws IOException {
		byte[] buf = new byte[10240];
		BufferedInputStream bins = new BufferedInputStream(ins1);

		while (true) {
			final int rdcount = bins.read(buf);

			if (rdcount > 0) {
				outs1.write(buf, 0, rdcount);
			} else {
				break;
			}
		}
	}

	/**
	 * A len of -1 hashes the whole array. Each digest byte becomes two lowercase hex digits,
	 * padding values below 16 with a zero (0x0a gives 0a), so the result has 32 characters; an
	 * empty string comes back if MD5 is unavailable.
	 */
	public static String md5Hex(byte[] data, int len) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			if (len == -1) {
				len = data.length;
			}

			digest.update(data, 0, len);
			StringBuilder hexString = new StringBuilder();
			byte[] digar = digest.digest();

			for (int i = 0; i < digar.length; i++) {
				String byteStr = Integer.toHexString(0xFF & digar[i]);

				if (byteStr.length() == 1) {
					hexString.append('0');
				}

				hexString.append(byteStr);
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Accumulates data over update calls; hexDigest formats like md5Hex, and since digest resets
	 * the MessageDigest, later updates start a new hash.
	 */
	public static class Md5Hasher {
		private MessageDigest digest;

		public Md5Hasher() throws NoSuchAlgorithmException {
			digest = MessageDigest.getInstance("MD5");
		}

		public String hexDigest() {
			StringBuilder hexString = new StringBuilder();
			byte[] digar = digest.digest();

			for (int i = 0; i < digar.length; i++) {
				String byteStr = Integer.toHexString(0xFF & digar[i]);

				if (byteStr.length() == 1) {
					hexString.append('0');
				}

				hexString.append(byteStr);
			}

			return hexString.toString();
		}

		public void update(byte[] data, int len) {
			digest.update(data, 0, len);
		}
	};

	/**
	 * Entry names are relative to parent when the absolute path starts with it, e.g. parent
	 * /data/app/ and /data/app/logs/a.txt give logs/a.txt; otherwise only the text after the last
	 * slash is used. On any exception the streams are closed, the partial archive is deleted and
	 * false is returned.
	 */
	public static boolean zipFiles(FileCollector fc, String path, String parent) {
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		ZipOutputStream out = null;

		try {
			dest = new FileOutputStream(path);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[10240];

			for (int i = 0; i < fc.getFiles().size(); i++) {
				File file = (File) fc.getFiles().get(i);

				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, 10240);

				String absolutePath = file.getAbsolutePath();
				String entryPath = absolutePath.startsWith(parent)
						? absolutePath.substring(parent.length())
						: absolutePath.substring(absolutePath.lastIndexOf("/") + 1);

				ZipEntry entry = new ZipEntry(entryPath);
				out.putNextEntry(entry);

				int count;

				while ((count = origin.read(data, 0, 10240)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();

			return true;
		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (origin != null) {
				try {
					origin.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			// delete zip file if any error
			File file = new File(path);
			file.delete();

			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Extracts every entry of zipFile under dir on the thread that runs it; onComplete is called
	 * only when all entries succeed, while a failure is only logged.
	 */
	public class Unzipper implements Runnable {
		File zipFile;
		String dir;
		ActionCallback callback;

		public Unzipper(File f, String dir, ActionCallback callback) {
			zipFile = f;
			this.dir = dir;
			this.callback = callback;
		}

		private void makeDir(File dirname) {
			FileLogger.logVerbose("Unzip", "Creating dir " + dirname.getName());

			// mkdirs also returns false when the directory already exists, so an existing
			// directory is accepted.
			if (!dirname.mkdirs() && !dirname.isDirectory()) {
				throw new RuntimeException("Can not create dir " + dirname);
			}
		}

		private void extractEntry(ZipFile zip, ZipEntry ze, String dir) throws IOException {
			String name = ze.getName();

			if (ze.isDirectory()) {
				makeDir(new File(dir, name));
				return;
			}

			File fmd = new File(dir, name);
			String canonicalPath = fmd.getCanonicalPath();

			if (!canonicalPath.startsWith(new File(dir).getCanonicalPath() + File.separator)) {
				// the archive entry must unpack inside the target folder
				return;
			}

			if (!fmd.getParentFile().exists()) {
				makeDir(fmd.getParentFile());
			}

			FileLogger.logVerbose("Unzip", "Extracting: " + ze);
			BufferedInputStream bufin = new BufferedInputStream(zip.getInputStream(ze));

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fmd));

			// A failure closing the input is ignored; one closing the output reaches run and stops
			// extraction.
			try {
				copyStream(bufin, bos);
			} finally {
				try {
					bufin.close();
				} catch (Exception e) {
				}
				bos.close();
			}
		}

		public void run() {
			ZipFile zip = null;

			try {
				zip = new ZipFile(zipFile);
				Enumeration<?> zipFileEntries = zip.entries();

				while (zipFileEntries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) zipFileEntries.nextElement();
					extractEntry(zip, ze, dir);
				}

				zip.close();
				zip = null;

				if (callback != null) {
					callback.onComplete();
				}
			} catch (Exception e) {
				FileLogger.logErrorWithError("Unzip", "Error while extracting file " + zipFile, e);

				// close the archive if still open
				if (zip != null) {
					try {
						zip.close();
					} catch (Exception e1) {
					}
				}
			}
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the caller needs one, and extraction
	 * later runs on that same thread; files go into the archive's own folder.
	 */
	public synchronized void unzipAsync(File file, ActionCallback callback) {
		String curDir = file.getParent() + "/";
		Handler handler = new Handler();
		handler.postDelayed(new Unzipper(file, curDir, callback), 100);
	}

	/**
	 * Same as unzipAsync but extracts into dir.
	 */
	public synchronized void unzipInDir(File file, String dir, ActionCallback callback) {
		Handler handler = new Handler();
		handler.postDelayed(new Unzipper(file, dir, callback), 100);
	}
}
