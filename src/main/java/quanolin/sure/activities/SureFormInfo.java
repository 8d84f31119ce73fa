/*
 * Shows the metadata of one form read-only: times, users, status, ID, phone, plan, quota,
 * language, GPS, locations, template, battery and modes. The form comes through the static
 * formData field, so setFormData must be called before this activity starts; onCreate then fills
 * the form_info layout with bindFormInfo. Tapping a recorded location hands it to a map app as a
 * geo URI.
 */
package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.CrashHandler;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.ViewClickListener;

public class SureFormInfo extends DialogHost implements MessageDialog.ResultListener {

	/**
	 * Static and shared by every instance; it holds the last form passed to setFormData until
	 * replaced.
	 */
	private static SureFormData formData;

    @Override
    public void onDialogResult(int type, int settingType, Object result) {
    }

    public static void setFormData(SureFormData form) {
		formData = form;
	}
	
	@SuppressLint("NewApi")
	public void bindFormInfo(){
        ((TextView) findViewById(R.id.tv_form_info_date_time)).setText(formData.getCreatedDisplayText());
        ((TextView) findViewById(R.id.tv_form_info_save_date_time)).setText(formData.getSavedDisplayText());
        ((TextView) findViewById(R.id.tv_form_info_edit_date_time)).setText(formData.getModifiedDisplayText());
        ((TextView) findViewById(R.id.tv_form_info_edit_user)).setText(formData.getUserModified());
		((TextView) findViewById(R.id.tv_form_info_status)).setText(formData.getStatusText());
		((TextView) findViewById(R.id.tv_form_info_anketa_id)).setText(String.valueOf(formData.getUniqId()));

        // Optional fields (phone, plan, quota, language) hide both the value and its title when
        // absent, so no empty label rows remain. Plan and language count as absent when their text
        // is empty.
        TextView telephone = (TextView) findViewById(R.id.tv_form_info_phone);
        if (formData.getCallPhone() != null) {
            telephone.setText(formData.getCallPhone().toString());
        }
        else {
            findViewById(R.id.tv_form_info_phone_title).setVisibility(View.GONE);
            telephone.setVisibility(View.GONE);
        }
        TextView plan = (TextView) findViewById(R.id.tv_form_info_plan);
        if (!formData.getPlanName().equals("")) {
            plan.setText(formData.getPlanName());
        }
        else {
            findViewById(R.id.tv_form_info_plan_title).setVisibility(View.GONE);
            plan.setVisibility(View.GONE);
        }
        TextView quota = (TextView) findViewById(R.id.tv_form_info_quota);
        if (formData.hasQuota()) {
            quota.setText(formData.getQuotaText());
        }
        else {
            findViewById(R.id.tv_form_info_quota_title).setVisibility(View.GONE);
            quota.setVisibility(View.GONE);
        }
        if (!formData.getLangCode().equals("")){
			((TextView) findViewById(R.id.tv_form_info_lang)).setText(formData.getLangName());
		}
        else {
            ((TableRow) findViewById(R.id.tv_form_info_lang_row)).setVisibility(View.GONE);
        }
        
		((TextView) findViewById(R.id.tv_form_gps_enabled)).setText(getString(formData.isGpsEnabled() ? R.string.yes : R.string.no));
        
        TextView place = (TextView)findViewById(R.id.tv_form_info_place);
        if (!formData.getLocationText().equals("")) {
            // The location text is both the link target and its label. The tap itself goes to the
            // click listener, which opens the map with the creation location.
            place.setText(Sure.fromHtmlText("<br><a href='" + formData.getLocationText() + "'>" + formData.getLocationText() + "</a>"));
            place.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    openMap();
                }
            });
        } else {
            place.setText(getString(R.string.no_place));
        }

        TextView editPlace = (TextView)findViewById(R.id.tv_form_info_edit_place);
        if (!formData.getLocationModifiedText().equals("")) {
            // The edit location needs its own listener passing the modified location, since the
            // no-argument openMap always uses the creation location.
            editPlace.setText(Sure.fromHtmlText("<br><a href='" + formData.getLocationModifiedText() + "'>" + formData.getLocationModifiedText() + "</a>"));
            editPlace.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    openMap(formData.getLocationModifiedText());
                }
            });
        } else {
            editPlace.setText(getString(R.string.no_place));
        }

		((TextView)findViewById(R.id.tv_form_info_template_name)).setText(formData.getTemplateName());

		((TextView)findViewById(R.id.tv_form_info_user_name)).setText(formData.getUserCreated());

		((TextView)findViewById(R.id.tv_form_info_battery)).setText(formData.getBatteryLevelText());

		((TextView)findViewById(R.id.tv_form_info_fillmode)).setText(formData.getFillModeText());

		((TextView)findViewById(R.id.tv_form_info_researchmode)).setText(formData.getResearchModeText());

	}

    private void openMap(){
        openMap(formData.getLocationText());
    }

    private void openMap(String location){
        // Launch Map intent
        CrashHandler.clearCustomTag();
        try {
            // Builds a geo URI that searches for the location with the template title in
            // parentheses, e.g. geo:0,0?q=<location> (<title>).
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + location +
                            " (" + formData.getTemplateTitle() + ")"));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            FileLogger.logErrorWithError("SureFormInfo", "On Show Map", ex);
            MessageDialog.showMessage(this, R.string.error_map);
        }
   }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_info);
        // Binding must follow setContentView, because every lookup in bindFormInfo searches the
        // form_info layout.
        bindFormInfo();
    }

}
