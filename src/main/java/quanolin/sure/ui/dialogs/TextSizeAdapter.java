/*
 * Lists the test string once per entry of sizes, each row drawn in pixels at baseSize plus that
 * entry's offset. The row at selectedIndex is bold italic and all others are italic. getItem
 * returns the offset itself, boxed, and the id is the position. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package quanolin.sure.ui.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quanolin.sure.pro.R;

class TextSizeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Fixed at construction; there is no setter, so the bold row does not move.
	 */
	private int selectedIndex;
	private int[] sizes;
	private float baseSize;
	private String text;

	private static class ViewHolder
	{
		public TextView label;
	}

	public TextSizeAdapter(Context context, float baseSize, int[] sizes, int selectedIndex) {
		this.sizes = sizes;
		this.baseSize = baseSize;
		this.selectedIndex = selectedIndex;
		text = context.getString(R.string.test_text);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return sizes.length;
	}

	@Override
	public Object getItem(int position) {
		return sizes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.string_list_item, parent, false);

			holder.label = (TextView)convertView.findViewById(R.id.string_list_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.label.setText(text);
		// Example: baseSize 30 with offset -4 gives 26 px.
		holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize + sizes[position]);
		// Passes the current typeface, so only the style changes between rows.
		holder.label.setTypeface(holder.label.getTypeface(), (position == selectedIndex) ? Typeface.BOLD_ITALIC : Typeface.ITALIC);

		return convertView;
	}
}
