package quanolin.sure.utils;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.adapters.CheckedAlternativeAdapter;
import common.app.callbacks.AlternativeActions;
import common.app.callbacks.AnswerCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.AlternativeShowList;

import java.util.ArrayList;

/**
 * Binds a multiple-choice question's alternatives to a check box ListView inside the interview
 * screen (tablet layout); CheckBoxListDialog is the dialog form of it and AlternativeListController2
 * the single-choice counterpart. Every check change sends the checked ords, joined by spaces and
 * in rating order, through the AnswerCallback. Other texts of flag 8 alternatives are kept under
 * row 0 and column 0.
 */
public class AlternativeListController {
	private Activity activity;
	private ListView listView;
	private CheckBox hideCheckBox;
	private HtmlImageGetter imageGetter;
	private AlternativeActions barcodeActions;
	private AlternativeShowList alternatives = new AlternativeShowList();
	private CheckedAlternativeAdapter adapter;
	private AnswerCallback answerSaver;

	public AlternativeListController(Activity activity, ListView listView, HtmlImageGetter imageGetter, AlternativeActions barcodeActions) {
		this.activity = activity;
		this.listView = listView;
		this.imageGetter = imageGetter;
		this.barcodeActions = barcodeActions;
		this.hideCheckBox = (CheckBox) activity.findViewById(R.id.btn_show_hide_red);
	}

	private void clearAdapter() {
		if (listView == null) return;
		adapter = null;
		listView.setAdapter(null);
		alternatives.clear();
	}

	/**
	 * Same rules as the dialog: a checked flag 4 alternative unchecks all others; any other checked
	 * alternative unchecks flag 4 ones, and flag 2 ones while those are hidden.
	 */
	private void uncheckConflicting(int index) {
		if (!adapter.isChecked(index)) {
			return;
		}
		int n = adapter.getAlternativeCount();
		SparseBooleanArray positions = adapter.getCheckedPositions();
		boolean exclusive = alternatives.get(index).isFlag4();
		for (int i = 0; i < n; i++) {
			if (i == index || !positions.get(i)) {
				continue;
			}
			if (exclusive || alternatives.get(i).isFlag4()
					|| (!adapter.isShowDisabled() && alternatives.get(i).isFlag2())) {
				adapter.setChecked(i, false);
				int pos = adapter.toListPosition(i);
				if (pos >= 0) listView.setItemChecked(pos, false);
			}
		}
	}

	private void saveAnswer() {
		if (answerSaver == null || adapter == null) return;
		StringBuilder codes = new StringBuilder();
		for (Question.Alternative alt : adapter.getCheckedAlternatives()) {
			if (codes.length() > 0) codes.append(' ');
			codes.append(alt.getOrd());
		}
		answerSaver.onAnswer(activity, codes.toString());
	}

	/**
	 * Puts the ListView's check marks back on the checked alternatives after the visible rows
	 * changed (filter, red toggle).
	 */
	private void restoreChecks() {
		listView.clearChoices();
		for (int i = 0; i < adapter.getAlternativeCount(); i++) {
			if (adapter.isChecked(i)) {
				int pos = adapter.toListPosition(i);
				if (pos >= 0) listView.setItemChecked(pos, true);
			}
		}
	}

	/**
	 * values is the alternative order handed to the list loader, selectedCodes the ords already
	 * answered, otherTexts the answer's other texts (may be null) and questionIndex the question
	 * whose photos the rows show. A flag 4 code is applied only while nothing is checked yet, and
	 * once applied every later code is skipped.
	 */
	public void bind(Question question, ArrayList<Short> values, SureFormData.HiddenList.HiddenItem hiddenList,
					 Answer.AutoAnswers autoAnswers, AnswerCallback answerSaver, ArrayList<Short> selectedCodes,
					 OtherTextList otherTexts, int questionIndex) {
		// No answer is sent while the saved selection is put back.
		this.answerSaver = null;
		alternatives.clear();
		alternatives.loadAlternatives(question, 0, 0, values, hiddenList, autoAnswers, null, 0);

		boolean confirmed = autoAnswers != null && autoAnswers.isDefaultConfirmed();
		// The box is shared with the other controllers; their listener must not see this reset.
		hideCheckBox.setOnCheckedChangeListener(null);
		hideCheckBox.setChecked(Sure.getAppSettings().getFillinMode() != 1);
		adapter = new CheckedAlternativeAdapter(activity,
				R.layout.check_box_list_item_edit_rating, R.layout.check_box_list_item_group,
				alternatives, hideCheckBox.isChecked(), question.hasFlagH(), imageGetter, barcodeActions,
				confirmed, questionIndex, question.hasFlagG());
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		adapter.setCheckListener(new CheckedAlternativeAdapter.ItemCheckListener() {
			@Override
			public void onItemChecked(int listIndex, boolean checked) {
				listView.setItemChecked(listIndex, checked);
				uncheckConflicting(adapter.toSourcePosition(listIndex));
				saveAnswer();
			}
		});
		listView.setClickable(true);
		listView.setItemsCanFocus(true);

		if (alternatives.isRestrictedFillInMode() || !alternatives.hasRedAlternatives()) {
			hideCheckBox.setVisibility(View.GONE);
		} else {
			hideCheckBox.setVisibility(View.VISIBLE);
			hideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (adapter == null) return;
					adapter.setShowDisabled(isChecked);
					restoreChecks();
				}
			});
		}

		int exclusiveCount = 0;
		int count = 0;
		if (selectedCodes != null) {
			for (short code : selectedCodes) {
				for (int idx = 0; idx < alternatives.size(); idx++) {
					Question.Alternative alt = alternatives.get(idx);
					if (alt.getOrd() != code) continue;
					if (alt.isFlag4()) {
						if (count > 0) continue;
						exclusiveCount++;
					} else if (exclusiveCount > 0) {
						continue;
					}
					adapter.setChecked(idx, true);
					count++;
				}
			}
		}
		restoreOtherTexts(otherTexts);
		restoreChecks();
		this.answerSaver = answerSaver;
	}

	/**
	 * Replaces the row 0 / column 0 texts of list with those typed for the checked flag 8
	 * alternatives.
	 */
	public void collectOtherTexts(OtherTextList list) {
		if (list == null || adapter == null) return;
		list.removeByRowAndCol((short) 0, (short) 0);
		for (Question.Alternative alt : adapter.getCheckedAlternatives()) {
			if (alt.isFlag8()) {
				list.putTextByRef((short) 0, (short) 0, alt.getCode(), adapter.getOtherText(alt));
			}
		}
	}

	/**
	 * Puts saved texts back into the rows of the flag 8 alternatives.
	 */
	public void restoreOtherTexts(OtherTextList list) {
		if (list == null || adapter == null) return;
		for (int i = 0; i < alternatives.size(); i++) {
			Question.Alternative alt = alternatives.get(i);
			if (alt.isFlag8()) {
				String text = list.getTextByRef((short) 0, (short) 0, alt.getCode());
				if (text != null) adapter.setItemText(i, text);
			}
		}
		adapter.refresh();
	}

	public void clearSelection() {
		if (adapter == null) return;
		adapter.clearSelection();
		listView.clearChoices();
		adapter.refresh();
	}

	public void filter(String text) {
		if (adapter == null) return;
		adapter.setFilter(text == null ? "" : text);
		restoreChecks();
	}

	public void refresh() {
		if (adapter != null) adapter.refresh();
	}

	public void release() {
		clearAdapter();
		answerSaver = null;
	}
}
