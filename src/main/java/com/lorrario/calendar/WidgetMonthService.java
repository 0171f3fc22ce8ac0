/*
 * Feeds the widget's month grid. The service passes the binding intent's month and widgetId extras
 * to a Factory, which builds all week rows at once with RefinedWidget.month from freshly read
 * stored data and then hands them out by position. onCreate and each onDataSetChanged rebuild the
 * list, so a notified refresh shows new data and the currently selected date.
 */
package com.lorrario.calendar;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/** Serves the week rows of the month grid, R.id.widget_grid. */
public final class WidgetMonthService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing widgetId makes the lookup read the key "date:-1"; a missing month fails
        // YearMonth.parse and gives an empty grid.
        return new Factory(this, intent.getStringExtra("month"), intent.getIntExtra("widgetId", -1));
    }

    static final class Factory implements RemoteViewsFactory {
        final Context context;
        final String month;
        final int widgetId;
        List<RemoteViews> rows = new ArrayList<>();

        Factory(Context context, String month, int widgetId) {
            this.context = context;
            this.month = month;
            this.widgetId = widgetId;
        }

        public void onCreate() {
            onDataSetChanged();
        }

        /** The selected date is the widget's own "date:" key, else today; a failure gives no rows. */
        public void onDataSetChanged() {
            try {
                // An unparsable stored date also lands in the catch, which empties the grid rather
                // than falling back to today.
                LocalDate selected = LocalDate.parse(CalendarWidget.prefs(context)
                        .getString("date:" + widgetId, LocalDate.now().toString()));
                rows = RefinedWidget.month(context, Store.read(context), YearMonth.parse(month), selected);
            } catch (Exception e) {
                rows = new ArrayList<>();
            }
        }

        public int getCount() {
            return rows.size();
        }

        public RemoteViews getViewAt(int position) {
            return position < 0 || position >= rows.size() ? null : rows.get(position);
        }

        public RemoteViews getLoadingView() {
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            // Positions are reused across rebuilds.
            return false;
        }

        public void onDestroy() {
        }
    }
}
