/*
 * Downloads a list of attachments into their local folders as a background progress task, choosing
 * per attachment between an XML-RPC sync service, HTTP(S) and FTP. doInBackground walks the list
 * in order and hands each attachment to a transport method. A false result stops the walk with -1.
 * A true result moves on to the next attachment, even when that attachment was marked failed. The
 * XML-RPC client is created on first use and then reused for later attachments, and each
 * successful download stores its local absolute path on the attachment through setFilename.
 */
package quanolin.sure.utils;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Attachment;
import quanolin.sure.pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.xmlrpc.android.XMLRPCClient;

public class AttachmentDownloadTask extends ProgressTask {

	private ArrayList<Attachment> attachments;
	/**
	 * Stays null until the first attachment flagged for XML-RPC; if creation fails it stays null,
	 * so the next flagged attachment tries again.
	 */
	private XMLRPCClient xmlRpcClient;

	public AttachmentDownloadTask(String title, String details, ArrayList<Attachment> attachments) {
		super(title, details);
		this.attachments = attachments;
	}

	private XMLRPCClient createXmlRpcClient(String Url) {
		// The current user from the app settings and the app user id are passed as the client's
		// login and password pair.
		return newXmlRpcClient(Url, Sure.getAppSettings().getCurrentUser(), Sure.getAppUserId());
	}

	private XMLRPCClient newXmlRpcClient(String Url, String login, String pass) {
		try {
			return new XMLRPCClient(Url, login, pass);
		}
		catch (Exception e) {
			// Any constructor failure is recorded through handleException and turned into null, so
			// callers must check for null.
			handleException(e, Url);
			return null;
		}
	}


