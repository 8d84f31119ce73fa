/*
 * Renders a table whose header row, header column and corner cell stay fixed while the body
 * scrolls on both axes under custom drag handling. setAdapter stores the adapter and calls
 * refresh, which empties the four containers, builds cells through the adapter (index -1 for
 * headers) and later computes the scroll limits. onInterceptTouchEvent takes over a gesture once
 * it moves more than 8 px, and onTouchEvent then scrolls the body and moves each header along its
 * own axis so they stay aligned. Edge shadows are hidden or faded by their distance from each
 * scroll limit, using lastTouchX/Y and maxScrollX/Y shared by refresh and the touch handlers.
 */
package quanolin.sure.table;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.utils.PreferencesManager;

public class TableFixHeaders extends LinearLayout {
    
    private final Context context;

    private TableAdapter adapter;

    private final LinearLayout headerCorner;
    private final LinearLayout headerRow;
    private final LinearLayout headerColumn;
    private final LinearLayout body;
    private final View shadowLeft1;
    private final View shadowLeft2;
    private final View shadowRight;
    private final View shadowTop1;
    private final View shadowTop2;
    private final View shadowBottom;
    
    /**
     * Distance in pixels over which an edge shadow fades in: 5 density-independent pixels, so 10
     * px at a density of 2.
     */
    private final float shadowSize;
    
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Stays -1 until refresh's delayed task or the first drag computes the real limit from
     * laid-out sizes.
     */
    private int maxScrollX = -1;
    private int maxScrollY = -1;
    /**
     * Outer container whose size, minus the header sizes, gives the visible body area used in the
     * scroll limits.
     */
    private ScrollView scrollView;
    
    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.fix_table_layout, this, true);

        scrollView = (ScrollView) findViewById(R.id.scroll);
        headerCorner = (LinearLayout) findViewById(R.id.header_text);
        headerRow = (LinearLayout) findViewById(R.id.header_row);
        headerColumn = (LinearLayout) findViewById(R.id.header_column);
        body = (LinearLayout) findViewById(R.id.body);
        shadowLeft1 = findViewById(R.id.shadow_left_1);
        shadowLeft2 = findViewById(R.id.shadow_left_2);
        shadowRight = findViewById(R.id.shadow_right);
        shadowTop1 = findViewById(R.id.shadow_top_1);
        shadowTop2 = findViewById(R.id.shadow_top_2);
        shadowBottom = findViewById(R.id.shadow_bottom);
        shadowSize = getResources().getDisplayMetrics().density * 5;

        setupTouchListener();
    }


    /**
     * Builds one horizontal row layout per adapter row with that row's height and appends it to
     * body; body must already be emptied by refresh, or rows pile up.
     */
    private void fillBody() {
        int rowCount = adapter.getRowCount();

        for (int row = 0; row < rowCount; row++) {
            int rowHeight = adapter.getRowHeight(row);
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
            fillRow(rowView, row);
            body.addView(rowView);
        }
    }

    /**
     * Width is also passed as the layout weight, so any leftover row width is shared among cells
     * in proportion to their widths.
     */
    private void fillRow(LinearLayout rowView, int row) {
        int columnCount = adapter.getColumnCount();
        int rowHeight = adapter.getRowHeight(row);
        for (int col = 0; col < columnCount; col++) {
            int colWidth = adapter.getColumnWidth(col);
            View cell = adapter.getView(row, col, rowView);
            applyCellLayout(cell, colWidth, rowHeight, colWidth);
            rowView.addView(cell);
        }
    }

    /**
     * Fills the fixed left column with one cell per row from adapter column -1, all using the
     * header column's width and each row's own height so they line up with body rows.
     */
    private void fillColumnHeader() {
        int rowCount = adapter.getRowCount();
        int colWidth = adapter.getColumnWidth(-1);
        for (int row = 0; row < rowCount; row++) {
            int rowHeight = adapter.getRowHeight(row);
            View header = adapter.getView(row, -1, headerColumn);
            applyCellLayout(header, colWidth, rowHeight, -1);
            headerColumn.addView(header);
        }
    }

    /**
     * Header cells take the same widths and weights as body cells so each header stays over its
     * column; their height comes from getRowHeight(-1).
     */
    private void fillRowHeader() {
        int columnCount = adapter.getColumnCount();
        int headerHeight = adapter.getRowHeight(-1);
        for (int col = 0; col < columnCount; col++) {
            int colWidth = adapter.getColumnWidth(col);
            View header = adapter.getView(-1, col, headerRow);
            applyCellLayout(header, colWidth, headerHeight, colWidth);
            headerRow.addView(header);
        }
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        // With pro enabled, each touch asks the parent chain not to intercept, so an enclosing
        // scroll container does not take the drag; returning false leaves handling to this view's
        // touch methods.
        if (PreferencesManager.isProEnabled()) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }
    
    /**
     * Reuses the cell's params where it can: missing params are created, params of another class
     * are converted to LinearLayout params, then width, height and weight are overwritten;
     * setMinimumWidth keeps the cell from shrinking below width.
     */
    private void applyCellLayout(View cell, int width, int height, int weight) {
        ViewGroup.LayoutParams lp = cell.getLayoutParams();
        
        if (lp == null) {
            lp = new LayoutParams(width, height, weight);
        } else {
            if (!(lp instanceof LayoutParams)) {
                lp = new LayoutParams(lp);
            }
            lp.width = width;
            lp.height = height;
            ((LayoutParams) lp).weight = weight;
        }
        
        cell.setLayoutParams(lp);
        cell.setMinimumWidth(width);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    private void updateShadows(int x, int y) {
        // A shadow is hidden only exactly at its limit: at x = 0 both left shadows go, at x =
        // maxScrollX the right one does.
        int leftVisibility = x == 0 ? View.GONE : View.VISIBLE;
        int rightVisibility = x == maxScrollX ? View.GONE : View.VISIBLE;
        int topVisibility = y == 0 ? View.GONE : View.VISIBLE;
        int bottomVisibility = y == maxScrollY ? View.GONE : View.VISIBLE;
        
        shadowLeft1.setVisibility(leftVisibility);
        shadowLeft2.setVisibility(leftVisibility);
        shadowRight.setVisibility(rightVisibility);
        shadowTop1.setVisibility(topVisibility);
        shadowTop2.setVisibility(topVisibility);
        shadowBottom.setVisibility(bottomVisibility);
        
        // setAlpha exists from API 11 on, so older devices get only the visibility changes. Alpha
        // ramps linearly over shadowSize: with shadowSize 10 and x = 4, left alpha is 0.4; from x
        // = 10 on it is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float alphaLeft = x <= shadowSize ? (float) x / shadowSize : 1;
            float alphaRight = maxScrollX - x <= shadowSize ? (float) (maxScrollX - x) / shadowSize : 1;
            float alphaTop = y <= shadowSize ? (float) y / shadowSize : 1;
            float alphaBottom = maxScrollY - y <= shadowSize ? (float) (maxScrollY - y) / shadowSize : 1;
            
            shadowLeft1.setAlpha(alphaLeft);
            shadowLeft2.setAlpha(alphaLeft);
            shadowRight.setAlpha(alphaRight);
            shadowTop1.setAlpha(alphaTop);
            shadowTop2.setAlpha(alphaTop);
            shadowBottom.setAlpha(alphaBottom);
        }
    }
    
    public TableAdapter getAdapter() {
        return adapter;
    }
    
    /**
     * Rebuilds everything from the adapter at the top-left scroll position; containers are emptied
     * first so repeated calls do not stack cells. With no adapter the table stays empty and the
     * scroll limits keep their old values.
     */
    public void refresh() {
        headerCorner.removeAllViews();
        headerRow.removeAllViews();
        headerColumn.removeAllViews();
        body.removeAllViews();
        lastTouchX = 0;
        lastTouchY = 0;
        headerRow.scrollTo(0, 0);
        headerColumn.scrollTo(0, 0);
        body.scrollTo(0, 0);
        
        if (adapter != null) {
            int colWidth = adapter.getColumnWidth(-1);
            int rowHeight = adapter.getRowHeight(-1);
            View cornerCell = adapter.getView(-1, -1, headerCorner);
            applyCellLayout(cornerCell, colWidth, rowHeight, -1);
            headerCorner.addView(cornerCell);
            
            fillRowHeader();
            fillColumnHeader();
            fillBody();

            // compute scroll limits after the views have been laid out
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Visible body width is the outer width minus the header column: body 1200,
                    // scroll view 500 and header column 100 give maxScrollX 800.
                    maxScrollX = body.getWidth() - (scrollView.getWidth() - headerColumn.getWidth());
                    maxScrollY = body.getHeight() - (scrollView.getHeight() - headerRow.getHeight());
                    // At the top-left, left and top shadows are hidden while right and bottom ones
                    // show unless their limit is 0.
                    updateShadows(0, 0);
                }
            }, 35);
        }
    }
    
    /**
     * An observable adapter gets an observer that reruns refresh on each data change; refresh also
     * runs once right away.
     */
    public void setAdapter(TableAdapter adapter) {
        this.adapter = adapter;
        
        if (adapter instanceof TableAdapter.ObservableAdapter) {
            ((TableAdapter.ObservableAdapter) adapter).registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    refresh();
                }
            });
        }
        
        refresh();
    }

    /**
     * Records the down point for onTouchEvent and reports user interaction to an Activity context,
     * so child cells keep taps and small jitters until a drag is recognised.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) ev.getRawX();
                lastTouchY = (int) ev.getRawY();
                if (context instanceof Activity) {
                    ((Activity) context).onUserInteraction();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                int distanceX = Math.abs(lastTouchX - x);
                int distanceY = Math.abs(lastTouchY - y);

                // lastTouchX/Y are not advanced on moves here, so the first move delivered to
                // onTouchEvent scrolls by the whole distance from the down point.
                if (distanceX > 8 || distanceY > 8) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * With pro enabled, height is capped at 5/7 of the screen, or in a FormActivity at the larger
     * of 4/7 of the screen and the visible height left after the activity's bars and a 10 px
     * margin: screen 1400 gives 800, raised to 900 if 900 remains.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (PreferencesManager.isProEnabled()) {
            int max = Sure.getScreenHeight() * 5 / 7;

            if (context instanceof FormActivity) {
                max =  Sure.getScreenHeight() * 4 / 7;

                FormActivity activity = (FormActivity) context;
                int cur = Sure.getVisibleHeight(this) - activity.getToolbarHeight() - activity.getTitleHeight() - activity.getHeaderHeight() - activity.getFooterHeight() - activity.getBottomBarHeight() - 10;
                max = cur < max ? max : cur;
            }

            int heightSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightSpec);
            // Writing the measured height into the layout params makes the parent's later measure
            // passes use that fixed height.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Scrolls by the finger's movement since the last event, added to the current scroll: body at
     * 100 and a finger moving 30 px left gives 130, then clamped to the range 0 to maxScrollX.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        int oldY;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                
                oldY = body.getScrollY();

                int deltaX = lastTouchX - x + body.getScrollX();
                int deltaY = lastTouchY - y + body.getScrollY();
                
                lastTouchX = x;
                lastTouchY = y;
                
                // Limits are recomputed on every move, so they follow size changes made after
                // refresh.
                maxScrollX = body.getWidth() - (scrollView.getWidth() - headerColumn.getWidth());
                maxScrollY = body.getHeight() - (scrollView.getHeight() - headerRow.getHeight());

                int scrollX = deltaX != 0 ? deltaX < 0 ? Math.max(deltaX, 0) : Math.min(deltaX, maxScrollX) : 0;
                int scrollY = deltaY != 0 ? deltaY < 0 ? Math.max(deltaY, 0) : Math.min(deltaY, maxScrollY) : 0;
                
                // Each header follows only its own axis, so the header row tracks columns and the
                // header column tracks rows.
                headerRow.scrollTo(scrollX, 0);
                headerColumn.scrollTo(0, scrollY);
                body.scrollTo(scrollX, scrollY);

                updateShadows(scrollX, scrollY);
                
                // Reports the move as handled only when the vertical scroll changed; a purely
                // horizontal move returns false.
                return oldY != scrollY;
            default:
                break;
        }

        // Down and other events are consumed so later events of the gesture keep arriving here.
        return true;
    }
}
