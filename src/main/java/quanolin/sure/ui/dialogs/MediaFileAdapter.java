/*
 * Fills a list with one row per media file of the form data. Each row shows a 1-based number with
 * a type label, a minutes:seconds duration for type 4 only, a date parsed from the file name, and
 * the file's size on disk in locale-formatted bytes. Type 1 gets the photo label and every other
 * type gets the video label. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package quanolin.sure.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

class MediaFileAdapter extends BaseAdapter {

	/**
	 * Kept in the row's tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder
	{
		TextView nameView;
		TextView durationView;
		TextView dateView;
		TextView sizeView;
	}

	private int layoutResId;
	private ArrayList<SureFormData.MediaFile> files;
	private Context context;
	/**
	 * Uses the app setting's locale for digit grouping, e.g. 1234567 bytes shows as "1,234,567" in
	 * an English locale.
	 */
	private NumberFormat sizeFormat;

	public MediaFileAdapter(Context context, int layoutResId, ArrayList<SureFormData.MediaFile> files) {
		this.context = context;
		this.files = files;
		this.layoutResId = layoutResId;
		sizeFormat = NumberFormat.getInstance(Sure.getAppSettings().getLocale());
	}

	/**
	 * Observers are not notified; the list only redraws after notifyDataSetChanged.
	 */
	public void setMediaFiles(ArrayList<SureFormData.MediaFile> files) {
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids move when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			holder = new ViewHolder();
			convertView = vi.inflate(layoutResId, parent, false);

			holder.nameView = (TextView)convertView.findViewById(R.id.file_name);
			holder.durationView = (TextView)convertView.findViewById(R.id.file_duration);
			holder.dateView = (TextView)convertView.findViewById(R.id.file_datetime);
			holder.sizeView = (TextView)convertView.findViewById(R.id.file_size);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		SureFormData.MediaFile file = files.get(position);
		// The date comes from part 5 of the file name; File.length() returns 0 for a missing file.
		String date = Sure.getFileNamePart(file.getFileName(), 5);
		long sizeBytes = new File(file.getFileName()).length();
		int durationSec = file.getDuration();
		String timeStr = Sure.formatLocaleDate(Sure.parseDateTime(date));

		holder.nameView.setText((position + 1) + ". " + Sure.getStringRes(file.getType() == 1 ? R.string.photo : R.string.video));
		// Example: 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as "2:05".
		holder.durationView.setText(file.getType() == 4 ? String.format("%d:%02d", durationSec / 60, durationSec % 60) : "");
		holder.dateView.setText(timeStr);
		holder.sizeView.setText(sizeFormat.format(sizeBytes));
		return convertView;
	}
}