	/**
	 * Returns 0 once every attachment has been handled, or -1 as soon as a transport returns
	 * false, which happens on cancellation, XML-RPC client failure or an FTP failure; attachments
	 * after that one are not tried.
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {
		// for each attachment get it to a local location
		int i = 1;
		// i is a 1-based position passed on as "num of total" for the progress text.
		for ( Attachment a: attachments ) {
			// flag bit 1: the file is kept by the sync service
			if (( a.getFlags() & 1 ) == 1 ) {
				// Only bit 1 of the flags is tested: flags 3 gives 3 & 1 = 1 and goes to XML-RPC,
				// while flags 2 gives 0 and goes to HTTP.
				if ( !downloadByXmlRpc(a, i, attachments.size()) ) {
					return -1; // error
				}
			} else {
				if ( !downloadByHttp(a, i, attachments.size()) ) {
					return -1; // error
				}
			}
			i++;
		}
		return 0;
	}

	private boolean downloadByXmlRpc(Attachment a, int num, int total) {
		if ( xmlRpcClient == null ){
	    	xmlRpcClient = createXmlRpcClient(Sure.getAppSettings().getSyncServiceUrl());
		    if (xmlRpcClient == null){
		        return false;
		    }
		}
		// Returns false only when no client can be built; otherwise the per-file result is
		// returned unchanged.
		return downloadFileByXmlRpc(a, num, total);
	}

	/**
	 * Asks GetAttachFileInfo for size and time, keeps a matching local file, otherwise resumes or
	 * restarts a ".part" file and pulls 256 KiB chunks with GetAttachFile, checking each against
	 * its MD5 before renaming into place. Returns false only on cancellation; every failure marks
	 * the attachment failed and returns true.
	 */
	private boolean downloadFileByXmlRpc(Attachment a, int num, int total) {
		String url = a.getUrl();
		// Keeps the text after the last '/', e.g. "docs/a.pdf" gives "a.pdf"; a url without '/' is
		// used whole because lastIndexOf returns -1.
		String filename = url.substring(url.lastIndexOf('/')+1);
		File f = new File(a.getFolder());
		f.mkdirs();
		File dest = new File(f, filename);
		// Data is written to the ".part" file so dest only appears once the transfer is complete.
		File tmp = new File(f, filename + ".part");

		String progress = String.format(Sure.getStringRes(R.string.downloading_file), num, total, a.getSubfolder() + "/" + url);

		FileOutputStream fo = null;
		try {
			FileLogger.logInfo(this.getClass().getSimpleName(),
					"Receiving attached file (XML RPC): " + a.getSubfolder() + "/" + url);

			publishProgress(progress);

			Object[] result = (Object[]) xmlRpcClient.call("GetAttachFileInfo", a.getSubfolder(), url);
			if (((String)result[0]).equals("") || (result.length < 3)){
				a.markAsFailed();
				return true;
			}
			// Size is in bytes and time in seconds, matching the lastModified()/1000 conversion
			// below.
			int srcFileSize = (Integer)result[1];
			int srcFileTime = (Integer)result[2];

			int offset = 0;

			// lastModified is in milliseconds and is 0 for a missing file.
			int doneFileTime = (int)(dest.lastModified()/1000);
			if (dest.exists()) {
				// A local file is kept when lengths match and times differ by at most 2 seconds,
				// e.g. local 1000 against server 1002; any leftover ".part" is then removed.
				if ( ( dest.length() == srcFileSize ) && ( Math.abs( doneFileTime - srcFileTime ) <= 2 ) ) {
					a.setFilename(dest.getAbsolutePath(), true);
					tmp.delete();
					return true;
				} else {
					// start receiving file again
					dest.delete();
				}
			}

			if ( tmp.exists() ) {
				// continue receiving file
				if ( ( (int)tmp.length() ) < 10000000 ) {
					Object[] data = (Object[]) xmlRpcClient.call("GetAttachFileCheckSum", a.getSubfolder(), url, (int)tmp.length() );
					// An empty checksum leaves offset at 0, so the ".part" file is overwritten
					// from the start.
					if (! ((String)data[0]).equals("")){
						// check file md5
						FileHelper.Md5Hasher hashsum = new FileHelper.Md5Hasher();
						byte[] buf = new byte[262144];
						FileInputStream in = null;
						try {
							in = new FileInputStream(tmp);
							offset = 0;
							while ( offset < tmp.length() ) {
								if ( isCancelled() ) {
									in.close();
									return false;
								}
								// Reads at most the bytes left, e.g. a 600000-byte file is hashed
								// as 262144 + 262144 + 75712, leaving offset at 600000 as the
								// resume point.
								int read = in.read(buf, 0, offset + 262144 <= (int)tmp.length() ? 262144 : (int)(tmp.length() - offset));
								hashsum.update(buf, read);
								offset += read;
							}
							in.close();
							// On a mismatch the partial data cannot be trusted, so it is deleted
							// and the download restarts at 0.
							if ( !hashsum.hexDigest().equals((String)data[0]) ) {
								// start from beginning
								FileLogger.logInfo(this.getClass().getSimpleName(), "Restarting receiving file " + dest.getName());
								tmp.delete();
								offset = 0;
							}
						}
						catch (Exception e) {
							// the partial file cannot be checked: start from beginning
							handleException(e, "");
							tmp.delete();
							FileLogger.logErrorWithError(this.getClass().getSimpleName(), this.error, e);
							if (in != null) {
								try {
									in.close();
								} catch (IOException e1) { e1.printStackTrace(); }
							}
							offset = 0;
						}
					}
				} else {
					// Drops the last 4096 bytes and resumes there, e.g. 12,000,000 becomes
					// 11,995,904, so a possibly damaged tail is fetched again.
					offset = (int)tmp.length() - (1024*4);
					RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
					try {
						raf.setLength(offset);
					} finally {
						raf.close();
					}
				}
			}

			byte[] data;
			if ( isCancelled() ) {
				return false;
			}
			// A non-zero offset appends to the ".part" file; zero opens it truncated.
			if (offset != 0) {
				FileLogger.logInfo(this.getClass().getSimpleName(), "Continuing receiving file " + dest.getName() + " from " + offset);
				fo = new FileOutputStream(tmp, true);
			}
			else {
				tmp.createNewFile();
				fo = new FileOutputStream(tmp);
			}

			// Chunk size requested per call: 262144 bytes.
			int remoteSize = 1024*256;

			// copy the attached file from inputstream to the outputstream
			publishProgress(progress, String.valueOf(srcFileSize));
			while (offset < srcFileSize) {
				if ( isCancelled() ) {
					fo.close();
					return false;
				}

				publishProgress(null, String.valueOf(offset));

				// The reply holds the chunk's MD5 hex string and the chunk bytes.
				Object[] ret = (Object[])xmlRpcClient.call("GetAttachFile", a.getSubfolder(), url, offset, remoteSize);

				String hashSum = (String) ret[0];
				// An empty checksum means the server has nothing to send, so the attachment is
				// marked failed and the loop moves on.
				if (hashSum.length() == 0){
					// empty checksum: nothing to receive
					fo.close();
					a.markAsFailed();
					return true;
				}

				data = (byte[]) ret[1];
				// offset advances by the bytes actually received, which may be fewer than
				// remoteSize.
				if ( data.length != 0 ) {
					String md5Received = FileHelper.md5Hex( data, data.length );
					// A bad chunk deletes the whole ".part" file and throws; the catch below marks
					// the attachment failed.
					if ( !md5Received.equals(hashSum) ) {
						fo.close();
						tmp.delete();
						throw new ChecksumException(url, hashSum , md5Received);
					}
					fo.write(data);
					offset += data.length;
				}
				else{
					// An empty chunk before srcFileSize is reached marks a failure but keeps the
					// ".part" file, so a later run can resume from it.
					if ( offset != srcFileSize ) {
						FileLogger.logInfo(this.getClass().getSimpleName(),
								"Received wrong file size: attached file (XML RPC) "
										+ a.getSubfolder() + "/" + url
										+ ": " + offset + " != " + srcFileSize);
						fo.close();
						a.markAsFailed();
						return true;
					}
					else {
						FileLogger.logInfo(this.getClass().getSimpleName(),
								"Received attached file (XML RPC) "
										+ a.getSubfolder() + "/" + url
										+ " (" + offset + " bytes)");
					}

					break;
				}
			}
			fo.close();

			// Any stale dest is removed first so the rename target is free; the server time in
			// seconds is restored in milliseconds.
			dest.delete();
			if ( tmp.renameTo(dest) ) {
				dest.setLastModified((long)srcFileTime * 1000L);
			} else {
				throw new RuntimeException("Cannot rename " + tmp.getName() + " to " + dest.getName());
			}

			a.setFilename(dest.getAbsolutePath(), true);

			return true;
		}
		catch (Exception e) {
			// The error text kept in the inherited error field is what gets logged and shown
			// below.
			handleException(e, "");
			a.markAsFailed();
			FileLogger.logErrorWithError(this.getClass().getSimpleName(), this.error, e);
		}
		finally{
			if (fo != null){
				try{
					fo.close();
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		// Failure path: shows the url with the error, pauses one second and returns true so the
		// next attachment still runs.
		a.markAsFailed();
		publishProgress(a.getUrl() + ":\n" + error);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { e.printStackTrace(); }
		return true;
	}

	/**
	 * Routes ftp URLs to downloadByFtp and returns its result directly. Otherwise it takes the
	 * file name from Content-Disposition, then from the URL path, then "default.htm", and streams
	 * the body to dest. Returns false only on cancellation; other errors mark the attachment
	 * failed and return true.
	 */
	private boolean downloadByHttp(Attachment a, int num, int total) {
		String error;
        try {
            URL u = new URL(a.getUrl());

            if (u.getProtocol().equalsIgnoreCase("ftp")){
                return downloadByFtp(a, num, total);
            }
            String progress = String.format(Sure.getStringRes(R.string.downloading_file), num, total, u.toString());
    		publishProgress(progress);
    		FileLogger.logInfo(getClass().getSimpleName(), "Downloading: " + a.getUrl());

    		HttpURLConnection c = (HttpURLConnection)u.openConnection();
            if (c instanceof HttpsURLConnection){
                HttpsURLConnection sslConnection = (HttpsURLConnection) c;
                HttpSec.getInstance().applyTo(sslConnection);
            }
			c.setRequestProperty("Cache-Control", "no-cache");
			// Only the connect timeout is set; reads can wait without limit.
			c.setConnectTimeout(20000); // 20 sec
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setInstanceFollowRedirects(true);
			// Connect to server
			c.connect();

			try {
				if ( isCancelled() ) {
					return false;
				}

		        if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
		            File f = new File(a.getFolder());
		            f.mkdirs();

		            String contentType = c.getContentType();
		            // Parameters are stripped, e.g. "text/html; charset=utf-8" becomes
		            // "text/html".
		            int p = contentType == null ? -1 : contentType.indexOf(';');
		            if ( p != -1 ) {
		            	contentType = contentType.substring(0, p);
		            }
		            String fileName = "";
		            String disposition = c.getHeaderField("Content-Disposition");
		            if ((disposition !=null)&&(disposition.indexOf("=")!=-1)){
		            	// Takes the text after the first '=', e.g. attachment; filename="r.pdf"
		            	// yields "r.pdf" once the quotes are removed.
		            	fileName = disposition.split("=")[1];
		            	if (fileName.charAt(0)=='"' && fileName.endsWith("\"")){
		            		fileName = fileName.substring(1, fileName.length()-1);
		            	}
		            	// getName keeps only the last path component, so "../x/y.txt" becomes
		            	// "y.txt"; "." and ".." are cleared so the fallbacks apply.
		            	fileName = new File(fileName).getName();
		            	if (fileName.equals(".") || fileName.equals("..")) {
		            		fileName = "";
		            	}
		            }

		            if ( isCancelled() ) {
						return false;
					}

		            if (fileName.length()==0){
		                //take from URL
		                URL url = c.getURL();
		                String path = url.getPath();
		                fileName = path.substring(path.lastIndexOf('/') + 1);
		            }

		            if (fileName.equals("")) {
		            	fileName = "default.htm";
		            }

		            File dest = new File(f, fileName);
		            // getContentLength is -1 when the server sends no length.
		            int size = c.getContentLength();
		            long time = c.getLastModified();

		            FileLogger.logDebug(getClass().getSimpleName(), "Downloading: " + fileName + ", size: " + size);

		            if ( dest.exists() ) {
		            	long fileTime = dest.lastModified();
		            	// An existing file is reused when its length equals the reported size and
		            	// either the server sent no Last-Modified (0) or the times are within 2000
		            	// ms; with an unknown size (-1) it is always downloaded again.
		            	if ( ( ( time == 0 ) || ( Math.abs(fileTime - time) <= 2000 ) ) && ( dest.length() == size ) ) {
		            		a.setFilename(dest.getAbsolutePath(), true);
		            		FileLogger.logInfo(this.getClass().getSimpleName(), "File " + fileName + " already downloaded");
		            		return true;
		            	}
		            }

					if ( size != -1 )
						publishProgress(progress, String.valueOf(size));

					FileOutputStream out = new FileOutputStream(dest);
					InputStream in = new BufferedInputStream(c.getInputStream());

					boolean cancelled = false;
					try {
						byte[] buffer = new byte[1024];
						int downloadedSize = 0;
						int bufferLength;
						while ((bufferLength = in.read(buffer)) != -1) {
							if ( isCancelled() ) {
								cancelled = true;
								break;
							}
							out.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;

							if ( size != -1 )
								publishProgress(null, String.valueOf(downloadedSize));
						}
					}
					catch (Throwable e) {
						in.close();
						out.close();
						dest.delete();
						throw e;
					}
					in.close();
					out.close();

					if ( cancelled ) {
						dest.delete();
						return false;
					}

					// Copying the server time lets the check above recognise this file on a later
					// run.
					if ( time != 0 ) {
						dest.setLastModified(time);
					}
					a.setFilename(dest.getAbsolutePath(), true);
					FileLogger.logInfo(this.getClass().getSimpleName(), "Downloaded: " + dest.getAbsolutePath());
					return true;
		        } else {
		            // A non-200 status becomes the error text, and the finally block still
		            // disconnects.
		            error = Sure.getStringRes(R.string.error) + ": " + c.getResponseCode() + " " + c.getResponseMessage();
		        }
			} finally {
	            c.disconnect();
			}
        } catch (javax.net.ssl.SSLHandshakeException e) {
            error="SSLHandshakeException: "+e.getMessage();
        } catch (javax.net.ssl.SSLKeyException e) {
            error="SSLKeyException: "+e.getMessage();
        } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            error="SSLPeerUnverifiedException: "+e.getMessage();
        } catch (javax.net.ssl.SSLProtocolException e) {
            error="SSLProtocolException: "+e.getMessage();
        } catch (javax.net.ssl.SSLException e) {
            error="SSLException: "+e.getMessage();
        } catch (MalformedURLException e) {
            error="MalformedURLException: "+e.getMessage();
        } catch (IOException e) {
			error = Sure.getStringRes(R.string.cannot_connect);
			FileLogger.logErrorWithError(getClass().getSimpleName(), "", e);
        } catch (Exception e) {
			error = e.toString();
			FileLogger.logErrorWithError(getClass().getSimpleName(), "", e);
        }
        // Failure path: logs the error, shows the url with a generic error, pauses one second,
        // marks the attachment failed and returns true.
        FileLogger.logError(this.getClass().getSimpleName(), error);

		publishProgress(a.getUrl() + ":\n" + Sure.getStringRes(R.string.error));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { e.printStackTrace(); }
		a.markAsFailed();
		return true;
	}

    /**
     * Fetches the file in binary passive mode, logging in when the URL carries "user:pass". Its
     * result goes straight back to doInBackground, so a negative server reply, a failed retrieval
     * or an exception returns false and stops the remaining attachments.
     */
    private boolean downloadByFtp(Attachment a, int num, int total) throws MalformedURLException {
        String url = a.getUrl();
        URL u = new URL(url);

        File dir = new File(a.getFolder());
        dir.mkdirs();

        String filename = u.getPath();
        filename = filename.substring(filename.lastIndexOf('/')+1);
        File dest = new File(dir, filename);

        String username = null;
        String password = null;
        if ( u.getUserInfo() != null) {
            String userInfo = u.getUserInfo();
            int colonPos;
            // Splits at the first colon; user info without a colon leaves username null and no
            // login is attempted.
            if( (colonPos=userInfo.indexOf(":")) != -1){
                username = userInfo.substring(0, colonPos);
                password = userInfo.substring(colonPos+1);

                // hide the credentials in the shown and logged url
                url = url.replace(userInfo + "@", "XXX:XXX@");
            }
        }

        String progress = String.format(Sure.getStringRes(R.string.downloading_file), num, total, url);
        publishProgress(progress);

        FileLogger.logInfo(getClass().getSimpleName(), "Downloading: " + (PreferencesManager.isDevMode() ? u.toString() : url));

        FTPClient client = null;
        String error;
        try {
            client = new FTPClient();
            // Port 21 is used when the URL names none.
            client.connect(u.getHost(), u.getPort() == -1 ? 21: u.getPort());

            FileLogger.logDebug(this.getClass().getSimpleName(), "Connected. Reply: " + client.getReplyString());

            if (!FTPReply.isPositiveCompletion(client.getReplyCode())){
                return false;
            }
            if ( username != null){
                // The login result is not checked; retrieval is attempted either way.
                client.login(username, password);
                FileLogger.logDebug(getClass().getSimpleName(),"Logged in");
            }

            boolean result;
            // binary file type
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            BufferedOutputStream o = null;
            try{
                o = new BufferedOutputStream(new FileOutputStream(dest));
                // dest is created before retrieval, and the stream is closed in finally before
                // result is checked.
                result = client.retrieveFile(u.getPath(), o);
            }
            finally{
                if (o != null){
                    o.close();
                }
            }
            if (result){
                a.setFilename(dest.getAbsolutePath(), true);
                FileLogger.logInfo(getClass().getSimpleName(), "Downloaded: " + dest.getAbsolutePath());
            }
            return result;
        } catch (IOException e) {
            error = Sure.getStringRes(R.string.cannot_connect);
            FileLogger.logErrorWithError(getClass().getSimpleName(), "ByFtp", e);
        } catch (Exception e) {
			error = e.toString();
			FileLogger.logErrorWithError(getClass().getSimpleName(), "", e);
        } finally{
            // Logout and disconnect each have their own try, so a failed logout still lets
            // disconnect run.
            if (client != null){
                try {
                    client.logout();
                } catch (IOException e1) {
                    FileLogger.logErrorWithError(getClass().getSimpleName(), "ByFtp close", e1);
                }
                try {
                    client.disconnect();
                } catch (IOException e1) {
                    FileLogger.logErrorWithError(getClass().getSimpleName(), "ByFtp disconnect", e1);
                }
            }
        }

        FileLogger.logError(this.getClass().getSimpleName(), error);
        publishProgress(url + ":\n" + Sure.getStringRes(R.string.error));
        return false;
    }
}
