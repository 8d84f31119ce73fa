/*
 * Backs a ListView of selectable alternatives for one question, keeping each alternative's check
 * state, typed other text and rating position apart from the recycled row views. The constructor
 * builds one ItemState per alternative, can pre-parse rich text, and computes hiddenPositions
 * through applyFilter. Later calls translate between list positions (what the ListView sees) and
 * source positions (indexes into alternatives) with toSourcePosition and toListPosition. getView
 * binds each row from the stored state, and the row's click, text and photo listeners write
 * changes back into itemStates and rating. Callers read results through getCheckedPositions,
 * getCheckedAlternatives and getOtherText, all keyed by source position.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.app.callbacks.ResultCallback;
import common.app.callbacks.AlternativeActions;
import quanolin.sure.activities.DialogHost;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Question.Alternative;
import quanolin.sure.data.Rating;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.AlternativeShowList;
import quanolin.sure.ui.dialogs.PhotoListDialog;
import quanolin.sure.utils.FileLinkMovementMethod;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class CheckedAlternativeAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views; position holds the list position last bound, and listeners
	 * convert it to a source position only when they fire, so a recycled row acts on the item it
	 * currently shows.
	 */
	static class ViewHolder {
		int position;
		
		TextView textView;
		ImageView photoView;
		ImageView otherTextIcon;
		TextView ratingView;
		LinearLayout otherLayout;
		EditText otherText;
		ImageButton barcodeButton;

		private ViewHolder() {
		}
	}
	
	/**
	 * Stored per alternative at its source position, so checks and typed text outlive row
	 * recycling and filtering.
	 */
	static class ItemState {
		boolean checked;
		String text;
		
		public ItemState(boolean checked, String text) {
			this.checked = checked;
			this.text = text;
		}
	}
	
	/**
	 * Receives the list position of the toggled row, not its source position.
	 */
	public interface ItemCheckListener {
		public void onItemChecked(int position, boolean checked);
	}
	
	private int layoutId;
	private int otherLayoutId;
	private AlternativeShowList alternatives;
	private Activity activity;
	Rating rating;
	private LayoutInflater inflater;
	private InputMethodManager inputMethodManager;
	ItemCheckListener checkListener;
	/**
	 * Holds one entry per alternative, at the same index as alternatives.
	 */
	ArrayList<ItemState> itemStates = new ArrayList<ItemState>();
	private boolean readOnly;
	private int questionId;
	/**
	 * Source positions hidden by the isFlag2 rule or the text filter; applyFilter adds them in
	 * ascending order, and toSourcePosition depends on that order.
	 */
	private ArrayList<Integer> hiddenPositions = new ArrayList<Integer>();
	private boolean hasOtherTextAlternatives;
	private boolean hasPhotoAlternatives;
	private AlternativeActions callbacks;
	/**
	 * Largest alternative code seen, starting from zero; a value of 10 or more makes rating text
	 * padded to two characters.
	 */
	private int maxRatingValue;
	/**
	 * Kept lowercased in English rules so it can be matched with contains against lowercased
	 * alternative text; empty means no text filtering.
	 */
	private String filterText = "";
	private boolean showDisabled; // false by default
	private boolean richText;
	/**
	 * Parsed once per alternative and indexed by source position; stays null unless richText is
	 * set.
	 */
	private ArrayList<Spanned> richTexts;
	private boolean showRatingText;

	/**
	 * The annotation covers getCheckMarkDrawable, which exists only from API 16 and is called
	 * behind the version check below.
	 */
	@SuppressLint("NewApi")
	public CheckedAlternativeAdapter(
			Activity activity,
			int layoutId,
			int otherLayoutId,
			AlternativeShowList alternatives,
			boolean showDisabled,
			boolean richText,
			HtmlImageGetter htmlImageGetter,
			AlternativeActions callbacks,
			boolean readOnly,
			int questionId,
			boolean showRatingText
			) {
		this.activity = activity;
		this.alternatives = alternatives;
		this.layoutId = layoutId;
		this.otherLayoutId = otherLayoutId;
		this.richText = richText;
		this.callbacks = callbacks;
		this.readOnly = readOnly;
		this.rating = new Rating();
		this.questionId = questionId;
		this.showRatingText = showRatingText;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		if (richText) {
			richTexts = new ArrayList<Spanned>(alternatives.size());
			
			// Approximate maximum image width based on screen width and inflated layout
			int maxImageWidth = (int)(Sure.getScreenWidth() * 0.8f);
	        // Example: on a 1080-pixel screen the default is 864; from API 16 a row whose check
	        // mark is 48 wide with 16 padding on each side gets 1080 - 48 - 16 - 16 = 1000
	        // instead. The row is inflated without a parent only to read these sizes.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	// Leaves space for the check mark
	        	View inflatedView = inflater.inflate(layoutId, null, false);
	        	CheckedTextView checkedView = (CheckedTextView)inflatedView.findViewById(android.R.id.text1);
	        	Drawable drawable = checkedView.getCheckMarkDrawable();
	        	if (drawable != null)
	        		maxImageWidth = Sure.getScreenWidth() - drawable.getIntrinsicWidth() - checkedView.getPaddingLeft() - checkedView.getPaddingRight();
	        }
	        // Set before the parsing loop so every image parsed below is sized against this width.
	        htmlImageGetter.setMaxImageWidth(maxImageWidth);
		}
	        
		// Initialize stored per-item data
		for (int i = 0; i < alternatives.size(); ++i) {
			itemStates.add(new ItemState(false, ""));
			// Only raises the value, so negative codes leave it at zero.
			maxRatingValue = Math.max(alternatives.get(i).getCode(), maxRatingValue);
			
			if (richText)
				richTexts.add(Sure.parseAnswerHtml(alternatives.get(i).toString(), htmlImageGetter, null));

			// Lets getView skip photo listener setup and media lookups when no alternative
			// isFlag256.
			if (alternatives.get(i).isFlag256())
				hasPhotoAlternatives = true;
			// Decides getViewTypeCount, which must cover every type getItemViewType can return.
			if (alternatives.get(i).isHideOrd())
				hasOtherTextAlternatives = true;
		}
		
		if (richText)
			htmlImageGetter.refreshMaxImageWidth();
		
		// Runs last, after itemStates is filled, so hiddenPositions reflects the initial
		// showDisabled and the empty filter.
		applyFilter(showDisabled);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// A read-only adapter reports rows as not all enabled, so the ListView asks isEnabled per
		// row.
		return !readOnly;
	}
	
	private static void setPhotoIcon(ImageView photoView, boolean existingPhotos) {
		photoView.setImageResource(existingPhotos ? R.drawable.item_photo_yes :  R.drawable.item_photo_no);
	}

	/**
	 * Called from getView for each bound checkable row; its last part keeps rating in step with
	 * the checked flag, adding the source position when checked and removing it otherwise, and
	 * shows the value from indexOfOrAdd or a blank. When the rating view was dropped because
	 * showRatingText is false it returns before touching rating.
	 */
	private void updateRatingText(boolean checked, short altIndex, TextView ratingTextView) {
		if (ratingTextView == null)
			return;

		final String nbsp = "\u00a0"; // non-breaking space
		
		if (checked) {
			String ratingText = String.valueOf(rating.indexOfRating(altIndex));
			// For single-digit ratings, if max rating value is 10 or above, add space for alignment of double-digit ratings
			if (ratingText.length() < 2 && maxRatingValue >= 10)
				ratingText = nbsp + ratingText;
			ratingTextView.setText(ratingText);
		} else {
			// Add space to fill ratingTextView size if maxValue >= 10 (double digits)
			ratingTextView.setText(maxRatingValue >= 10 ? nbsp + nbsp : nbsp);
		}
		
		String shownText;
		if (checked) {
			shownText = String.valueOf(rating.indexOfOrAdd(altIndex));
		} else {
			rating.removeRating(altIndex);
			shownText = " ";
		}
		ratingTextView.setText(shownText);
	}
	
	private class RowClickListener implements View.OnClickListener {
		final ViewHolder holder;
		final ViewGroup parent;
		final View row;

		private RowClickListener(ViewHolder holder, ViewGroup parent, View row) {
			this.holder = holder;
			this.parent = parent;
			this.row = row;
		}

		@Override
		public void onClick(View v) {
			// Converted at click time because the holder may have been rebound to another item
			// since this listener was attached.
			final int position = toSourcePosition(holder.position);
			
			CheckedTextView checkedTextView = (CheckedTextView)holder.textView;
			checkedTextView.toggle();
			// Stored so the toggle survives recycling; getView rebinds from itemStates, not from
			// the view.
			itemStates.get(position).checked = checkedTextView.isChecked();
			Alternative alternative = alternatives.get(position);
			
			// Keeps rating membership matching the check, so getCheckedAlternatives can order
			// checked items by it.
			if (checkedTextView.isChecked())
				rating.indexOfOrAdd((short) position);
			else
				rating.removeRating((short) position);
			
			// Only a checked isFlag8 alternative opens its other-text section; unchecking or any
			// other alternative hides it and drops the keyboard.
			if (alternative.isFlag8() && checkedTextView.isChecked()) {
				holder.otherLayout.setVisibility(View.VISIBLE);
				holder.otherText.requestFocus();

				// Use a Runnable to ensure that the other text section is shown before requesting rectangle on screen
				if (parent instanceof ListView)
					parent.post(new ScrollRunnable(this));
			}
			else {
				holder.otherLayout.setVisibility(View.GONE);
				hideKeyboard(holder.otherText);
			}
			
			// Reports the list position, which changes when the filter changes.
			if (checkListener != null)
				checkListener.onItemChecked(holder.position, checkedTextView.isChecked());
		}
		
	}

	private class ScrollRunnable implements Runnable {
		final RowClickListener listener;

		private ScrollRunnable(RowClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			scrollRowIntoView((ListView)listener.parent, listener.row);
		}
	}
	
	/**
	 * Asks the ListView to bring the row's bounds into view, without an immediate jump.
	 */
	void scrollRowIntoView(ListView parent, View row) {
		parent.requestChildRectangleOnScreen(row, new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom()), false);
	}

	void hideKeyboard(View editText) {
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Indexed by source position; does not redraw, so visible text updates only on the next bind.
	 */
	public void setItemText(int position, String text) {
		itemStates.get(position).text = text;
	}

	public void setCheckListener(ItemCheckListener checkListener) {
		this.checkListener = checkListener;
	}

	@Override
	public int getCount() {
		// Every hidden position is one alternative, so this counts the visible rows.
		return alternatives.size() - hiddenPositions.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions and so shift when the filter or showDisabled changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks isHideOrd rows, which use otherLayoutId in getView.
		position = toSourcePosition(position);
		if (alternatives.get(position).isHideOrd())
			return 1; // with other text
		
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sourcePosition = toSourcePosition(position);
		ViewHolder holder = null;
		
		if (convertView == null) {
			boolean withOtherText = alternatives.get(sourcePosition).isHideOrd();
			// Rows whose alternative isHideOrd use otherLayoutId and get only a text view; since
			// getItemViewType returns 1 for them, a recycled convertView always comes from the
			// matching layout.
			convertView = inflater.inflate(withOtherText ? otherLayoutId : layoutId, parent, false);
			convertView.setFocusableInTouchMode(true);
			
			holder = new ViewHolder();
			
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			if (!withOtherText) {
				holder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.otherTextIcon = (ImageView) convertView.findViewById(R.id.img_other_text);
				holder.ratingView = (TextView) convertView.findViewById(R.id.rating);
				// Hidden and nulled so updateRatingText returns at once for this row.
				if (!showRatingText) {
					holder.ratingView.setVisibility(View.GONE);
					holder.ratingView= null;
				}
				holder.otherLayout = (LinearLayout) convertView.findViewById(R.id.other_layout);
				holder.otherText = (EditText) convertView.findViewById(R.id.other_text);
				holder.barcodeButton = (ImageButton) convertView.findViewById(R.id.bt_other_text_barcode);
				final ViewHolder finalHolder = holder;
				// The barcode button is optional in the layout, so the listener is attached only
				// when it exists.
				if (holder.barcodeButton != null)
					holder.barcodeButton.setOnClickListener(new ViewClickListener() {
						@Override
						public void onViewClick(View v) {
							// Sends the scan result target first, then closes the hosting dialog
							// if the activity has one, then reports completion.
							callbacks.scanBarcode(finalHolder.otherText);
							if (activity instanceof DialogHost)
								((DialogHost)activity).closeDialog();
							callbacks.onBarcodeDone();
						}
					});
				// One listener shared by the text and the icon, so tapping either toggles the row.
				RowClickListener rowClickListener = new RowClickListener(holder, parent, convertView);
				holder.textView.setOnClickListener(rowClickListener);
				holder.otherTextIcon.setOnClickListener(rowClickListener);
	
				// Attached once per created row, it writes into whatever item the holder points
				// at; getView sets holder.position before calling setText, so the rebind's own
				// text change is stored on the right item.
				holder.otherText.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						itemStates.get(toSourcePosition(finalHolder.position)).text = s.toString();
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Do nothing
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Do nothing
					}
				});
		
				// Attached only when some alternative isFlag256, since photoView is shown only for
				// those.
				if (hasPhotoAlternatives) {
					holder.photoView.setOnClickListener(new ViewClickListener() {
						@Override
						public void onViewClick(View v) {
							int itemPosition = toSourcePosition(finalHolder.position);
							final Alternative alternative = alternatives.get(itemPosition);
							
							// Runs when the photo dialog returns and recounts stored media for
							// this question and alternative code so the icon matches the files; it
							// casts the host activity to FormActivity.
							ResultCallback exitCallback = new ResultCallback() {
								@Override
								public void onResult(Activity callerActivity, int requestCode, String fileName) {
									FormActivity formActivity = (FormActivity) activity;
									final int photoRetrieveType = 0;
									int existingPhotos = formActivity.getFormData()
											.getExistingMediaFiles(questionId, alternative.getCode(), (short) photoRetrieveType).size();
									setPhotoIcon(finalHolder.photoView, existingPhotos > 0);
								}
							};
							
							PhotoListDialog dialog = new PhotoListDialog(true);
							dialog.configure(exitCallback, questionId, alternative.getCode(), (short) 0);
							dialog.setTitle(Sure.getStringRes(R.string.photo_video_list) + ": ");
							dialog.showInActivity(activity);
						}
					});
				}
				
				// This branch runs only for a newly inflated row, so the delta, in pixels, is
				// added to the other-text size once per row.
				if (Sure.getAppSettings().getFontDelta() != 0) {
					holder.otherText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.otherText.getTextSize() + Sure.getAppSettings().getFontDelta());
				}
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set before any setText so listeners and the text watcher see the item now shown.
		holder.position = position;
		ItemState itemState = itemStates.get(sourcePosition);
		Alternative alternative = alternatives.get(sourcePosition);
		
		// isHideOrd rows are shown disabled and are never checkable.
		if (alternative.isHideOrd()) {
			convertView.setEnabled(false);
			holder.textView.setEnabled(false);
			
			holder.textView.setTextAppearance(activity, richText ? R.style.TextPopupListItemMediumCustomNormal : R.style.TextPopupListItemMediumCustom);
		}
		else {
			convertView.setEnabled(true);
			CheckedTextView checkedTextView = (CheckedTextView)holder.textView;
			checkedTextView.setChecked(itemState.checked);
			// parent must be a ListView; its checked state at this list position is set to match
			// the stored state.
			ListView listView = (ListView)parent;
			listView.setItemChecked(position, itemState.checked);
			
			updateRatingText(itemState.checked, (short)sourcePosition, holder.ratingView);
			
			// A row can be checked only when the adapter is writable and its alternative's ord is
			// not read-only.
			checkedTextView.setEnabled(!readOnly && !alternatives.isReadOnly(alternative.getOrd()));
			
			if (hasPhotoAlternatives && alternative.isFlag256()) {
				holder.photoView.setVisibility(View.VISIBLE);
				int photoRetrieveType = 0;
				FormActivity formActivity = (FormActivity) activity;
				int existingPhotos = formActivity.getFormData().getExistingMediaFiles(
						questionId, 
						alternative.getCode(),
						(short) photoRetrieveType)
					.size();
				setPhotoIcon(holder.photoView, existingPhotos > 0);
				// Photos can be opened only while the alternative is checked.
				holder.photoView.setEnabled(checkedTextView.isChecked());
			} else {
				holder.photoView.setVisibility(View.GONE);
			}
			
			holder.otherTextIcon.setVisibility(alternative.isFlag8() ? View.VISIBLE : View.GONE);

			if (alternative.isFlag2())
				checkedTextView.setTextAppearance(activity, richText ? R.style.TextPopupListItemMediumCustomRedNormal : R.style.TextPopupListItemMediumCustomRed);
			else
				checkedTextView.setTextAppearance(activity, richText ? R.style.TextPopupListItemMediumCustomNormal : R.style.TextPopupListItemMediumCustom);
			
			if (alternative.isFlag8() && checkedTextView.isChecked()) {
				holder.otherLayout.setVisibility(View.VISIBLE);
				// isFlag8And64 switches the other-text field to phone input; other isFlag8
				// alternatives take plain text.
				if (alternative.isFlag8And64())
					holder.otherText.setInputType(InputType.TYPE_CLASS_PHONE);
				else
					holder.otherText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			else {
				holder.otherLayout.setVisibility(View.GONE);
			}
			
			// Restores the stored text after the holder's position is set, so the watcher writes
			// it back to the same item.
			holder.otherText.setText(itemState.text);
		}
		
		if (Sure.getAppSettings().getFontDelta() != 0) {
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textView.getTextSize() + Sure.getAppSettings().getFontDelta());
		}
		// Rich rows get a movement method so links in the parsed text respond to taps; plain rows
		// clear it because views are reused.
		if (richText) {
			holder.textView.setText(richTexts.get(sourcePosition));
			holder.textView.setMovementMethod(FileLinkMovementMethod.getInstance());
		} else {
			holder.textView.setText(alternative.toString());
			holder.textView.setMovementMethod(null);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns, or recycled rows could come from the
		// wrong layout.
		return hasOtherTextAlternatives ? 2 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Mirrors the enabled rule used for the check box in getView.
		if (readOnly)
			return false;
		
		Alternative alternative = alternatives.get(toSourcePosition(position));
		return !alternatives.isReadOnly(alternative.getOrd());
	}

	public void refresh() {
		notifyDataSetChanged();
	}
	
	public void setShowDisabled(boolean showDisabled) {
		// Recomputes hiddenPositions before notifying so getCount and position mapping agree
		// during the redraw.
		applyFilter(showDisabled);
		notifyDataSetChanged();
	}

	/**
	 * Resets every alternative, hidden ones too, and empties rating, but notifies no observers;
	 * call refresh to redraw.
	 */
	public void clearSelection() {
		for (int i = 0; i < getAlternativeCount(); ++i) {
			itemStates.get(i).checked = false;
			itemStates.get(i).text = "";
		}
		rating.clearRatings();
	}

	private void applyFilter(boolean showDisabled) {
		this.showDisabled = showDisabled;
		
		// With everything shown and no filter nothing is hidden, so the scan is skipped.
		if (showDisabled && filterText.length() == 0) // Show all + no filtered texts -> no hidden positions
			hiddenPositions.clear();
		else {			
			final int alternativeCount = alternatives.size();
		    
			hiddenPositions.clear();
			// Example: with showDisabled false and filter "ab", alternative i is hidden if isFlag2
			// is set or its English-lowercased text lacks "ab"; indexes are added in ascending
			// order.
			for (int i = 0; i < alternativeCount; ++i)
				if ((!this.showDisabled && alternatives.get(i).isFlag2())
						|| (filterText.length() > 0 && !alternatives.get(i).toString().toLowerCase(Locale.ENGLISH).contains(filterText)))
						hiddenPositions.add(i);
		}
	}
	
	public void setFilter(String filterText) {
		// Case-only changes are ignored, and the stored copy is lowercased to match contains
		// below.
		if (this.filterText.equalsIgnoreCase(filterText))
			return;
		this.filterText = filterText.toLowerCase(Locale.ENGLISH);
		applyFilter(showDisabled);
		notifyDataSetChanged();
	}
	
	public int getAlternativeCount() {
		return alternatives.size();
	}
	
	/**
	 * Keys are source positions, hidden items included.
	 */
	public SparseBooleanArray getCheckedPositions() {
		final int alternativeCount = getAlternativeCount();
		SparseBooleanArray checkedPositions = new SparseBooleanArray(alternativeCount);
		for (int i = 0; i < alternativeCount; ++i) {
			if (itemStates.get(i).checked)
				checkedPositions.put(i, true);
		}
		
		return checkedPositions;
	}
	
	/** Checked alternatives, rated ones first in rating order */
	public ArrayList<Alternative> getCheckedAlternatives() {
		
		// Checked items with a rating above zero go to byRating slot rating - 1; items without
		// one, or whose slot is taken, go to byCode in source order and are logged. Example:
		// checked sources 0, 2 and 5 with ratings 2, 1 and 0 give alternatives 2, 0, 5.
		final int ratingCount = rating.getRatingCount();
		Alternative[] byRating = new Alternative[ratingCount];
		Alternative[] byCode = new Alternative[getAlternativeCount()]; // Not all will be used in array
		int byCodeCount = 0;
		int checkedCount = 0;
		
		for (short i = 0; i < getAlternativeCount(); ++i) {
			if (itemStates.get(i).checked) {
				Alternative alternative = alternatives.get(i);
				// Position of rating should be 1-based
				int rating = this.rating.indexOfRating(i);
				if (rating > 0) {
					if (byRating[rating - 1] != null) {
						byCode[byCodeCount++] = alternative;
						FileLogger.logErrorToFile("CheckedAlternativeAdapter", "Alt " + i + "/" + alternative.getCode()
								+ " is found in rating twice: " + this.rating.getRatingList().toString());
					} else
						byRating[rating - 1] = alternative;
				} else {
					byCode[byCodeCount++] = alternative;
					FileLogger.logErrorToFile("CheckedAlternativeAdapter", "Alt " + i + "/" + alternative.getCode()
							+ " not found in rating: " + this.rating.getRatingList().toString());
				}
				
				++checkedCount;
			}
		}
		
		ArrayList<Alternative> checkedAlternatives = new ArrayList<Alternative>(checkedCount);
		
		// Alternatives with explicit ratings come first
		for (int i = 0; i < ratingCount; ++i) {
			// Slots can stay empty when ratings leave gaps, so null entries are skipped.
			if (byRating[i] != null)
				checkedAlternatives.add(byRating[i]);
		}
		
		// Other alternatives are appended to list
		for (int i = 0; i < byCodeCount; ++i)
			checkedAlternatives.add(byCode[i]);
		
		return checkedAlternatives;
	}
	
	/**
	 * Walks the ascending hidden list, stepping past each hidden index at or before the current
	 * position. Example: hidden [1, 3], list position 2 becomes 3 after passing 1, then 4 after
	 * passing 3, so it returns 4.
	 */
	public int toSourcePosition(int listPosition) {
		int sourcePosition = listPosition;
		Iterator<Integer> it = hiddenPositions.iterator();
		while (it.hasNext() && it.next() <= sourcePosition)
			++sourcePosition;
		return sourcePosition;
	}
	
	@Override
	public Alternative getItem(int position) {
		return alternatives.get(toSourcePosition(position));
	}

	public String getOtherText(Alternative alternative) {
		// Looks the alternative up in alternatives; an unknown one returns null.
		int position = alternatives.indexOf(alternative);
		if (position >= 0)
			return itemStates.get(position).text;
		
		return null;
	}

	public int toListPosition(int sourcePosition) {
		// -1 if not visible
		if (alternatives.get(sourcePosition).isFlag2() && !showDisabled)
			return -1;
		
		if (filterText.length() > 0)
			if (!alternatives.get(sourcePosition).toString().toLowerCase(Locale.ENGLISH)
					.contains(filterText))
				return -1;
		
		int listPosition = sourcePosition;
		
		// Subtracts one for each hidden index at or before the source. Example: hidden [1, 3],
		// source 4 gives list position 2.
		for (int i = hiddenPositions.size() - 1; i >= 0; --i)
			if (hiddenPositions.get(i) <= sourcePosition)
				--listPosition;
		
		return listPosition;
	}

	public boolean isShowDisabled() {
		return showDisabled;
	}

	public boolean isChecked(int sourcePosition) {
		return itemStates.get(sourcePosition).checked;
	}
	
	/**
	 * Uses source positions and keeps rating in step, but neither redraws nor calls the check
	 * listener.
	 */
	public void setChecked(int sourcePosititon, boolean checked) {
		itemStates.get(sourcePosititon).checked = checked;
		if (checked)
			rating.indexOfOrAdd((short) sourcePosititon);
		else
			rating.removeRating((short) sourcePosititon);
	}
}
