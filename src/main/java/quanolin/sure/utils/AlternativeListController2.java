/*
 * Binds one question's alternatives to a single-choice ListView and reports each pick through an
 * AnswerCallback. load fills the shared AlternativeShowList, with two fixed yes/no entries for
 * type-7 questions or the question's own alternatives otherwise, then sets up the hide-red
 * checkbox, builds the adapter and re-checks the first saved answer code. Checked events from the
 * adapter go to saveAnswer, which records the chosen alternative in selected and sends its ord as
 * text. Filtering and the hide-red toggle change which rows are visible, so restoreSelection maps
 * selected back to its current row; release and recycle tear the adapter down.
 */
package quanolin.sure.utils;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.adapters.AlternativeAdapter;
import common.app.callbacks.AnswerCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.AlternativeShowList;

import java.util.ArrayList;

public class AlternativeListController2 {
	private Activity activity;
	private ListView listView;
	private CheckBox hideCheckBox;
	private AlternativeShowList alternatives = new AlternativeShowList();
	private AlternativeAdapter adapter;
	private Question.Alternative selected;
	private FormController imageGetter;
	private AnswerCallback answerSaver;
	private boolean richText;
	private boolean autoAnswered;

	public AlternativeListController2(Activity activity, ListView listView, FormController imageGetter) {
		this.activity = activity;
		this.listView = listView;
		this.imageGetter = imageGetter;
		this.hideCheckBox = (CheckBox) activity.findViewById(R.id.btn_show_hide_red);
	}

	/**
	 * Drops the adapter from the list and empties the alternatives; does nothing when there is no
	 * ListView.
	 */
	private void clearAdapter() {
		if (listView == null) return;
		adapter = null;
		listView.setAdapter(null);
		alternatives.clear();
	}

	private void setupAdapter(int questionIndex) {
		if (listView != null && alternatives != null) {
			// The checkbox state at this moment decides whether red alternatives start out shown.
			adapter = new AlternativeAdapter(activity, R.layout.radio_list_item, alternatives, hideCheckBox.isChecked(), richText, imageGetter, autoAnswered, questionIndex);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(adapter);
			adapter.setOnItemCheckedListener(new AlternativeAdapter.OnItemCheckedListener() {
				@Override
				public void onItemChecked(int position, boolean keep_state) {
					// Mirrors the adapter's checked state onto the ListView before the answer is
					// stored.
					listView.setItemChecked(position, keep_state);
					saveAnswer(position);
				}
			});

			listView.setClickable(true);
			listView.setItemsCanFocus(true);
		}
	}

	private void saveAnswer(int position) {
		try {
			// The row position is mapped back to an alternative index, because filtering or hiding
			// makes rows differ from list indexes.
			selected = alternatives.get(adapter.getAlternativeIndex(position));
			String answer = String.valueOf(selected.getOrd());
			answerSaver.onAnswer(activity, answer);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void restoreSelection() {
		if (selected == null) return;
		// The selection is matched by identity, and the alternative's index is converted to its
		// current row through the adapter.
		for (int i = 0; i < alternatives.size(); i++)
			if (alternatives.get(i) == selected) {
				listView.setItemChecked(adapter.getPositionFor(i), true);
				return;
			}
	}

	public void release() {
		clearAdapter();
		answerSaver = null;
	}

	public void clearSelection() {
		if (selected != null) {
			for (int i = 0; i < alternatives.size(); i++)
				if (alternatives.get(i) == selected) {
					listView.setItemChecked(adapter.getPositionFor(i), false);
					break;
				}
			// clearChoices runs even when the selected alternative was not found; selected is then
			// nulled so restoreSelection has nothing to restore.
			listView.clearChoices();
			selected = null;
		}
	}

	public void filter(String filter) {
		if (adapter != null) {
			adapter.filter(filter);
			// Filtering changes row positions, so the checked row is recomputed afterwards.
			restoreSelection();
		}
	}

	public void load(Question question, ArrayList<Short> altOrder, SureFormData.HiddenList.HiddenItem hiddenItem, Answer.AutoAnswers autoAnswers, AnswerCallback answerSaver, ArrayList<Short> answerCodes, int questionIndex) {
		richText = question.hasFlagH();

		alternatives.clear();
		autoAnswered = autoAnswers != null && autoAnswers.isDefaultActive();

		if (question.isType7()) {
			int li = SureFormData.getLangIndex();
			// Arrays are sized so that only the current language slot is filled; with a language
			// index of 2 they have length 3 and only index 2 holds text.
			String[] txt1 = new String[li + 1];
			String[] txt2 = new String[li + 1];
			txt1[li] = Sure.getStringRes(R.string.yes);
			txt2[li] = Sure.getStringRes(R.string.no);
			alternatives.add(new Question.AlternativeHideOrd((short) 1, (short) 1, txt1));
			alternatives.add(new Question.AlternativeHideOrd((short) 2, (short) 2, txt2));

			hideCheckBox.setVisibility(View.GONE);
		} else {
			// The hide-red toggle is shown only when red alternatives exist outside restricted fill-in mode
			alternatives.loadAlternatives(question, 0, 0, altOrder, hiddenItem, autoAnswers, null, 0);
			// Checked unless the fill-in mode setting equals 1.
			hideCheckBox.setChecked(Sure.getAppSettings().getFillinMode() != 1);
			if (alternatives.isRestrictedFillInMode() || !alternatives.hasRedAlternatives()) {
				hideCheckBox.setVisibility(View.GONE);
			} else {
				hideCheckBox.setVisibility(View.VISIBLE);
				hideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						if (adapter == null) return;
						adapter.setShowRed(isChecked);
						restoreSelection();
					}
				});
			}
		}
		// Stored before the adapter is built so its checked listener can reach the callback.
		this.answerSaver = answerSaver;
		setupAdapter(questionIndex);

		// Only the first saved answer code is used; it is matched against each alternative's ord.
		if (answerCodes.size() > 0) {
			short ord = answerCodes.get(0);
			for (int i = 0; i < alternatives.size(); i++) {
				Question.Alternative alt = alternatives.get(i);
				if (alt.getOrd() == ord) {
					adapter.setCheckedIndex(i);
					listView.setItemChecked(adapter.getPositionFor(i), true);
					selected = alt;
					break;
				}
			}
		}
	}

	public void recycle() {
		// Leaves the adapter set, unlike release, which also clears the list and the callback.
		if (adapter != null) adapter.release();
	}
}
