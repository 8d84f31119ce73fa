package quanolin.sure.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import common.app.callbacks.AnswerCallback;
import quanolin.sure.data.ClsData;
import quanolin.sure.pro.R;

import java.util.ArrayList;

/**
 * Code-table search shown inside the interview screen (tablet layout); SizerListDialog is the
 * dialog form of it. The entries of a question's ClsData are filtered by the key field and the
 * value field, sorted by key or by value with the two sort buttons, and a tapped entry sends its
 * key through the AnswerCallback. The sort mode survives activity recreation through
 * getSearchMode() and the constructor.
 */
public class SearchController {

	private Activity activity;
	private ListView resultList;
	private EditText keyInput;
	private EditText valueInput;
	private ClsData clsData;
	private AnswerCallback answerCallback;
	/**
	 * ClsData.filter sort mode: 0 = table order, 1 = by key, 2 = by value.
	 */
	private int searchMode;
	/**
	 * Keys of the entries currently listed, in list order.
	 */
	private ArrayList<Integer> matchIndexes = new ArrayList<Integer>();

	public SearchController(Activity activity, ListView resultList, EditText keyInput, EditText valueInput,
							Button keySortButton, Button valueSortButton, int searchMode) {
		this.activity = activity;
		this.resultList = resultList;
		this.keyInput = keyInput;
		this.valueInput = valueInput;
		this.searchMode = searchMode;

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				refreshResults();
			}
		};
		keyInput.addTextChangedListener(watcher);
		valueInput.addTextChangedListener(watcher);

		keySortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchController.this.searchMode = 1;
				refreshResults();
			}
		});
		valueSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchController.this.searchMode = 2;
				refreshResults();
			}
		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
	}

	/**
	 * Shows the code table of the current question; text is the code typed so far, which becomes
	 * the key filter.
	 */
	public void init(ClsData clsData, AnswerCallback answerCallback, String text) {
		this.clsData = clsData;
		this.answerCallback = answerCallback;
		// Setting the text already refilters through the watcher; an unchanged text does not.
		if (!keyInput.getText().toString().equals(text == null ? "" : text)) {
			keyInput.setText(text);
		} else {
			refreshResults();
		}
	}

	/**
	 * Refilters with the current texts and sort mode; without a code table the list is emptied.
	 */
	public void refreshResults() {
		if (clsData == null) {
			matchIndexes.clear();
			resultList.setAdapter(null);
			return;
		}
		ArrayList<String> results = clsData.filter(keyInput.getText().toString(),
				valueInput.getText().toString(), matchIndexes, searchMode);
		resultList.setAdapter(new ArrayAdapter<String>(activity, R.layout.string_list_item, results));
	}

	/**
	 * Forgets the code table and the callback and empties the fields and the list.
	 */
	public void reset() {
		clsData = null;
		answerCallback = null;
		keyInput.setText("");
		valueInput.setText("");
		matchIndexes.clear();
		resultList.setAdapter(null);
	}

	public int getSearchMode() {
		return searchMode;
	}

	/**
	 * The answer is the entry's key as a decimal string, not the list position.
	 */
	private void selectItem(int position) {
		if (answerCallback == null || position < 0 || position >= matchIndexes.size()) return;
		answerCallback.onAnswer(activity, String.valueOf(matchIndexes.get(position)));
	}
}
