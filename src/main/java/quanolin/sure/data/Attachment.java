/*
 * Describes a file fetched from a URL into a template's folder and subfolder, and tracks whether
 * it is undefined, ready or failed. setFilename and markAsFailed flag the shared template store as
 * modified only when the state actually changes, and setFilename can also save the attachment to
 * the database. Equality compares url and folder only.
 */
package quanolin.sure.data;

import java.io.File;
import java.io.Serializable;

public class Attachment implements Serializable {
	private static final long serialVersionUID = 40654277669362060L;
	
	private String url, filename, folder, subfolder;
    private int status=STATUS_UNDEFINED, flags;

    private final static int STATUS_UNDEFINED = 0;
    private final static int STATUS_READY = 1;
    private final static int STATUS_FAILED = 2;

    public Attachment(TmtData tmt, String url, int flags) {
    	this.folder = tmt.getFolderPath();  	
        this.subfolder = tmt.getSafeTemplateName();
        this.url = url;
        this.flags = flags;
    }

    public String getFolder() {return folder;}
    public String getFilename() {return filename;}
    public int getFlags() {return flags;}
	public String getSubfolder() {return subfolder;}
	public String getUrl() {return url;}
    
    @Override
	public boolean equals(Object o) {
		if(!(o instanceof Attachment))
			return false;
		Attachment a = (Attachment)o;
		return a.url.equals(url) && a.folder.equals(folder);
	}

	public boolean isFileAvailable() {
		// Ready status alone is not enough, because the file must also still exist on disk at
		// filename.
		return status==STATUS_READY && new File(filename).exists();
	}

	public void setFilename(String fname, boolean saveToDb) {
		// The status test comes first, so filename, which is null before the first call, is not
		// dereferenced while status is not READY.
		if(status!=STATUS_READY || !this.filename.equals(fname)) {
			this.status = STATUS_READY;
			this.filename = fname;
			SureData.getTemplates().setModified(true);
		}
		// The save runs whenever it is requested, even if neither status nor filename changed.
		if(saveToDb)
			SureData.getTemplates().saveAttachment(this);
	}

	public void markAsFailed() {
		if(status!=STATUS_FAILED) {
			this.status = STATUS_FAILED;
			SureData.getTemplates().setModified(true);
		}
	}

	@Override
	public int hashCode() {
		return url.hashCode()+329+subfolder.hashCode();
	}
}
