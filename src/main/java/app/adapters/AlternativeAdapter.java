package app.adapters;

import android.app.Activity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import common.app.callbacks.ResultCallback;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Question.Alternative;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.AlternativeShowList;
import quanolin.sure.ui.dialogs.PhotoListDialog;
import quanolin.sure.utils.FormController;
import quanolin.sure.utils.ViewClickListener;

/**
 * Single-choice list of a question's alternatives (radio rows). Red (flag 2) alternatives can be
 * hidden, and a filter text hides the rows whose text does not contain it; list positions are
 * therefore mapped to and from indexes in the alternatives list. A tap on an enabled row is
 * reported through OnItemCheckedListener with its list position.
 */
public class AlternativeAdapter extends BaseAdapter {

	public interface OnItemCheckedListener {
		void onItemChecked(int position, boolean checked);
	}

	private Activity activity;
	private int layoutId;
	private AlternativeShowList alternatives;
	private LayoutInflater inflater;
	private boolean showRed;
	private boolean richText;
	private boolean readOnly;
	private int questionId;
	private ArrayList<Spanned> richTexts;
	private String filterText = "";
	/** Indexes in alternatives of the shown rows, in list order. */
	private ArrayList<Integer> shownIndexes = new ArrayList<Integer>();
	private int checkedIndex = -1;
	private OnItemCheckedListener checkedListener;

	/**
	 * @param showRed    whether flag 2 alternatives are shown
	 * @param richText   alternative texts are HTML (question flag H)
	 * @param imageGetter source of the images in HTML texts
	 * @param readOnly   no row can be chosen (the answer is fixed by an auto answer)
	 * @param questionId index of the question, for the photos of photo alternatives
	 */
	public AlternativeAdapter(Activity activity, int layoutId, AlternativeShowList alternatives, boolean showRed,
			boolean richText, FormController imageGetter, boolean readOnly, int questionId) {
		this.activity = activity;
		this.layoutId = layoutId;
		this.alternatives = alternatives;
		this.showRed = showRed;
		this.richText = richText;
		this.readOnly = readOnly;
		this.questionId = questionId;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		if (richText) {
			richTexts = new ArrayList<Spanned>(alternatives.size());
			for (int i = 0; i < alternatives.size(); i++)
				richTexts.add(Sure.parseAnswerHtml(alternatives.get(i).toString(), imageGetter, null));
		}
		applyFilter();
	}

	private boolean isShown(int index) {
		Alternative alternative = alternatives.get(index);
		if (!showRed && alternative.isFlag2())
			return false;
		return filterText.length() == 0
				|| alternative.toString().toLowerCase(Locale.ENGLISH).contains(filterText);
	}

	private void applyFilter() {
		shownIndexes.clear();
		if (alternatives == null)
			return;
		for (int i = 0; i < alternatives.size(); i++)
			if (isShown(i))
				shownIndexes.add(i);
	}

	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
		this.checkedListener = listener;
	}

	/** Index in the alternatives list of the row at this list position. */
	public int toAlternativeIndex(int position) {
		return shownIndexes.get(position);
	}

	public int getAlternativeIndex(int position) {
		return toAlternativeIndex(position);
	}

	/** List position of the alternative with this index, or -1 when its row is not shown. */
	public int toListPosition(int alternativeIndex) {
		return shownIndexes.indexOf(alternativeIndex);
	}

	public int getPositionFor(int alternativeIndex) {
		return toListPosition(alternativeIndex);
	}

	/** Shows or hides the red (flag 2) alternatives. */
	public void setShowHidden(boolean show) {
		if (showRed == show)
			return;
		showRed = show;
		applyFilter();
		notifyDataSetChanged();
	}

	public void setShowRed(boolean show) {
		setShowHidden(show);
	}

	/** Shows only the rows whose text contains the text (case-insensitive); "" shows all. */
	public void filter(String text) {
		String lower = text == null ? "" : text.toLowerCase(Locale.ENGLISH);
		if (lower.equals(filterText))
			return;
		filterText = lower;
		applyFilter();
		notifyDataSetChanged();
	}

	/** Marks the alternative with this index as the chosen one. */
	public void setCheckedIndex(int alternativeIndex) {
		checkedIndex = alternativeIndex;
		notifyDataSetChanged();
	}

	/** Drops the data and the listener; the list must get another adapter afterwards. */
	public void release() {
		checkedListener = null;
		shownIndexes.clear();
		richTexts = null;
		alternatives = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shownIndexes.size();
	}

	@Override
	public Alternative getItem(int position) {
		return alternatives.get(toAlternativeIndex(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !readOnly;
	}

	@Override
	public boolean isEnabled(int position) {
		if (readOnly)
			return false;
		return !alternatives.isReadOnly(getItem(position).getOrd());
	}

	private static class ViewHolder {
		TextView textView;
		ImageView photoView;
		int position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
			convertView.setTag(holder);
			convertView.setOnClickListener(new ViewClickListener() {
				@Override
				public void onViewClick(View v) {
					if (!isEnabled(holder.position))
						return;
					checkedIndex = toAlternativeIndex(holder.position);
					if (checkedListener != null)
						checkedListener.onItemChecked(holder.position, true);
					else if (parent instanceof ListView)
						((ListView) parent).setItemChecked(holder.position, true);
				}
			});
			if (holder.photoView != null) {
				holder.photoView.setOnClickListener(new ViewClickListener() {
					@Override
					public void onViewClick(View v) {
						showPhotos(holder);
					}
				});
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.position = position;
		int index = toAlternativeIndex(position);
		Alternative alternative = alternatives.get(index);
		if (richText)
			holder.textView.setText(richTexts.get(index));
		else
			holder.textView.setText(alternative.toString());

		boolean enabled = isEnabled(position);
		holder.textView.setEnabled(enabled);

		boolean checked = index == checkedIndex;
		if (parent instanceof ListView && ((ListView) parent).getChoiceMode() != ListView.CHOICE_MODE_NONE)
			checked = ((ListView) parent).isItemChecked(position);
		if (holder.textView instanceof Checkable)
			((Checkable) holder.textView).setChecked(checked);

		if (holder.photoView != null) {
			if (alternative.isFlag256() && activity instanceof FormActivity) {
				holder.photoView.setVisibility(View.VISIBLE);
				setPhotoIcon(holder.photoView, hasPhotos(alternative));
				// photos belong to the chosen alternative only
				holder.photoView.setEnabled(checked);
			} else {
				holder.photoView.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private boolean hasPhotos(Alternative alternative) {
		FormActivity formActivity = (FormActivity) activity;
		return formActivity.getFormData().getExistingMediaFiles(questionId, alternative.getCode(), (short) 0).size() > 0;
	}

	private static void setPhotoIcon(ImageView photoView, boolean existingPhotos) {
		photoView.setImageResource(existingPhotos ? R.drawable.item_photo_yes : R.drawable.item_photo_no);
	}

	private void showPhotos(final ViewHolder holder) {
		final Alternative alternative = alternatives.get(toAlternativeIndex(holder.position));
		ResultCallback exitCallback = new ResultCallback() {
			@Override
			public void onResult(Activity callerActivity, int requestCode, String fileName) {
				setPhotoIcon(holder.photoView, hasPhotos(alternative));
			}
		};
		PhotoListDialog dialog = new PhotoListDialog(true);
		dialog.configure(exitCallback, questionId, alternative.getCode(), (short) 0);
		dialog.setTitle(Sure.getStringRes(R.string.photo_video_list) + ": ");
		dialog.showInActivity(activity);
	}
}
