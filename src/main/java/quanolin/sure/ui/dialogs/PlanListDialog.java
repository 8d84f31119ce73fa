/*
 * Lets the user pick one of a plan's languages from a single-choice list. The current language is
 * checked at the start, and a tap closes the dialog and reports the matching language code with
 * the plan data, form index and plan name. `configure` supplies the data before showing; when
 * recreated, the plan name comes from the bundle and the rest from the previous instance.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import common.app.callbacks.PlanCallback;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ViewClickListener;

public class PlanListDialog extends SureDialogFragment {

    private int formIndex;
    private String planName;

    private TmtData tmtData;

    private PlanCallback planCallback;

    private ListView listView;

    public PlanListDialog() {
        // Uses the shared string-list layout with the keyboard allowed.
        super(R.layout.strings_list, true);
    }

    public PlanListDialog(boolean allowKeyboard) {
        super(R.layout.strings_list, allowKeyboard);
    }

    private void bindCancelButton(View view) {
        Button button = (Button)view.findViewById(R.id.btn_cancel_string_list_select);

        button.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                close();
            }
        });
    }


    private void setupList(View parent) {
        // Without plan data the list is left empty and only the cancel button works.
        if (this.tmtData == null) {
            return;
        }

        listView = (ListView) parent.findViewById(R.id.lv_string_list);
        // Rows show translated names; a tap returns the code at the same index in `getLangList`,
        // so both lists are expected in the same order.
        ArrayAdapter<String> ad = new ArrayAdapter<String>(parent.getContext(), R.layout.text_list_item, this.tmtData.getTranslatedLangList());
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(ad);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Closed before the callback runs.
                close();
                planCallback.onPlanSelected(activity, tmtData, formIndex, planName, tmtData.getLangList()[position]);
            }

        });

        // Marks the language currently in use as checked.
        listView.setItemChecked(SureFormData.getLangIndex(), true);
    }

    @Override
    protected void setupContent(Activity activity, View view, Bundle savedInstanceState, SureDialogFragment oldDialog) {
        // Only the plan name is kept in the bundle. Data, form index and callback are taken over
        // from the old dialog.
        if (savedInstanceState != null) {
            this.planName = savedInstanceState.getString("planName");
        }
        if (oldDialog != null && oldDialog instanceof PlanListDialog) {
            PlanListDialog old = (PlanListDialog) oldDialog;
            this.tmtData = old.tmtData;
            this.formIndex = old.formIndex;
            this.planCallback = old.planCallback;
        }

        this.setupList(view);
        this.bindCancelButton(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("planName", this.planName);
    }

    /**
     * Must be called before the dialog is shown; the callback receives these values back on
     * selection.
     */
    public void configure (TmtData data, int formIndex, String planName, PlanCallback callback) {
        this.tmtData = data;
        this.planCallback = callback;
        this.formIndex = formIndex;
        this.planName = planName;
    }

}
