/*
 * Removes attachment files that the given list no longer references, counting each deletion in
 * removedCount for getRemovedCount. First, stored template attachments missing from the list have
 * their files deleted and the stored list is replaced. Then every file in each subfolder of the
 * attach dir is deleted unless its path matches a listed attachment.
 */
package quanolin.sure.utils;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Attachment;
import quanolin.sure.data.SureData;
import quanolin.sure.pro.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class AttachmentPurgeTask extends ProgressTask {

	private ArrayList<Attachment> attachments;
	private int removedCount;

	public AttachmentPurgeTask(String title, String details, ArrayList<Attachment> attachments) {
		super(title, details);
		this.attachments = attachments;
		removedCount = 0;
	}

	/**
	 * Linear, case-insensitive match of the absolute path against every attachment filename.
	 */
	private boolean isAttached(File f) {
		for ( Attachment a: attachments ) {
			if ( a.getFilename().equalsIgnoreCase( f.getAbsolutePath() ) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Integer doInBackground(Void... param) {
		publishProgress(Sure.getStringRes(R.string.purging_attachments));
		// check if there any unattached
		ArrayList<Attachment> storedAttachments = SureData.getTemplateAttachments();
		ArrayList<Attachment> newStoredAttachments = new ArrayList<Attachment>();
		for ( Attachment a: storedAttachments ) {
			if ( !attachments.contains(a) ) {
				// unattached file
				File f = new File(a.getFilename());
				// Templates are marked modified only when a file actually existed and was deleted.
				if ( f.exists() ) {
					f.delete();
					SureData.getTemplates().setModified(true);
					removedCount++;
				}
			} else {
				newStoredAttachments.add(a);
			}
		}
		SureData.setAttachments(newStoredAttachments);

		File d = new File(Sure.getAttachDir());
		File[] sub = d.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}

		});
		// listFiles returns null when the dir is missing or unreadable, which skips the folder
		// pass.
		if ( sub == null ) return 0;
		for ( File dir: sub ) {
			// check and delete dir
			File[] files = dir.listFiles();
			if ( files != null ) {
				for ( File f: files ) {
					if ( !isAttached(f) ) {
						SureData.getTemplates().removeFile(f);
						f.delete();
						removedCount++;
					}
				}
			}
			// File.delete succeeds only on an empty directory, so folders still holding attached
			// files remain.
			dir.delete();
		}
		return 0;
	}

	public int getRemovedCount() {
		return removedCount;
	}

}
