/*
 * Shows a list of reasons and passes the tapped reason's code, with the status code given to init,
 * to a ReasonCallback; Cancel instead reports result 0 with an empty string to the ResultCallback.
 * init must run before the dialog is shown. On recreation statusCode comes back from the saved
 * bundle, while the reasons and both callbacks are copied from oldDialog.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import common.app.callbacks.ReasonCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.data.Reason;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;

public class ReasonListDialog extends SureDialogFragment {
  private ArrayList<Reason> reasons;
  private ResultCallback resultCallback;
  private ReasonCallback callback;
  private int statusCode;

  public ReasonListDialog() {
    super(R.layout.strings_list, true);
  }

  private void setupCancel(View v) {
    Button cancelBt = (Button) v.findViewById(R.id.btn_cancel_string_list_select);
    cancelBt.setOnClickListener(new ViewClickListener() {
      @Override
      public void onViewClick(View v) {
        // The cancel report is skipped when no result callback was given.
        if(resultCallback != null) {
          resultCallback.onResult(activity, 0, "");
        }
        close();
      }
    });
  }
  private void setupList(View v) {
    // With no reasons no adapter is set, so the list stays empty and only Cancel acts.
    if(reasons == null) {
      return;
    }

    ListView listView = (ListView)v.findViewById(R.id.lv_string_list);
    ReasonAdapter adapter = new ReasonAdapter(v.getContext(), R.layout.string_list_item, reasons);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        selectReason(pos);
      }
    });
  }
  private void selectReason(int pos) {
    // The dialog closes first, then the callback gets the stored status code and the code of the
    // reason at the tapped position; the last two arguments are always null and 0 here.
    close();
    callback.onReasonSelected(activity, statusCode, reasons.get(pos).getCode(), null, 0);
  }

  @Override
  protected void setupContent(Activity activity, View layout,
      Bundle savedInstanceState, SureDialogFragment oldDialog) {
    if(savedInstanceState != null) {
      statusCode = savedInstanceState.getInt("statusCode");
    }
    if(oldDialog != null && oldDialog instanceof ReasonListDialog) {
      ReasonListDialog oldDialogTyped = (ReasonListDialog) oldDialog;
      reasons = oldDialogTyped.reasons;
      callback = oldDialogTyped.callback;
      resultCallback = oldDialogTyped.resultCallback;
    }

    setupList(layout);
    setupCancel(layout);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("statusCode", statusCode);
  }

  public void init(int statusCode, ArrayList<Reason> reasons, ReasonCallback callback, ResultCallback resultCallback) {
    this.statusCode = statusCode;
    this.reasons = reasons;
    this.callback = callback;
    this.resultCallback = resultCallback;
    // The same result callback is also registered as the cancel callback.
    setCancelCallback(resultCallback);
  }
}
