/*
 * Lets the user pick a quota plan from a list or, when any plan has a GPS location, from map
 * markers, and passes the plan's code and name to a QuotaPlanCallback. setupContent runs
 * setupList, setupMap and setupButtons in that order because setupList computes hasMapPlans, which
 * the other two read. populateList rebuilds the rows whenever the sort radios or the today box
 * change. updateMap draws markers, radius circles and the camera only after both the container's
 * layout pass and onMapReady have raised globalLayoutCount. The list and the marker path both end
 * in selectPlan, which can refuse a plan outside its GPS radius; tmtData and callback survive
 * recreation through oldDialog, and curPlan and map visibility through the bundle.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import common.app.callbacks.QuotaPlanCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Coordinates;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.LocationTracker;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectQuotaPlanDialog extends SureDialogFragment implements
    OnMapReadyCallback {

  /**
   * Ties a map marker to its plan and circle for the today filter and for marker taps. visible
   * holds whether the plan can still be used, not whether the marker is shown; it only gates the
   * Select button.
   */
  private class MarkerEntry {
    Marker marker;
    QuotaPlan plan;
    Circle circle;
    boolean visible;
  }

  /**
   * Collects a min/max box of points. The first point sets both ends and later points only widen
   * it; the else-if suffices because min never exceeds max. Example: (1, 5) then (3, 2) gives
   * south-west (1, 2) and north-east (3, 5).
   */
  private class LatLngBoundsBuilder {
    double minLat, maxLat, minLng, maxLng;
    boolean hasPoints;

    public void include(double lat, double lng) {
      if(!hasPoints) {
        minLat = maxLat = lat;
        minLng = maxLng = lng;
        hasPoints = true;
        return;
      }
      if(lat > maxLat) {
        maxLat = lat;
      }
      else if(lat < minLat) {
        minLat = lat;
      }
      if(lng > maxLng) {
        maxLng = lng;
      }
      else if(lng < minLng) {
        minLng = lng;
      }
    }

    public void includeLatLng(LatLng latlng) {
      include(latlng.latitude, latlng.longitude);
    }

    public LatLngBounds build() {
      return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
    }
  }

  private TmtData tmtData;
  private QuotaPlanCallback callback;
  private ArrayList<MarkerEntry> markers;

  private Context context;
  private ListView listView;
  private RadioGroup sortGroup;
  private RadioButton sortByDatetimeRadio, sortByPriorityRadio;
  private CheckBox todayCheckBox;

  private LinearLayout mapLayout;
  private MapFragment mapFragment;
  private GoogleMap map;

  private String curPlan;
  /**
   * Set in onSaveInstanceState and cleared in onResume; while it is set, onDestroyView leaves the
   * map fragment in place.
   */
  private boolean instanceStateSaved;
  private boolean mapShown;
  /**
   * Set once getMapAsync has been called, so the map is requested at most once per dialog
   * instance.
   */
  private boolean mapFragmentAdded;
  private boolean hasMapPlans;
  /**
   * Counts the two events updateMap waits for: the first layout of the map container and
   * onMapReady.
   */
  private int globalLayoutCount;

  public SelectQuotaPlanDialog(boolean noNavIcon) {
    super(R.layout.quotaplan_list, noNavIcon);
  }

  public SelectQuotaPlanDialog() {
    super(R.layout.quotaplan_list, true);
  }

  private void setupList(View v) {
    FileLogger.logInfo("SelectQuotaPlanDialog", "tmt: " + tmtData);
    if(tmtData == null) {
      return;
    }
    context = v.getContext();
    listView = (ListView) v.findViewById(R.id.lv_string_list);
    sortGroup = (RadioGroup) v.findViewById(R.id.rg_sort);
    sortByDatetimeRadio = (RadioButton) v.findViewById(R.id.rb_sort_by_datetime);
    sortByPriorityRadio = (RadioButton) v.findViewById(R.id.rb_sort_by_priority);
    todayCheckBox = (CheckBox) v.findViewById(R.id.bt_today);

    ArrayList<QuotaPlan> plans = tmtData.getQuotaPlanList().getPlans();
    hasMapPlans = false;
    for(QuotaPlan plan : plans) {
      if(plan.hasGpsLocation()) {
        hasMapPlans = true;
        break;
      }
    }
    // The header and sort radios are used only when some plan has a GPS location; otherwise they
    // are hidden and the list keeps the source order.
    if(hasMapPlans) {
      sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          populateList();
        }
      });
      todayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          populateList();
          // Toggling the box refreshes both the list rows and the markers.
          applyTodayFilter();
        }
      });
    }
    else {
      ((LinearLayout)v.findViewById(R.id.ll_header)).setVisibility(View.GONE);
      sortGroup.setVisibility(View.GONE);
    }

    populateList();
  }

  private void setupMap(View v) {
    mapLayout = (LinearLayout) v.findViewById(R.id.ll_map);
    // The map fragment is looked up by id in the activity's fragment manager.
    mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
    if(hasMapPlans) {
      mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              // The listener removes itself on its first call, so the layout pass is counted only
              // once.
              mapLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              globalLayoutCount++;
              updateMap();
            }
          }
      );
    }
  }

  private void selectPlan(int planCode, String planName) {
    QuotaPlan plan = tmtData.getQuotaPlanList().findPlanByName(planName);
    // The radius check runs only when tmtData restricts GPS and the plan has a location and a
    // positive radius. Example: with radius 100, a distance of 150 shows the not-in-radius message
    // and keeps the dialog open; with no current fix the cannot-get-GPS message shows instead.
    if(tmtData.isRestrictGps() && plan != null && plan.getGpsRadius() > 0 && plan.hasGpsLocation()) {
      Coordinates coordinates = LocationTracker.getCoordinates();
      if(coordinates == null) {
        MessageDialog.showMessageText(activity, getString(R.string.cannot_get_gps));
        return;
      }
      double distance = coordinates.distanceTo(plan.getGpsLat(), plan.getGpsLon());
      if(distance > plan.getGpsRadius()) {
        MessageDialog.showMessageText(activity, getString(R.string.not_in_gps_radius));
        return;
      }
    }
    // The dialog closes only after the checks have passed.
    close();
    // Marker taps pass code 0, so the code is then taken from the plan found by name.
    if(planCode == 0 && plan != null) {
      planCode = plan.getCode();
    }
    callback.onPlanSelected(activity, tmtData, planCode, planName);
  }

  private void populateList() {
    ArrayList<QuotaPlan> srcPlans = tmtData.getQuotaPlanList().getPlans();
    ArrayList<QuotaPlan> plans = srcPlans;
    // The arrays are sized for all plans but filled only for rows actually added, so index i stays
    // equal to the adapter position that the click listener uses.
    int[] codes = new int[srcPlans.size()];
    String[] names = new String[srcPlans.size()];
    boolean[] enabled = new boolean[srcPlans.size()];
    ArrayList<Spanned> listItems = new ArrayList<Spanned>(srcPlans.size());

    boolean hasGps = false;
    for(QuotaPlan plan : srcPlans) {
      if(plan.hasGpsLocation()) {
        hasGps = true;
        break;
      }
    }
    // Sorting applies only when some plan has GPS; with neither radio checked the source order
    // stays.
    if(hasGps) {
      if(sortByDatetimeRadio.isChecked()) {
        plans = sortPlans(srcPlans, 1);
      }
      else if(sortByPriorityRadio.isChecked()) {
        plans = sortPlans(srcPlans, 2);
      }
    }

    int i = 0;
    // Landscape rows put the detail fields on one line separated by semicolons, while portrait
    // rows break lines.
    String newLine = Sure.isLandscape() ? "; " : "<br>";
    for(QuotaPlan plan : plans) {
      StringBuilder sb = new StringBuilder("<big>" + plan.getName() + "</big>");
      // A plan stays selectable unless it is total-limited and already satisfied by tmtData; rows
      // that cannot be used go to the adapter as disabled.
      boolean canUse = !plan.isTotalLimited() || !plan.isSatisfiedBy(tmtData);
      if(plan.hasGpsLocation()) {
        // The today filter skips only GPS plans with a nonzero date that is not today; plans with
        // no date or no location always stay in the list.
        if(todayCheckBox.isChecked() && plan.getGpsDateTime() != 0 && !Sure.isSameDayAsNow(plan.getGpsDateTime())) {
          continue;
        }
        sb.append("<br><small>");
        if(plan.getGpsDateTime() != 0) {
          sb.append(Sure.getStringRes(R.string.datetime) + ": " + Sure.formatLocaleDateOnly(plan.getGpsDateTime()) + newLine);
        }
        sb.append(Sure.getStringRes(R.string.priority) + ": " + plan.getGpsPriority());
        if(plan.getGpsAddress().length() > 0) {
          sb.append(newLine + Sure.getStringRes(R.string.address) + ": " + plan.getGpsAddress());
        }
        sb.append(newLine + "GPS: " + plan.getGpsLat() + "," + plan.getGpsLon());
        sb.append("</small>");
      }
      Spanned spanned = Sure.fromHtmlText(sb.toString());
      listItems.add(spanned);
      codes[i] = plan.getCode();
      names[i] = plan.getName();
      enabled[i++] = canUse;
    }

    DisabledAwareAdapter adapter = new DisabledAwareAdapter(
        context, R.layout.text_list_item, listItems, enabled);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectPlan(codes[position], names[position]);
      }
    });
    // When curPlan is set, the row whose name matches it is pre-checked.
    if(curPlan == null) {
      return;
    }
    for(i = 0; i < plans.size(); i++) {
      // entries skipped by the today filter leave null names at the end
      if(curPlan.equals(names[i])) {
        listView.setItemChecked(i, true);
        break;
      }
    }
  }

  private void removeMap() {
    if(mapFragment != null) {
      getFragmentManager().beginTransaction().remove(mapFragment).commit();
      // Clearing the field keeps a later call from removing the fragment again.
      mapFragment = null;
    }
  }

  private void applyTodayFilter() {
    if(markers == null) {
      return;
    }
    // Only markers whose plan has a nonzero date have entries, so dateless markers are never
    // hidden here. Each circle follows its marker's visibility.
    boolean todayOnly = todayCheckBox.isChecked();
    for(MarkerEntry entry : markers) {
      boolean visible = true;
      if(todayOnly && !Sure.isSameDayAsNow(entry.plan.getGpsDateTime())) {
        visible = false;
      }
      entry.marker.setVisible(visible);
      if(entry.circle != null) {
        entry.circle.setVisible(visible);
      }
    }
  }

  private void showMap(boolean yes) {
    mapShown = yes;
    if(yes) {
      listView.setVisibility(View.GONE);
      sortGroup.setVisibility(View.GONE);
      mapLayout.setVisibility(View.VISIBLE);
      if(!mapFragmentAdded) {
        // The map is requested asynchronously on the first show, and onMapReady continues from
        // there.
        mapFragment.getMapAsync((OnMapReadyCallback)this);
        mapFragmentAdded = true;
      }
    }
    else {
      mapLayout.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
      sortGroup.setVisibility(View.VISIBLE);
    }
  }

  private void updateMap() {
    // wait until both the layout pass and the map are ready
    if(globalLayoutCount < 2) {
      return;
    }
    map.getUiSettings().setZoomControlsEnabled(true);
    map.getUiSettings().setCompassEnabled(true);
    map.getUiSettings().setMapToolbarEnabled(false);
    map.setMyLocationEnabled(true);
    ArrayList<QuotaPlan> plans = tmtData.getQuotaPlanList().getPlans();

    map.setOnMarkerClickListener(markerClickListener);

    // The marker list is rebuilt each time updateMap gets past its guard.
    markers = new ArrayList<MarkerEntry>();

    LatLngBoundsBuilder builder = new LatLngBoundsBuilder();
    Marker marker;
    Circle circle;
    int addedMarkerCount = 0;
    for(QuotaPlan plan : plans) {
      if(!plan.hasGpsLocation()) {
        continue;
      }
      StringBuilder snippet = new StringBuilder();
      MarkerEntry markerEntry = null;
      // Same usability rule as the list; plans that cannot be used get a marker in a different hue
      // and no Select button in the tap dialog.
      boolean valid = !plan.isTotalLimited() || !plan.isSatisfiedBy(tmtData);
      if(plan.getGpsDateTime() != 0) {
        snippet.append(Sure.getStringRes(R.string.datetime) + ": " + Sure.formatLocaleDateOnly(plan.getGpsDateTime()) + "\n");
      }
      if(plan.getGpsAddress().length() > 0) {
        snippet.append(Sure.getStringRes(R.string.address) + ": " + plan.getGpsAddress() + "\n");
      }
      snippet.append(Sure.getStringRes(R.string.priority) + ": " + plan.getGpsPriority());
      LatLng pos = new LatLng(plan.getGpsLat(), plan.getGpsLon());
      MarkerOptions markerOpts = new MarkerOptions().position(pos).title(plan.getName()).snippet(snippet.toString());
      if(!valid) {
        markerOpts.icon(BitmapDescriptorFactory.defaultMarker(270.0F));
      }
      marker = map.addMarker(markerOpts);
      // Only dated plans get an entry, so only they can be hidden by the today filter or lose
      // their Select button.
      if(plan.getGpsDateTime() != 0) {
        markerEntry = new MarkerEntry();
        markerEntry.marker = marker;
        markerEntry.plan = plan;
        markerEntry.visible = valid;
        markers.add(markerEntry);
        if(todayCheckBox.isChecked() && !Sure.isSameDayAsNow(plan.getGpsDateTime())) {
          marker.setVisible(false);
        }
      }
      builder.includeLatLng(pos);
      addedMarkerCount++;
      // The radius is in meters. The four points at bearings 0, 90, 180 and 270 degrees push the
      // bounds out to the circle's edges, so the camera fits the whole circle.
      if(plan.getGpsRadius() > 0) {
        CircleOptions circleOpts = new CircleOptions().center(pos).radius(
            plan.getGpsRadius()).strokeWidth(4.0F);
        circle = map.addCircle(circleOpts);
        if(markerEntry != null) {
          markerEntry.circle = circle;
          if(!marker.isVisible()) {
            circle.setVisible(false);
          }
        }
        builder.includeLatLng(SphericalUtil.computeOffset(pos, plan.getGpsRadius(), 0.0));
        builder.includeLatLng(SphericalUtil.computeOffset(pos, plan.getGpsRadius(), 90.0));
        builder.includeLatLng(SphericalUtil.computeOffset(pos, plan.getGpsRadius(), 180.0));
        builder.includeLatLng(SphericalUtil.computeOffset(pos, plan.getGpsRadius(), 270.0));
        addedMarkerCount++;
      }
    }
    // The current position is added so the camera also covers the user.
    Coordinates curCoordinates = LocationTracker.getCoordinates();
    if(curCoordinates != null) {
      builder.include(curCoordinates.getLatitude(), curCoordinates.getLongitude());
      addedMarkerCount++;
    }
    double height = Sure.getScreenHeight();
    LatLngBounds bounds = builder.build();
    // With more than one point the camera fits the box, padded by a tenth of the screen height,
    // for example 192 pixels on a 1920-pixel screen. With a single point, such as one plan with no
    // radius and no current fix, it centers there at zoom 12.
    map.moveCamera(addedMarkerCount > 1 ? CameraUpdateFactory.newLatLngBounds(bounds, (int) (height * 0.1))
        : CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 12f));
  }

  private OnMarkerClickListener markerClickListener = new OnMarkerClickListener() {
    @SuppressLint("InflateParams")
    @Override
    public boolean onMarkerClick(Marker marker) {
      // A tap opens a custom dialog with the marker's title and snippet; returning true consumes
      // the tap, so the default marker behavior does not run.
      LayoutInflater li = LayoutInflater.from(activity);
      View v = li.inflate(R.layout.marker_info, null);
      MarkerEntry markerEntry = null;
      for(MarkerEntry entry : markers) {
        if(entry.marker.getId().equals(marker.getId())) {
          markerEntry = entry;
          break;
        }
      }
      ((TextView) v.findViewById(R.id.title)).setText(marker.getTitle());
      ((TextView) v.findViewById(R.id.snippet)).setText(marker.getSnippet());
      AlertDialog.Builder adb = new AlertDialog.Builder(context);
      adb.setView(v);
      adb.setCancelable(true);
      // Select is offered for dateless markers, which have no entry, and for entries whose plan is
      // still usable. It passes code 0 with the title, which is the plan name.
      if(markerEntry == null || markerEntry.visible) {
        adb.setPositiveButton(Sure.getStringRes(R.string.select), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            selectPlan(0, marker.getTitle());
          }
        });
      }
      adb.show();
      return true;
    }
  };

  /**
   * Sorts a shallow clone, so the plan list inside tmtData keeps its order. A what of 1 sorts by
   * date and 2 by priority, both ascending with 0 values last; any other value returns the copy
   * unsorted. Example: priorities 3, 0, 1 become 1, 3, 0.
   */
  private ArrayList<QuotaPlan> sortPlans(ArrayList<QuotaPlan> plans, int what) {
    @SuppressWarnings("unchecked")
    ArrayList<QuotaPlan> sortedPlans = (ArrayList<QuotaPlan>) plans.clone();
    Comparator<QuotaPlan> comparator = null;
    switch(what) {
      case 1: // sort by datetime
        comparator = new Comparator<QuotaPlan>() {
          @Override
          public int compare(QuotaPlan lhs, QuotaPlan rhs) {
            if(lhs.getGpsDateTime() == 0 && rhs.getGpsDateTime() == 0) {
              return 0;
            }
            if(lhs.getGpsDateTime() == 0) {
              return 1;
            }
            if(rhs.getGpsDateTime() == 0) {
              return -1;
            }
            return lhs.getGpsDateTime() < rhs.getGpsDateTime() ? -1
                : (lhs.getGpsDateTime() > rhs.getGpsDateTime() ? 1 : 0);
          }
        };
        break;
      case 2: // sort by priority
        comparator = new Comparator<QuotaPlan>() {
          @Override
          public int compare(QuotaPlan lhs, QuotaPlan rhs) {
            if(lhs.getGpsPriority() == 0 && rhs.getGpsPriority() == 0) {
              return 0;
            }
            if(lhs.getGpsPriority() == 0) {
              return 1;
            }
            if(rhs.getGpsPriority() == 0) {
              return -1;
            }
            return lhs.getGpsPriority() - rhs.getGpsPriority();
          }
        };
        break;
    }
    if(comparator != null) {
      Collections.sort(sortedPlans, comparator);
    }
    return sortedPlans;
  }

  private void setupButtons(View v) {
    Button cancelBt = (Button) v.findViewById(R.id.btn_cancel_string_list_select);
    cancelBt.setOnClickListener(new ViewClickListener() {
      @Override
      public void onViewClick(View v) {
        close();
      }
    });
    if(hasMapPlans) {
      final Button showMapBt = (Button) v.findViewById(R.id.btn_showmap);
      showMapBt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The label is picked from the state before the flip, so it names what the next tap will
          // do.
          showMapBt.setText(mapShown ? R.string.show_map : R.string.hide_map);
          showMap(!mapShown);
        }
      });
    }
  }

  @Override
  protected void setupContent(Activity activity, View layout,
      Bundle savedInstanceState, SureDialogFragment oldDialog) {
    boolean showMap = false;
    // The bundle restores the pre-checked plan name and whether the map was open; tmtData and
    // callback come from oldDialog below.
    if(savedInstanceState != null) {
      curPlan = savedInstanceState.getString("curPlan");
      showMap = savedInstanceState.getBoolean("mapIsShown");
    }
    if(oldDialog != null && oldDialog instanceof SelectQuotaPlanDialog) {
      SelectQuotaPlanDialog oldDialogTyped = (SelectQuotaPlanDialog)oldDialog;
      tmtData = oldDialogTyped.tmtData;
      callback = oldDialogTyped.callback;
    }

    setupList(layout);
    setupMap(layout);
    setupButtons(layout);

    // Without GPS plans showMap is never called, so the map is never requested.
    if(hasMapPlans) {
      showMap(showMap);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // When state was saved, the map fragment is kept for the recreated dialog; otherwise it is
    // removed along with the view.
    if(!instanceStateSaved) {
      removeMap();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The values are written before super, and the flag is raised afterwards so that onDestroyView
    // sees the view going away with saved state.
    outState.putString("curPlan", curPlan);
    outState.putBoolean("mapIsShown", mapShown);
    super.onSaveInstanceState(outState);
    instanceStateSaved = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    instanceStateSaved = false;
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.map = googleMap;
    // This is one of the two readiness events; updateMap returns early if the layout pass has not
    // been counted yet.
    globalLayoutCount++;
    updateMap();
  }

  /**
   * Must be called before the dialog is shown; curPlan is the plan name to pre-check in the list.
   */
  public void init(TmtData tmtData, String curPlan, QuotaPlanCallback callback) {
    this.tmtData = tmtData;
    this.callback = callback;
    this.curPlan = curPlan;
  }
}
