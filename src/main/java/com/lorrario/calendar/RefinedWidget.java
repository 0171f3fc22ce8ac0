/*
 * Renders a calendar app widget as RemoteViews. The widget has a month header with previous and
 * next buttons, a weekday row, a month grid and an agenda list whose items come through
 * RemoteViews services, a summary of the selected day, and a live card about the current moment.
 * Per-widget state is kept in SharedPreferences under keys ending in the widget id ("date:",
 * "followToday:", "month:", "renderedMonth:"), and build reads and updates it on each call. Event
 * data is a JSONObject read from Store and turned into day blocks by DayPlanner.timeline. The
 * static helpers build week rows of cells, agenda rows with free-time gaps and canvas-drawn agenda
 * bitmaps, and they share appearance and readableColor for colors.
 */
package com.lorrario.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RefinedWidget {
    /**
     * Fills the main layout for widget id and always returns it through sized, so the failure path
     * also ends with size-specific layouts. An exception at any step stops filling at that point
     * and only replaces the day line with a prompt to open the app.
     */
    static RemoteViews build(Context context, Bundle options, int id) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.refined_widget);
        try {
            JSONObject state = Store.read(context);
            LocalDate today = LocalDate.now();
            SharedPreferences prefs = CalendarWidget.prefs(context);
            // The stored selected date defaults to today. A stored value that cannot be parsed
            // throws, and the catch block handles it.
            LocalDate selected =
                    LocalDate.parse(prefs.getString("date:" + id, today.toString()));
            // A widget with no stored date follows today by default, and the first build records
            // that. While it follows today, every build resets both the selected date and the
            // shown month.
            if (prefs.getBoolean("followToday:" + id, !prefs.contains("date:" + id))) {
                selected = today;
                prefs.edit().putString("date:" + id, selected.toString())
                        .putBoolean("followToday:" + id, true)
                        .putString("month:" + id, YearMonth.now().toString()).apply();
            }
            // The shown month is stored apart from the selected date, because the previous and
            // next buttons below pass the first day of the adjacent month to
            // CalendarWidget.select.
            YearMonth shownMonth = YearMonth
                    .parse(prefs.getString("month:" + id, YearMonth.now().toString()));
            // The label is the month number, a Korean month suffix, two spaces and the year. The
            // two spans cover the last four characters, which is the whole year when it has four
            // digits, and shrink it to 55% and gray it.
            String monthText = shownMonth.getMonthValue() + "월  " + shownMonth.getYear();
            SpannableString monthLabel =
                    new SpannableString(monthText);
            monthLabel.setSpan(new RelativeSizeSpan(0.55f), monthText.length() - 4,
                    monthText.length(), 0);
            monthLabel.setSpan(new ForegroundColorSpan(0xFF85857E),
                    monthText.length() - 4, monthText.length(), 0);
            v.setTextViewText(R.id.widget_month, monthLabel);
            v.setOnClickPendingIntent(R.id.widget_prev, CalendarWidget.select(context,
                    id, shownMonth.minusMonths(1).atDay(1)));
            v.setOnClickPendingIntent(R.id.widget_next, CalendarWidget.select(context,
                    id, shownMonth.plusMonths(1).atDay(1)));
            // Tapping the month title selects today, whatever month is shown.
            v.setOnClickPendingIntent(R.id.widget_month, CalendarWidget.select(context, id, today));
            v.setOnClickPendingIntent(R.id.widget_add, CalendarWidget.open(context, null,
                    selected, true));
            // RemoteViews.setColorStateList exists only from Android 12 (S), so older versions
            // keep the layout's own background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                v.setColorStateList(R.id.widget_root, "setBackgroundTintList",
                        ColorStateList.valueOf(0xFFFFFFFF));
            }
            int weekStart = WidgetStyle.load(context).weekStart();
            // Splitting on the empty string gives one string per character, in Sunday-first order.
            // This matches the Sunday = 0 week-start index also used by monthRows; for weekStart 1
            // the header starts at the second entry and wraps to the first at the end.
            String[] dayNames = "일월화수목금토".split("");
            v.removeAllViews(R.id.widget_weekdays_row);
            for (int i = 0; i < 7; i++) {
                String name = dayNames[(weekStart + i) % 7];
                RemoteViews header = new RemoteViews(context.getPackageName(),
                        R.layout.widget_week_cell);
                header.setTextViewText(R.id.cell, name);
                header.setTextColor(R.id.cell, 0xFF8A8A84);
                v.addView(R.id.widget_weekdays_row, header);
            }
            Intent service = new Intent(context, WidgetMonthService.class)
                    .putExtra("month", shownMonth.toString()).putExtra("widgetId", id);
            // Intents that differ only in extras compare equal, so the data URI carries the widget
            // id, the month and the week start. Each grid adapter is then distinct and is rebuilt
            // when any of these changes.
            service.setData(Uri.parse("calendar://month/" + id + "/" + shownMonth + "/" + weekStart));
            v.setRemoteAdapter(R.id.widget_grid, service);
            Intent template = new Intent(context, CalendarWidget.class)
                    .setAction("com.lorrario.calendar.WIDGET_SELECT")
                    .setData(Uri.parse("calendar://select/" + id))
                    .putExtra("widgetId", id);
            // The template must be mutable so per-cell fill-in intents, like the "date" extras
            // that month attaches, can be merged into it. The request code id + 10000 keeps it
            // apart from the agenda template (id) and the live button (id + 20000) of the same
            // widget.
            v.setPendingIntentTemplate(R.id.widget_grid, PendingIntent.getBroadcast(context,
                    id + 10000, template, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            String renderedMonth = shownMonth + ":" + weekStart;
            // The grid scroll resets only when the month or week start differs from the last
            // build, so a plain refresh keeps the user's scroll position.
            if (!renderedMonth.equals(prefs.getString("renderedMonth:" + id, ""))) {
                v.setScrollPosition(R.id.widget_grid, 0);
                prefs.edit().putString("renderedMonth:" + id, renderedMonth).apply();
            }
            // Returns null unless the selected date is today, which hides the live card further
            // down.
            Live live = live(state, selected, LocalDateTime.now());
            String holidayMessage = Holidays.title(context, selected);
            // Holidays count as verified when a holiday table exists for the selected year.
            // Otherwise the line shows a prompt to check holiday data in the app settings, in gray
            // instead of red.
            boolean verifiedHoliday = Holidays.year(context, selected.getYear()) != null;
            v.setTextViewText(R.id.widget_holiday, verifiedHoliday ? holidayMessage
                    : "공휴일 정보를 확인해 주세요 · 앱 설정");
            v.setTextColor(R.id.widget_holiday, verifiedHoliday ? 0xFFB84638 : 0xFF767771);
            // The line is hidden only for a verified non-holiday date, so an unverified year
            // always shows the prompt.
            v.setViewVisibility(R.id.widget_holiday,
                    holidayMessage.isEmpty() && verifiedHoliday ? View.GONE : View.VISIBLE);
            List<DayPlanner.Block> selectedBlocks = blocks(state, selected);
            // This name list is Monday-first because DayOfWeek.getValue runs from 1 for Monday to
            // 7 for Sunday, unlike the Sunday-first header names.
            v.setTextViewText(R.id.widget_day, selected.getMonthValue() + "월 "
                    + selected.getDayOfMonth() + "일 "
                    + "월화수목금토일".split("")[selected.getDayOfWeek().getValue() - 1]
                    + (selected.equals(today) ? " · 오늘" : "") + "     일정 "
                    + selectedBlocks.size() + "개");
            v.setOnClickPendingIntent(R.id.widget_day, CalendarWidget.open(context, null,
                    selected, false));
            v.setViewVisibility(R.id.widget_live, live == null ? View.GONE : View.VISIBLE);
            if (live != null) {
                v.setTextViewText(R.id.widget_live_label, live.label + "  · 실시간");
                v.setTextViewText(R.id.widget_live_value, live.value);
                // Free time of known length gets 30sp text. An active block's title and the "no
                // next event" case (minutes == -1) get 21sp.
                v.setTextViewTextSize(R.id.widget_live_value, TypedValue.COMPLEX_UNIT_SP,
                        live.free && live.minutes >= 0 ? 30 : 21);
                v.setTextViewText(R.id.widget_live_note, live.note);
                v.setViewVisibility(R.id.widget_live_add,
                        live.free ? View.VISIBLE : View.GONE);
                // A data URI per date keeps START_LIVE intents for different dates as separate
                // PendingIntents under the same request code, so FLAG_UPDATE_CURRENT does not
                // overwrite one date's extras with another's.
                Intent startLive = new Intent(context, MainActivity.class)
                        .setAction("START_LIVE")
                        .setData(Uri.parse("calendar://live/" + selected))
                        .putExtra("date", selected.toString());
                v.setOnClickPendingIntent(R.id.widget_live_add,
                        PendingIntent.getActivity(context, id + 20000, startLive,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // The empty message and the agenda list are mutually exclusive; exactly one is
            // visible.
            v.setViewVisibility(R.id.widget_empty, selectedBlocks.isEmpty()
                    ? View.VISIBLE : View.GONE);
            v.setViewVisibility(R.id.widget_agenda, selectedBlocks.isEmpty()
                    ? View.GONE : View.VISIBLE);
            Intent agenda = new Intent(context, WidgetAgendaService.class)
                    .putExtra("widgetId", id).putExtra("date", selected.toString());
            // As with the grid adapter, the data URI makes each widget and date pair a distinct
            // adapter intent.
            agenda.setData(Uri.parse("calendar://refined-agenda/" + id + "/" + selected));
            v.setRemoteAdapter(R.id.widget_agenda, agenda);
            Intent itemTemplate = new Intent(context, CalendarWidget.class)
                    .setAction("com.lorrario.calendar.WIDGET_ITEM")
                    .setData(Uri.parse("calendar://item/" + id))
                    .putExtra("widgetId", id);
            v.setPendingIntentTemplate(R.id.widget_agenda, PendingIntent.getBroadcast(
                    context, id, itemTemplate, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            v.setOnClickPendingIntent(R.id.widget_more, CalendarWidget.open(context, null,
                    selected, false));
        } catch (Exception e) {
            // Views set before the failure keep their values; only the day line is overwritten.
            v.setTextViewText(R.id.widget_day, "앱을 열어 일정을 확인해 주세요.");
        }
        return sized(v, options);
    }

    /**
     * Copies source and sets the grid height to the given height minus 354 dp, clamped to 88..370
     * dp. For example, 560 gives 206, 400 gives 88 and 800 gives 370.
     */
    static RemoteViews atHeight(RemoteViews source, int height) {
        RemoteViews v = new RemoteViews(source);
        // The month grid takes whatever height the rest of the layout leaves, within bounds.
        int grid = Math.max(88, Math.min(370, height - 354));
        v.setViewLayoutHeight(R.id.widget_grid, grid, TypedValue.COMPLEX_UNIT_DIP);
        return v;
    }

    /**
     * Before Android 12 the single layout is returned unchanged. Otherwise each reported size gets
     * its own copy sized by its height. If no usable sizes are reported, the min and max height
     * options are used instead, with 560 dp when neither is present.
     */
    static RemoteViews sized(RemoteViews source, Bundle options) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return source;
        ArrayList<SizeF> observed =
                options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
        if (observed != null && !observed.isEmpty()) {
            // One layout per reported size, so the launcher can pick the matching one.
            Map<SizeF, RemoteViews> unique = new LinkedHashMap<>();
            for (SizeF size : observed) {
                if (size.getWidth() > 0 && size.getHeight() > 0) {
                    unique.put(size, atHeight(source, Math.round(size.getHeight())));
                }
                if (unique.size() == 16) break;
            }
            if (!unique.isEmpty()) return new RemoteViews(unique);
        }
        int min = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 560);
        int max = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, min);
        // The two-layout constructor takes landscape first and portrait second, so the min height
        // serves landscape and the max serves portrait.
        return min == max ? atHeight(source, min)
                : new RemoteViews(atHeight(source, min), atHeight(source, max));
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 10 dp at density 2.75 is
     * 27.5, which gives 28.
     */
    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Hours use integer division and zero leftover minutes are dropped. For example, 125 gives
     * "2시간 5분", 120 gives "2시간" and 45 gives "45분".
     */
    static String duration(int minutes) {
        return minutes >= 60
                ? (minutes / 60) + "시간" + (minutes % 60 > 0 ? " " + (minutes % 60) + "분" : "")
                : minutes + "분";
    }

    /**
     * The user-set title wins unless it is empty. optString returns "" for missing keys, so a
     * block with neither key yields "".
     */
    static String title(DayPlanner.Block block) {
        String userTitle = block.item.optString("userTitle");
        return userTitle.isEmpty() ? block.item.optString("title") : userTitle;
    }

    /**
     * Every other helper here gets a day's blocks through this wrapper, so all of them see the
     * same timeline order.
     */
    static List<DayPlanner.Block> blocks(JSONObject state, LocalDate date) throws Exception {
        return DayPlanner.timeline(state, date);
    }

    /**
     * Interleaves timed blocks with free-gap rows. previousEnd holds the latest end so far, so
     * overlapping or touching blocks add no gap, and a long block hides gaps among blocks inside
     * it. There is no gap before the first timed block or after the last one. All-day blocks are
     * added in place and do not touch previousEnd. For example, blocks at 540–600 and 630–660 give
     * a block, a gap of 600–630, then a block.
     */
    static List<WidgetAgendaService.Row> rows(JSONObject state, LocalDate date,
            LocalDateTime now) throws Exception {
        List<WidgetAgendaService.Row> rows = new ArrayList<>();
        int previousEnd = -1;
        for (DayPlanner.Block block : blocks(state, date)) {
            if (block.item.optBoolean("allDay")) {
                rows.add(new WidgetAgendaService.Row(block));
                continue;
            }
            if (previousEnd >= 0 && block.start > previousEnd) {
                rows.add(new WidgetAgendaService.Row(previousEnd, block.start));
            }
            rows.add(new WidgetAgendaService.Row(block));
            previousEnd = Math.max(previousEnd, block.end);
        }
        return rows;
    }

    /**
     * When the block's categoryId matches a category, a copy is returned so the adjusted color
     * never changes the stored state. Otherwise a default appearance is built from the block
     * itself. getJSONArray throws JSONException when "categories" is missing. Either way the color
     * is lowercase "#rrggbb" after passing through readableColor.
     */
    static JSONObject appearance(JSONObject state, DayPlanner.Block block)
            throws JSONException {
        String categoryId = block.item.optString("categoryId");
        JSONArray categories = state.getJSONArray("categories");
        for (int row = 0; row < categories.length(); row++) {
            JSONObject category = categories.getJSONObject(row);
            if (category.getString("id").equals(categoryId)) {
                JSONObject copy = new JSONObject(category.toString());
                copy.put("color", String.format(Locale.ROOT, "#%06x",
                        readableColor(copy.optString("color")) & 0xFFFFFF));
                return copy;
            }
        }
        // The icon falls back to the item's "kind", then to "work".
        String icon = block.item.optString("icon", block.item.optString("kind", "work"));
        JSONObject appearance = new JSONObject()
                .put("name", block.fixed ? "약속" : "할 일")
                .put("icon", icon)
                .put("color", String.format(Locale.ROOT, "#%06x", readableColor(
                        block.item.optString("color", "#62635F")) & 0xFFFFFF));
        // "emoji:" is six characters, so the remainder is stored as the emoji.
        if (icon.startsWith("emoji:")) appearance.put("emoji", icon.substring(6));
        return appearance;
    }

    // Darkens the color until it reaches a 4.5:1 contrast ratio against white.
    static int readableColor(String value) {
        int color;
        try {
            // Only the "#rrggbb" form is parsed. Any other form, or a parse failure, falls back to
            // the default gray.
            color = value.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(value) : 0xFF62635F;
        } catch (Exception e) {
            color = 0xFF62635F;
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Each pass computes the relative luminance from linearized sRGB channels with the
        // 0.2126/0.7152/0.0722 weights, then the contrast against white as 1.05 / (L + 0.05). The
        // loop always ends, because repeated flooring drives every channel to 0 and black scores
        // 21.
        while (true) {
            double[] channels = {red / 255.0, green / 255.0, blue / 255.0};
            double[] weights = {0.2126, 0.7152, 0.0722};
            double luminance = 0;
            for (int i = 0; i < 3; i++) {
                double channel = channels[i] <= 0.04045
                        ? channels[i] / 12.92 : Math.pow((channels[i] + 0.055) / 1.055, 2.4);
                luminance += channel * weights[i];
            }
            if ((1.05 / (luminance + 0.05)) >= 4.5) return Color.rgb(red, green, blue);
            // Channels are scaled by 0.9 and floored, so hue is roughly kept while brightness
            // drops. Small values shrink fast, for example 9 becomes 8 and 1 becomes 0.
            red = (int) Math.floor(red * 0.9);
            green = (int) Math.floor(green * 0.9);
            blue = (int) Math.floor(blue * 0.9);
        }
    }

    /**
     * The first day's column is Sunday = 0 through Saturday = 6. leading is the number of blank
     * cells before day 1, and the result is the ceiling of (leading + days) / 7. For example, a
     * 31-day month starting on Saturday with weekStart 0 has leading 6, giving 43 / 7 = 6 rows. A
     * 28-day month starting on Sunday with weekStart 0 gives 34 / 7 = 4 rows.
     */
    static int monthRows(YearMonth month, int weekStart) {
        int first = month.atDay(1).getDayOfWeek().getValue() % 7;
        int leading = (first - weekStart + 7) % 7;
        return (leading + month.lengthOfMonth() + 6) / 7;
    }

    /**
     * Returns one week layout per grid row. Each of the seven cells is its own cell layout placed
     * into that week's day container. All blocks for the month are fetched into source before any
     * view is built.
     */
    static List<RemoteViews> month(Context context, JSONObject state, YearMonth month,
            LocalDate selected) throws Exception {
        LocalDate today = LocalDate.now();
        WidgetStyle style = WidgetStyle.load(context);
        List<RemoteViews> rows = new ArrayList<>();
        int weekStart = style.weekStart();
        int first = month.atDay(1).getDayOfWeek().getValue() % 7;
        int leading = (first - weekStart + 7) % 7;
        int gridRows = monthRows(month, weekStart);
        List<List<List<DayPlanner.Block>>> source = new ArrayList<>();
        for (int row = 0; row < gridRows; row++) {
            List<List<DayPlanner.Block>> week = new ArrayList<>();
            for (int column = 0; column < 7; column++) {
                // Day numbers run across rows. With leading 3, columns 0–2 of row 0 give 0, -1 and
                // -2 and stay blank, and column 3 is day 1.
                int day = row * 7 + column - leading + 1;
                week.add(day > 0 && day <= month.lengthOfMonth()
                        ? blocks(state, month.atDay(day)) : new ArrayList<>());
            }
            source.add(week);
        }
        // previewLimit sets how many labels show per cell, but the layout has only four label
        // slots.
        int visibleEvents = style.previewLimit();
        int eventGap = dp(context, style.eventGap());
        int bottomSpacing = dp(context, style.weekBottom());
        int[] dayIds = {R.id.week_day0, R.id.week_day1, R.id.week_day2, R.id.week_day3,
                R.id.week_day4, R.id.week_day5, R.id.week_day6};
        for (int row = 0; row < gridRows; row++) {
            RemoteViews week = new RemoteViews(context.getPackageName(),
                    R.layout.refined_widget_week);
            for (int column = 0; column < 7; column++) {
                int day = row * 7 + column - leading + 1;
                RemoteViews v = new RemoteViews(context.getPackageName(),
                        R.layout.refined_widget_cell);
                v.setViewPadding(R.id.cell_root, dp(context, 1), 0, dp(context, 1),
                        bottomSpacing);
                v.setViewPadding(R.id.cell_holiday, 0, 0, 0, eventGap);
                if (day > 0 && day <= month.lengthOfMonth()) {
                    LocalDate date = month.atDay(day);
                    List<DayPlanner.Block> cellBlocks = source.get(row).get(column);
                    String holiday = Holidays.title(context, date);
                    v.setViewVisibility(R.id.cell_holiday,
                            holiday.isEmpty() ? View.GONE : View.VISIBLE);
                    v.setTextViewText(R.id.cell_holiday, Holidays.compact(holiday));
                    v.setTextViewText(R.id.cell, String.valueOf(day));
                    boolean current = date.equals(today);
                    boolean chosen = date.equals(selected);
                    v.setTextColor(R.id.cell, current ? 0xFFFFFFFF
                            : holiday.isEmpty() && date.getDayOfWeek() != DayOfWeek.SUNDAY
                            ? 0xFF242424 : 0xFFB84638);
                    v.setInt(R.id.cell, "setBackgroundResource", current
                            ? R.drawable.refined_date_today : R.drawable.date_empty);
                    v.setInt(R.id.cell_root, "setBackgroundResource", chosen
                            ? R.drawable.refined_date_selection : R.drawable.date_empty);
                    v.setTextViewText(R.id.cell_state, current ? "오늘" : "");
                    v.setTextColor(R.id.cell_state, current ? 0xFF2459A9 : 0xFF6F706B);
                    // "+N" counts the blocks beyond previewLimit.
                    v.setTextViewText(R.id.cell_more, cellBlocks.size() > visibleEvents
                            ? "+" + (cellBlocks.size() - visibleEvents) : "");
                    int[] ids = {R.id.cell_label1, R.id.cell_label2, R.id.cell_label3,
                            R.id.cell_label4};
                    for (int slot = 0; slot < 4; slot++) {
                        boolean visible = slot < visibleEvents && slot < cellBlocks.size();
                        v.setViewVisibility(ids[slot], visible ? View.VISIBLE : View.GONE);
                        v.setTextViewTextSize(ids[slot], TypedValue.COMPLEX_UNIT_SP,
                                style.eventTextSize());
                        // Each shown label except the last shown one gets eventGap of bottom
                        // padding.
                        v.setViewPadding(ids[slot], 0, 0, 0, slot
                                < Math.min(visibleEvents, cellBlocks.size()) - 1
                                ? eventGap : 0);
                        if (visible) {
                            DayPlanner.Block block = cellBlocks.get(slot);
                            // A fixed block whose endDate differs from its start date is treated
                            // as spanning several days.
                            boolean spanning = block.fixed && block.item.has("endDate")
                                    && !block.item.optString("date").equals(
                                            block.item.optString("endDate"));
                            // Spanning labels get a 32sp minimum height. Other labels are reset to
                            // 0 because cell layouts are created fresh but may inherit XML
                            // defaults.
                            v.setInt(ids[slot], "setMinHeight", spanning
                                    ? Math.round(32f * context.getResources()
                                            .getDisplayMetrics().scaledDensity) : 0);
                            // The tint is the category color with alpha 0x18. A value of 0 leaves
                            // non-spanning labels transparent.
                            v.setInt(ids[slot], "setBackgroundColor", spanning
                                    ? (Color.parseColor(appearance(state, block).getString("color"))
                                            & 0xFFFFFF) | 0x18000000 : 0);
                            // "종일 · " marks fixed all-day blocks. "← " marks a fixed block with an
                            // endDate that started on another day. " →" is added while the cell
                            // date is before endDate, and comparing ISO yyyy-MM-dd strings gives
                            // date order.
                            v.setTextViewText(ids[slot], (block.fixed
                                        && block.item.optBoolean("allDay")
                                    ? "종일 · "
                                    : block.fixed && block.item.has("endDate")
                                            && !block.item.optString("date")
                                                .equals(date.toString())
                                    ? "← " : "") + title(block)
                                    + (block.fixed && block.item.has("endDate")
                                            && date.toString().compareTo(
                                                    block.item.optString("endDate")) < 0
                                    ? " →" : ""));
                            v.setTextColor(ids[slot], Color.parseColor(
                                    appearance(state, block).getString("color")));
                        }
                    }
                    // The accessibility description lists the date, the today and selected
                    // markers, the block count and the holiday, then each block's clock time and
                    // title.
                    StringBuilder description = new StringBuilder(date + (current ? ", 오늘" : "")
                            + (chosen ? ", 선택됨" : "") + ", 일정 " + cellBlocks.size() + "개"
                            + (holiday.isEmpty() ? "" : ", " + holiday));
                    for (DayPlanner.Block block : cellBlocks) {
                        description.append(", ").append(DayPlanner.clock(block.start)).append(' ')
                                .append(title(block));
                    }
                    week.setContentDescription(dayIds[column], description.toString());
                    // This fill-in intent supplies the "date" extra that is merged into the grid's
                    // WIDGET_SELECT template.
                    week.setOnClickFillInIntent(dayIds[column],
                            new Intent().putExtra("date", date.toString()));
                } else {
                    v.setViewVisibility(R.id.cell_holiday, View.GONE);
                    week.setContentDescription(dayIds[column], "");
                    // A null fill-in intent leaves blank cells outside the month without a tap
                    // action.
                    week.setOnClickFillInIntent(dayIds[column], null);
                    v.setTextViewText(R.id.cell, "");
                    v.setViewVisibility(R.id.cell_label1, View.GONE);
                    v.setViewVisibility(R.id.cell_label2, View.GONE);
                    v.setViewVisibility(R.id.cell_label3, View.GONE);
                    v.setViewVisibility(R.id.cell_label4, View.GONE);
                }
                // Clearing first means the container holds exactly one cell after each build.
                week.removeAllViews(dayIds[column]);
                week.addView(dayIds[column], v);
            }
            rows.add(week);
        }
        return rows;
    }

    /**
     * Works in minutes since midnight. The active block is the first timed block covering now, and
     * activeEnd stretches to the latest end among all blocks covering now. Otherwise next is the
     * first block starting later. For example, at 14:10 (850) with a block at 840–900, the result
     * is active with 50 minutes left. With only a block at 900, the result is free time of 50
     * minutes.
     */
    static Live live(JSONObject state, LocalDate date, LocalDateTime now) throws Exception {
        if (!date.equals(now.toLocalDate())) return null;
        JSONObject plan = state.optJSONObject("plans") == null ? null
                : state.getJSONObject("plans").optJSONObject(date.toString());
        // A plan marked "ended" for today turns the live card off.
        if (plan != null && plan.optBoolean("ended")) return null;
        int current = now.getHour() * 60 + now.getMinute();
        DayPlanner.Block active = null;
        DayPlanner.Block next = null;
        // Starting at current means activeEnd can only grow from now.
        int activeEnd = current;
        for (DayPlanner.Block block : blocks(state, date)) {
            if (block.item.optBoolean("allDay")) continue;
            // A block covering now never becomes next, and all-day blocks are ignored for both.
            if (block.start <= current && block.end > current) {
                if (active == null) active = block;
                activeEnd = Math.max(activeEnd, block.end);
            }
            else if (block.start > current && next == null) next = block;
        }
        if (active != null) {
            int minutes = activeEnd - current;
            return new Live("지금 진행 중", title(active), DayPlanner.clock(current)
                    + " → " + DayPlanner.clock(activeEnd) + " · " + duration(minutes)
                    + " 남음", false, minutes);
        }
        if (next != null) return new Live("지금부터 여유", duration(next.start - current),
                DayPlanner.clock(current) + " → " + DayPlanner.clock(next.start) + " · "
                        + title(next) + " 전까지", true, next.start - current);
        // minutes of -1 means no later block exists. build uses it to pick the smaller text size.
        return new Live("지금부터 여유", "다음 일정 없음",
                DayPlanner.clock(current) + "부터 시간을 쓸 수 있어요", true, -1);
    }

    /**
     * now is in minutes since midnight. The bitmap is sized in pixels, but the canvas is scaled by
     * density so every coordinate below is in dp. Gap rows are 32 dp tall and block rows 76 dp
     * tall.
     */
    static Bitmap drawRow(Context context, JSONObject state, WidgetAgendaService.Row row, int now, int widthDp)
            throws Exception {
        float density = context.getResources().getDisplayMetrics().density;
        int height = row.block == null ? 32 : 76;
        int width = dp(context, widthDp);
        Bitmap image = Bitmap.createBitmap(width, dp(context, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.scale(density, density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int left = 49;
        paint.setColor(0xFFE9E8E4);
        // A 1 dp timeline rule at x 42–43 runs down every row, gap or block, so consecutive rows
        // join into one line.
        canvas.drawRect(left - 7, 0, left - 6, height, paint);
        float right = widthDp;
        if (row.block == null) {
            text(canvas, paint, duration(row.end - row.start) + " 여유",
                    left + 10, 20, 11, 0xFF767771, false, right - left - 20);
            return image;
        }
        DayPlanner.Block block = row.block;
        JSONObject category = appearance(state, block);
        int color = Color.parseColor(category.getString("color"));
        boolean active = now >= block.start && now < block.end;
        paint.setColor(0xFFF5F5F3);
        // The card spans y 4–70 inside the 76 dp row, leaving a margin above and below.
        canvas.drawRoundRect(left, 4, right, 70, 12, 12, paint);
        paint.setColor(color);
        canvas.drawRoundRect(left, 19, left + 2, 55, 1, 1, paint);
        paint.setColor(active ? 0xFFC44C3C : 0xFFDEDED9);
        // The dot sits on the timeline rule and is red only while now falls within the block.
        canvas.drawCircle(42.5f, 28, 3, paint);
        text(canvas, paint, block.item.optBoolean("allDay") ? "종일" : DayPlanner.clock(block.start),
                0, 25, 11.5f, 0xFF62635F, false, 39);
        text(canvas, paint, block.item.optBoolean("allDay") ? "" : DayPlanner.clock(block.end),
                0, 43, 10, 0xFF8A8A84, false, 39);
        canvas.drawBitmap(WidgetAgendaService.icon(context, category), null,
                new RectF(left + 10, 16, left + 30, 36), paint);
        text(canvas, paint, title(block), left + 38, 30, 14, 0xFF242424,
                true, right - left - 50);
        // A fixed multi-day block shows its range. An active block shows its remaining time.
        // Anything else shows its length and its category name.
        String meta = block.fixed && block.item.has("endDate") ? TimeRules.rangeLabel(block.item)
                : active ? duration(block.end - now) + " 남음"
                : duration(block.end - block.start) + " · "
                + category.optString("name", block.fixed ? "약속" : "할 일");
        text(canvas, paint, meta, left + 12, 51, 11, 0xFF767771, false,
                right - left - 24);
        return image;
    }

    /**
     * Ellipsizes value at the end to fit width, with width floored at 1. The caller's Paint is
     * changed here, so drawRow sets the color again before each shape it draws after text.
     */
    static void text(Canvas canvas, Paint paint, String value, float x, float y,
            float size, int color, boolean bold, float width) {
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(Typeface.create(bold ? "sans-serif-medium"
                : "sans-serif", Typeface.NORMAL));
        CharSequence safe = TextUtils.ellipsize(value, new TextPaint(paint),
                Math.max(1f, width), TextUtils.TruncateAt.END);
        canvas.drawText(safe.toString(), x, y, paint);
    }

    /**
     * Holds the live card's texts. free marks a free-time card, and minutes is the remaining or
     * free time, or -1 when no later block exists.
     */
    static final class Live {
        String label, value, note;
        boolean free;
        int minutes;
        Live(String label, String value, String note, boolean free, int minutes) {
            this.label = label;
            this.value = value;
            this.note = note;
            this.free = free;
            this.minutes = minutes;
        }
    }
}
