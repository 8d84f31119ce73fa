/*
 * Turns a list of SureFormData into rows that show the template name and an HTML summary made of
 * creation text, colour-coded status, an optional plan and quota, the call phone and the
 * description.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;

import java.util.ArrayList;

public class FormListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<SureFormData> forms;
	
	/**
	 * Holds the passed list itself, so later changes to it appear after notifyDataSetChanged.
	 */
	public FormListAdapter(Activity activity, ArrayList<SureFormData> users) {
		inflater = LayoutInflater.from(activity);
		this.forms = users;
	}
	
	@Override
	public int getCount() {
		return forms.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated once and reused, but both text views are looked up on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.form_list_item, null);
		}

		TextView tvFormName = (TextView) convertView.findViewById(R.id.tv_form_name);
		TextView tvFormDateCreated = (TextView) convertView.findViewById(R.id.tv_form_date_created);

		SureFormData form = forms.get(position);


		tvFormName.setText(form.getTemplateName());

		// The status is coloured gold, red or green, and the whole text is rendered as HTML by
		// Sure.fromHtmlText.
		String phone = form.getCreatedDisplayText() + " <font color="
				+
				(
						(form.isPartial() ? "#FFD700" : (form.isRejected() ? "red" : "green"))
						+ ">")	
				+ form.getStatusText() + "</font>";
		
		boolean newLineExists = false;

		// getPlanName is never null. An empty plan adds no line.
		if (!form.getPlanName().equals("")) {
			phone += "<br>" + Sure.getStringRes(R.string.quota_plan) + ": " + form.getPlanName();
			newLineExists = true;
		}
		
		// Quota shares the plan's line after a semicolon, or starts a new line when no plan was
		// added.
		if (form.hasQuota()) {
			phone += newLineExists ? "; " : "<br>";
			phone += Sure.getStringRes(R.string.quota) + ": " + form.getQuotaText();
		}
		
		// Phone gets its own line, and only when getCallPhone returns non-null.
		if (form.getCallPhone() != null) {
			phone += "<br>" + Sure.getStringRes(R.string.phone) + ": " + form.getCallPhone().toString();
		}
			
		// getDescription is never null.
		if (form.getDescription().length() > 0) {
			phone += "<br>" + form.getDescription();
		}
		
		// The tags built above take effect only because the text is rendered as HTML here.
		tvFormDateCreated.setText(Sure.fromHtmlText(phone));


		return convertView;
	}

}
