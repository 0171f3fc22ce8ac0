/*
 * Renders a home-screen calendar widget with a month grid, a summary line for a selected day and
 * an agenda list, and keeps each instance's view state (selected date, visible month, follow-today
 * flag) in one private SharedPreferences file under keys suffixed with the widget id. Taps on grid
 * cells and month arrows come back as WIDGET_SELECT broadcasts, which store the new date and month
 * and rebuild that widget. Taps on agenda rows come back as WIDGET_ITEM broadcasts, which either
 * toggle a task through DayPlanner and refresh every instance, or start MainActivity with a chosen
 * action. update pushes views from RefinedWidget, tells the grid and agenda collections to reload,
 * then hands the visible year to Holidays.ensure with a callback that refreshes all widgets.
 */
package com.lorrario.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarWidget extends AppWidgetProvider {

    /**
     * One file is shared by every instance, so each key carries the ":" + widgetId suffix to keep
     * instances apart.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widget_view", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds every placed instance of this provider. DayPlanner toggles and the Holidays
     * callback use it after data changes.
     */
    public static void refresh(Context context) {
        WidgetClock.ensure(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalendarWidget.class));
        for (int id : ids) update(context, manager, id);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) update(context, manager, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        update(context, manager, id);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetClock.ensure(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Clears all four per-instance keys so state for a removed widget does not stay in the
        // shared file.
        for (int id : ids) prefs(context).edit()
                .remove("month:" + id)
                .remove("date:" + id)
                .remove("followToday:" + id)
                .remove("renderedMonth:" + id).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class is called first, so the standard widget broadcasts still reach onUpdate,
        // onDeleted and the other callbacks before the custom actions are checked.
        super.onReceive(context, intent);
        if ("com.lorrario.calendar.WIDGET_ITEM".equals(intent.getAction())) {
            try {
                // The id must match a live instance of this provider, otherwise the broadcast is
                // dropped. The -1 default never matches a real id.
                int widgetId = intent.getIntExtra("widgetId", -1);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalendarWidget.class));
                boolean ownWidget = false;
                for (int id : ids) if (id == widgetId) ownWidget = true;
                if (!ownWidget) return;
                String date = intent.getStringExtra("date");
                // The parse only validates the date. A missing or malformed date throws, and the
                // catch below turns it into a no-op.
                LocalDate.parse(date);
                String taskId = intent.getStringExtra("taskId");
                if ("toggle".equals(intent.getStringExtra("cmd"))) {
                    DayPlanner.toggle(context, date, taskId);
                    refresh(context);
                    return;
                }
                // The first match wins: cmd "live", then a "start" extra (add a task at that
                // slot), then a taskId (open the task), else the item is an event. For example,
                // extras {taskId:"t1"} with no cmd and no start give OPEN_TASK.
                String action = "live".equals(intent.getStringExtra("cmd"))
                        ? "START_LIVE"
                        : intent.hasExtra("start") ? "ADD_DAY_TASK"
                        : taskId != null ? "OPEN_TASK" : "OPEN_EVENT";
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
                // context, not from an activity.
                context.startActivity(new Intent(context, MainActivity.class).setAction(action)
                        .putExtra("date", date)
                        .putExtra("taskId", taskId)
                        .putExtra("eventId", intent.getStringExtra("eventId"))
                        .putExtra("start", intent.getIntExtra("start", -1))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            return;
        }
        // Every action other than the two custom ones stops here, after the base class has handled
        // it.
        if (!"com.lorrario.calendar.WIDGET_SELECT".equals(intent.getAction())) return;
        int widgetId = intent.getIntExtra("widgetId", -1);
        if (widgetId < 0) return;
        try {
            LocalDate selected = LocalDate.parse(intent.getStringExtra("date"));
            // followToday is set only when the chosen date is today, so picking today re-pins the
            // widget to the current day. The month always follows the selection, which is how the
            // arrows (they select day 1 of the adjacent month) move the grid.
            prefs(context).edit()
                    .putString("date:" + widgetId, selected.toString())
                    .putBoolean("followToday:" + widgetId, selected.equals(LocalDate.now()))
                    .putString("month:" + widgetId, YearMonth.from(selected).toString()).apply();
            update(context, AppWidgetManager.getInstance(context), widgetId);
        } catch (Exception ignored) {}
    }

    /**
     * Every cell shares request code 0, so the data URI with widget id and date keeps each
     * PendingIntent distinct. Extras do not count when intents are compared, so without the URI,
     * FLAG_UPDATE_CURRENT would make every cell carry the last date set.
     */
    static PendingIntent select(Context context, int widgetId, LocalDate date) {
        Intent intent = new Intent(context, CalendarWidget.class).setAction("com.lorrario.calendar.WIDGET_SELECT")
                .setData(Uri.parse("calendar://widget/" + widgetId + "/" + date))
                .putExtra("widgetId", widgetId)
                .putExtra("date", date.toString());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * add gives ADD_EVENT, a null eventId gives OPEN_DAY_PLAN, otherwise OPEN_EVENT. The URI
     * (event id or date, plus the add flag) keeps these intents distinct under the shared request
     * code 0.
     */
    static PendingIntent open(Context context, String eventId, LocalDate date, boolean add) {
        String action = add ? "ADD_EVENT"
                : eventId == null ? "OPEN_DAY_PLAN" : "OPEN_EVENT";
        Intent intent = new Intent(context, MainActivity.class).setAction(action)
                .setData(Uri.parse("calendar://open/" + (eventId == null ? date : eventId) + "/" + add))
                .putExtra("date", date.toString());
        if (eventId != null) intent.putExtra("eventId", eventId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Collects the events TimeRules says occur on the date and sorts them by minutes since
     * midnight, with a missing hour or minute counting as 0. For example, 9:30 (570) sorts before
     * 10:00 (600).
     */
    private static List<JSONObject> onDay(JSONObject data, LocalDate date) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (TimeRules.occurs(event, date)) list.add(event);
        }
        list.sort(Comparator.comparingInt(e -> e.optInt("hour") * 60 + e.optInt("minute")));
        return list;
    }

    static void update(Context context, AppWidgetManager manager, int id) {
        WidgetClock.ensure(context);
        // The two notify calls make the agenda and grid collection adapters reload. Without them,
        // the list contents could stay stale after the views are replaced.
        manager.updateAppWidget(id, build(context, manager.getAppWidgetOptions(id), id));
        manager.notifyAppWidgetViewDataChanged(id, R.id.widget_agenda);
        manager.notifyAppWidgetViewDataChanged(id, R.id.widget_grid);
        try {
            // A bad stored month only skips the holiday step, because the views were already
            // pushed above.
            YearMonth visible = YearMonth.parse(prefs(context).getString("month:" + id, YearMonth.now().toString()));
            Holidays.ensure(context, visible.getYear(), false, () -> refresh(context));
        } catch (Exception ignored) {}
    }

    static RemoteViews build(Context context, Bundle options, int id) {
        return RefinedWidget.build(context, options, id);
    }

    /**
     * Builds the whole widget directly from the stored JSON. Any exception falls back to a message
     * with the root opening today's day plan.
     */
    static RemoteViews buildLegacy(Context context, Bundle options, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        try {
            JSONObject data = Store.read(context);
            LocalDate today = LocalDate.now();
            LocalDate selected = LocalDate.parse(prefs(context).getString("date:" + id, today.toString()));
            // With no stored date, followToday defaults to true, so a new widget follows today.
            // While following, the selection resets to today and the month to the current month on
            // every build.
            if (prefs(context).getBoolean("followToday:" + id, !prefs(context).contains("date:" + id))) {
                selected = today;
                prefs(context).edit()
                        .putString("month:" + id, YearMonth.now().toString()).apply();
            } else if (selected.equals(today)) {
                prefs(context).edit().putBoolean("followToday:" + id, true).apply();
            }
            YearMonth visible = YearMonth.parse(prefs(context).getString("month:" + id, YearMonth.now().toString()));
            views.setTextViewText(R.id.widget_month, visible.getYear() + "년 " + visible.getMonthValue() + "월");
            views.setOnClickPendingIntent(R.id.widget_prev, select(context, id, visible.minusMonths(1).atDay(1)));
            views.setOnClickPendingIntent(R.id.widget_next, select(context, id, visible.plusMonths(1).atDay(1)));
            views.setOnClickPendingIntent(R.id.widget_add, open(context, null, selected, true));
            views.setOnClickPendingIntent(R.id.widget_month, select(context, id, today));
            // 날짜 표 전체를 다시 짓는다.
            views.removeAllViews(R.id.widget_grid);

            // Offset of day 1 in a Sunday-first row: getValue() is 1 for Monday through 7 for
            // Sunday, so "% 7" gives 0 for Sunday. A month starting on Wednesday gets 3 blank
            // cells.
            int leading = visible.atDay(1).getDayOfWeek().getValue() % 7;
            // This is the ceiling of (days + blanks) / 7. For example, 31 days with 5 leading
            // blanks give (31+5+6)/7 = 6 rows.
            int weeks = (visible.lengthOfMonth() + leading + 6) / 7;
            WidgetStyle style = WidgetStyle.load(context);
            int dayDp = (int) style.n("calendar", "dayHeight", 36f, 34f, 44f);
            // RemoteViews.setColorStateList exists only from API 31, so older devices keep the
            // layout's own background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColorStateList(R.id.widget_root, "setBackgroundTintList",
                        ColorStateList.valueOf(style.color("background", 0xFFF5F4F7)));
            }
            views.setTextViewTextSize(R.id.widget_month, TypedValue.COMPLEX_UNIT_SP,
                    style.n("calendar", "monthSize", 20f, 16f, 24f));
            views.setTextColor(R.id.widget_month, style.color("headerText", 0xFF29272E));
            // 요일 머리글은 별도 줄 대신 날짜 표의 첫 줄로 그린다.
            views.setViewVisibility(R.id.widget_weekdays, android.view.View.GONE);
            // The weekday labels reuse the row layout and are added as the grid's first child,
            // ahead of the week rows.
            RemoteViews weekRow = new RemoteViews(context.getPackageName(), R.layout.widget_row);
            for (String label : new String[]{"일", "월", "화", "수", "목", "금", "토"}) {
                RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widget_week_cell);
                cell.setTextViewText(R.id.cell, label);
                cell.setTextColor(R.id.cell, style.color("weekdayText", 0xFF918A99));
                cell.setTextViewTextSize(R.id.cell, TypedValue.COMPLEX_UNIT_SP,
                        style.n("calendar", "weekdaySize", 10f, 9f, 13f));
                cell.setInt(R.id.cell, "setHeight", dp(context, 20));
                weekRow.addView(R.id.row, cell);
            }
            views.addView(R.id.widget_grid, weekRow);
            for (int week = 0; week < weeks; week++) {
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
                for (int d = 0; d < 7; d++) {
                    // Day of the month for this slot. Values of 0 or less, or past the month's
                    // length, are blank padding. With 3 leading blanks, week 0 gives -2 for d=0
                    // (blank) and 1 for d=3.
                    int day = week * 7 + d - leading + 1;
                    RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.widget_cell);
                    cell.setTextViewTextSize(R.id.cell, TypedValue.COMPLEX_UNIT_SP,
                            style.n("calendar", "dateSize", 15f, 13f, 18f));
                    cell.setInt(R.id.cell_root, "setMinimumHeight", dp(context, dayDp));
                    if (day > 0 && day <= visible.lengthOfMonth()) {
                        LocalDate date = visible.atDay(day);
                        List<JSONObject> items = onDay(data, date);
                        cell.setTextViewText(R.id.cell, String.valueOf(day));
                        cell.setImageViewBitmap(R.id.cell_dots, style.dots(context, data, items));
                        // The selected date's white text takes precedence over the today color,
                        // which takes precedence over the normal date color.
                        cell.setTextColor(R.id.cell, date.equals(selected) ? 0xFFFFFFFF
                                : date.equals(today) ? style.color("todayText", 0xFFDB473D)
                                : style.color("dateText", 0xFF514B59));
                        cell.setInt(R.id.cell, "setBackgroundResource", date.equals(selected) ? R.drawable.date_selected : R.drawable.date_empty);
                        cell.setContentDescription(R.id.cell_root, date + ", 일정 " + items.size() + "개");
                        cell.setOnClickPendingIntent(R.id.cell_root, select(context, id, date));
                    } else {
                        cell.setTextViewText(R.id.cell, "");
                    }
                    row.addView(R.id.row, cell);
                }
                views.addView(R.id.widget_grid, row);
            }

            // The summary is non-empty only when the selected date is today. Its presence also
            // switches the day line to the "freeText" color.
            String current = currentSummary(data, selected, LocalDateTime.now(), style);
            views.setTextViewText(R.id.widget_day, selected.format(DateTimeFormatter.ofPattern("M/d E", Locale.KOREAN))
                    + (current.isEmpty() ? "" : " · " + current));
            views.setTextViewTextSize(R.id.widget_day, TypedValue.COMPLEX_UNIT_SP,
                    style.n("calendar", "summarySize", 13f, 12f, 16f));
            views.setTextColor(R.id.widget_day, current.isEmpty()
                    ? style.color("mutedText", 0xFF817B88) : style.color("freeText", 0xFF557460));
            views.setOnClickPendingIntent(R.id.widget_day, open(context, null, selected, false));
            // The empty check uses the same agenda source as the list, so either the empty text or
            // the list is shown, never both.
            boolean empty = WidgetAgendaService.agenda(data, selected).isEmpty();
            JSONObject plan = data.optJSONObject("plans") == null ? null : data.getJSONObject("plans").optJSONObject(selected.toString());
            String ended = plan != null && plan.optBoolean("ended") ? "오늘은 끝 · 편히 쉬세요" : "비어 있는 하루";
            views.setTextViewText(R.id.widget_empty, style.label(plan != null && plan.optBoolean("ended") ? "endedDay" : "emptyDay", ended));
            views.setViewVisibility(R.id.widget_empty, empty ? android.view.View.VISIBLE : android.view.View.GONE);
            views.setViewVisibility(R.id.widget_agenda, empty ? android.view.View.GONE : android.view.View.VISIBLE);
            views.setOnClickPendingIntent(R.id.widget_empty, open(context, null, selected, false));
            // The data URI makes the adapter intent differ per widget and date, so a change of
            // selection is not treated as the same adapter.
            Intent adapter = new Intent(context, WidgetAgendaService.class)
                    .putExtra("widgetId", id).putExtra("date", selected.toString()).setData(Uri.parse("calendar://agenda/" + id + "/" + selected));
            views.setRemoteAdapter(R.id.widget_agenda, adapter);
            // Agenda rows fill this template with their own extras (date, taskId, cmd, start).
            // FLAG_MUTABLE is required for those extras to merge, and the widget id as request
            // code keeps the templates of different instances apart.
            Intent fill = new Intent(context, CalendarWidget.class).setAction("com.lorrario.calendar.WIDGET_ITEM")
                    .setData(Uri.parse("calendar://item/" + id)).putExtra("widgetId", id);
            views.setPendingIntentTemplate(R.id.widget_agenda, PendingIntent.getBroadcast(context, id,
                    fill, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            views.setViewVisibility(R.id.widget_more, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_more, style.label("openDay", "하루 열기  ›"));
            views.setOnClickPendingIntent(R.id.widget_more, open(context, null, selected, false));
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_day, "앱을 열어 저장 상태를 확인해 주세요.");
            views.setOnClickPendingIntent(R.id.widget_root, open(context, null, LocalDate.now(), false));
        }
        return views;
    }

    /**
     * Returns "" unless the date is today's. Otherwise it finds the agenda row that contains the
     * current minute. A free row reports the minutes until freeEnd, or that no item follows when
     * freeEnd is negative. A busy row reports the minutes left in its block. For example, at 14:10
     * (850) in a block ending at 900, the result is "지금 50분 남음".
     */
    static String currentSummary(JSONObject data, LocalDate date, LocalDateTime now, WidgetStyle style) throws Exception {
        if (!date.equals(now.toLocalDate())) return "";
        int minute = now.getHour() * 60 + now.getMinute();
        for (WidgetAgendaService.Row row : WidgetAgendaService.cells(data, date, now)) {
            if (!row.current(minute)) continue;
            if (row.block == null)
                return row.freeEnd < 0 ? "지금 여유 · " + style.label("openEnd", "다음 일정 없음") : "지금 " + (row.freeEnd - minute) + style.label("freeSuffix", "분 여유");
            return "지금 " + (row.block.end - minute) + "분 남음";
        }
        return "";
    }

    /**
     * Converts dp to pixels, rounded. At density 2.75, 20 dp gives 55 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
