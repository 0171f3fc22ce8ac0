/*
 * Runs the calendar widget under Robolectric through HomeScreen and checks what it shows. Each
 * test saves calendar data with Store, places widget ID at a launcher size, then sends the
 * widget's own broadcasts or taps its views. It reads back the host view, the rows served to the
 * grid and agenda lists, the per-widget prefs and the intents that reached MainActivity. Every
 * broadcast or tap is followed by home.settle(), which idles the main looper and joins live
 * calendar- threads, so assertions see the redrawn widget.
 */
package com.lorrario.calendar;

import static com.lorrario.calendar.Fixtures.data;
import static com.lorrario.calendar.Fixtures.event;
import static com.lorrario.calendar.Fixtures.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import home.HomeScreen;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Host shadow keeps one host view per widget id and applies each updateAppWidget there, which
 * is what widget(ID) reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Host.class)
public class WidgetTest {
    /**
     * Per-widget pref keys end in this id, for example "date:7". The broadcast to id 99 counts on
     * that id never being placed.
     */
    static final int ID = 7;
    /**
     * A fixed date that is not today, so the live card and the 오늘 marker do not apply to it.
     */
    static final String DAY = "2030-03-04";
    final HomeScreen home = new HomeScreen();
    final Context app = home.app;
    /**
     * Holds the widget's per-widget state under "month:ID", "date:ID" and "followToday:ID".
     */
    final SharedPreferences prefs = app.getSharedPreferences("widget_view", Context.MODE_PRIVATE);

    @Before
    public void freshProcess() {
        Fixtures.freshProcess();
    }

    private String text(String name) {
        View view = home.widget(ID).findViewById(home.res(name));
        // A hidden view yields null, so assertNull(text(...)) asserts that the view is not
        // VISIBLE.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void send(String action, Intent extras) throws Exception {
        // The action gets the package prefix and widgetId names the target, so callers pass only
        // the payload extras.
        app.sendBroadcast(new Intent(app, CalendarWidget.class).setAction("com.lorrario.calendar." + action)
                .putExtra("widgetId", ID).putExtras(extras));
        // Returns only after the redraw has run, so the next read sees the new state.
        home.settle();
    }

    private List<Intent> tap(String target) throws Exception {
        return home.tap(ID, target);
    }

    /** The one activity intent that a tap led to. */
    private Intent opened(String target) throws Exception {
        List<Intent> sent = tap(target);
        // The tap's broadcasts come first and its started activities after them, so the last
        // intent is the activity that was opened.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(MainActivity.class.getName(), last.getComponent().getClassName());
        return last;
    }

    /** DAY: an event 09:00-10:00, a 30-minute task packed after it, a 90-minute gap, lunch at 12:00. */
    private void agendaDay() throws Exception {
        // The event runs 540 to 600 (09:00 to 10:00) and the 30-minute task packs to 600 to 630.
        // That leaves 630 to 720, a 90-minute gap before lunch at 720 (12:00).
        Store.save(app, data(new JSONObject[]{event("e1", "회의", DAY, 540, 60), event("e2", "점심", DAY, 720, 60)},
                DAY, 540, task("t1", "보고서", 30)), false);
        home.place(ID, 320, 600);
        // Selecting DAY makes the agenda list serve that day's rows.
        send("WIDGET_SELECT", new Intent().putExtra("date", DAY));
    }

    @Test
    public void placedWidgetShowsMonthWeekdaysTodayAndSizedGrid() throws Exception {
        home.place(ID, 320, 600);
        LocalDate today = LocalDate.now();
        assertEquals(today.getMonthValue() + "월  " + today.getYear(), text("widget_month"));
        assertEquals("일\n월\n화\n수\n목\n금\n토\n", HomeScreen.shows(home.widget(ID).findViewById(home.res("widget_weekdays_row"))));
        // DayOfWeek numbers Monday 1 to Sunday 7, so the string starts at Monday. For example,
        // Wednesday is 3, and charAt(2) gives 수.
        assertEquals(today.getMonthValue() + "월 " + today.getDayOfMonth() + "일 "
                + "월화수목금토일".charAt(today.getDayOfWeek().getValue() - 1) + " · 오늘     일정 0개", text("widget_day"));
        // With no saved data, the empty-day text shows and the agenda list stays hidden.
        assertEquals("비어 있는 하루", text("widget_empty"));
        assertNull(text("widget_agenda"));
        // 600dp high: the grid takes what the rest leaves, 600 - 354 dp.
        assertEquals(Math.round(246 * app.getResources().getDisplayMetrics().density),
                home.widget(ID).findViewById(home.res("widget_grid")).getLayoutParams().height);
    }

    @Test
    public void holidayLineShowsNameNothingOrThePromptForAMissingYear() throws Exception {
        home.place(ID, 320, 600);
        send("WIDGET_SELECT", new Intent().putExtra("date", "2026-12-25"));
        // A date with a holiday shows its name, and a plain day hides the line.
        assertEquals("기독탄신일", text("widget_holiday"));
        send("WIDGET_SELECT", new Intent().putExtra("date", "2026-12-24"));
        assertNull(text("widget_holiday"));
        send("WIDGET_SELECT", new Intent().putExtra("date", "2024-05-05"));
        // A 2024 date shows the prompt instead of a name or nothing.
        assertEquals("공휴일 정보를 확인해 주세요 · 앱 설정", text("widget_holiday"));
    }

    @Test
    public void monthGridMarksDaysHolidaysPreviewsAndSpans() throws Exception {
        // The trip covers all of 16 to 18 August. The workshop runs from 840 (14:00) on the 17th
        // to 720 (12:00) on the 19th.
        JSONObject trip = event("s1", "출장", "2026-08-16", 0, 1440).put("endDate", "2026-08-18").put("endMinute", 1440).put("allDay", true);
        JSONObject workshop = event("s2", "워크숍", "2026-08-17", 840, 60).put("endDate", "2026-08-19").put("endMinute", 720);
        Store.save(app, data(new JSONObject[]{trip, event("a", "회의A", "2026-08-17", 540, 60), event("b", "회의B", "2026-08-17", 600, 60),
                event("c", "회의C", "2026-08-17", 660, 60), event("d", "회의D", "2026-08-17", 720, 60), workshop}, null, 0), false);
        home.place(ID, 320, 600);
        send("WIDGET_SELECT", new Intent().putExtra("date", "2026-08-17"));
        List<View> rows = home.rows(ID, home.res("widget_grid"));
        // 1 August 2026 is a Saturday, so 6 padding cells plus 31 days make 37 cells, which fill
        // six rows of seven.
        assertEquals(6, rows.size());
        // August 2026 starts on a Saturday: six blank, untappable cells first.
        View padding = rows.get(0).findViewById(home.res("week_day0"));
        assertEquals("", HomeScreen.shows(padding));
        // The replace drops the cell's content description, leaving only its visible day number.
        assertEquals("1\n", HomeScreen.shows(rows.get(0).findViewById(home.res("week_day6"))).replace("[2026-08-01, 일정 0개]\n", ""));
        // Row 3 covers 16 to 22 August with Sunday in day0, so day1 is Monday the 17th.
        View monday = rows.get(3).findViewById(home.res("week_day1"));
        // The description lists all six events. The cell previews the trip line and two meetings,
        // and +3 counts the rest: 회의C, 회의D and the workshop. The arrows mark a span that goes on
        // past this day.
        assertEquals("[2026-08-17, 선택됨, 일정 6개, 대체공휴일(광복절), 00:00 출장, 09:00 회의A, 10:00 회의B, 11:00 회의C, 12:00 회의D, 14:00 워크숍]\n"
                + "17\n대체공휴일\n종일 · 출장 →\n회의A\n회의B\n+3\n", HomeScreen.shows(monday));
        // On the 18th the trip ends, so it has no arrow, and the workshop continues on both sides.
        assertTrue(HomeScreen.shows(rows.get(3).findViewById(home.res("week_day2"))).endsWith("18\n종일 · 출장\n← 워크숍 →\n"));
        assertTrue(HomeScreen.shows(rows.get(3).findViewById(home.res("week_day3"))).endsWith("19\n← 워크숍\n"));
    }

    @Test
    public void pickingDatesAndMonthsKeepsPerWidgetPrefsAndIgnoresBadDates() throws Exception {
        home.place(ID, 320, 600);
        YearMonth next = YearMonth.now().plusMonths(1);
        // Moving to the next month selects its first day and stops following today.
        tap("widget_next");
        assertEquals(next.toString(), prefs.getString("month:" + ID, null));
        assertEquals(next.atDay(1).toString(), prefs.getString("date:" + ID, null));
        assertFalse(prefs.getBoolean("followToday:" + ID, true));
        assertEquals(next.getMonthValue() + "월  " + next.getYear(), text("widget_month"));
        tap(next.atDay(5).toString());
        assertTrue(text("widget_day").startsWith(next.getMonthValue() + "월 5일 "));
        // An impossible date and a missing date are both ignored, so the 5th stays selected.
        send("WIDGET_SELECT", new Intent().putExtra("date", "2026-02-30"));
        send("WIDGET_SELECT", new Intent());
        assertEquals(next.atDay(5).toString(), prefs.getString("date:" + ID, null));
        // Tapping the month title jumps back to today and resumes following it.
        tap("widget_month");
        assertEquals(LocalDate.now().toString(), prefs.getString("date:" + ID, null));
        assertTrue(prefs.getBoolean("followToday:" + ID, false));
    }

    @Test
    public void newWidgetKeepsFollowingTodayOnTheNextDay() throws Exception {
        home.place(ID, 320, 600);
        assertTrue(prefs.getBoolean("followToday:" + ID, false));
        // What the first build stored, as seen on the next day.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // commit() writes synchronously, so refresh reads yesterday's values.
        prefs.edit().putString("date:" + ID, yesterday.toString()).putString("month:" + ID, YearMonth.from(yesterday).toString()).commit();
        CalendarWidget.refresh(app);
        home.settle();
        // Because followToday is still set, the refresh replaces the stored date with today.
        assertEquals(LocalDate.now().toString(), prefs.getString("date:" + ID, null));
        assertTrue(text("widget_day").contains(" · 오늘"));
    }

    @Test
    public void agendaRowsDescribeBlocksAndGapsWithTheirFillIns() throws Exception {
        agendaDay();
        StringBuilder shown = new StringBuilder();
        for (View row : home.rows(ID, home.res("widget_agenda"))) shown.append(HomeScreen.shows(row));
        // The rows are the event, the task packed at 10:00, the 630-to-720 gap and lunch.
        assertEquals("[09:00 회의]\n[10:00 보고서]\n[10:30 90분 여유]\n[12:00 점심]\n", shown.toString());
        // A gap today that ended before now reads its own length (can't hold in the first 20 minutes after midnight).
        String today = LocalDate.now().toString();
        Store.save(app, data(new JSONObject[]{event("e3", "새벽", today, 0, 10), event("e4", "기상", today, 20, 10)}, null, 0), false);
        send("WIDGET_SELECT", new Intent().putExtra("date", today));
        // The events cover 0 to 10 and 20 to 30, so row 1 is the 10-minute gap that starts at
        // 00:10.
        assertEquals("[00:10 10분 여유]\n", HomeScreen.shows(home.rows(ID, home.res("widget_agenda")).get(1)));
    }

    @Test
    public void agendaTapsOpenTheAppAndDropStaleOrBadTaps() throws Exception {
        agendaDay();
        Intent event = opened("agenda:0");
        assertEquals("OPEN_EVENT", event.getAction());
        assertEquals(DAY, event.getStringExtra("date"));
        Intent task = opened("agenda:1");
        assertEquals("OPEN_TASK", task.getAction());
        assertEquals("t1", task.getStringExtra("taskId"));
        Intent gap = opened("agenda:2");
        assertEquals("ADD_DAY_TASK", gap.getAction());
        // The gap's start is 630, that is 10:30, right after the packed task.
        assertEquals(630, gap.getIntExtra("start", -1));
        // Widget id 99 was never placed and the next date does not parse, so neither tap may start
        // an activity.
        app.sendBroadcast(new Intent(app, CalendarWidget.class).setAction("com.lorrario.calendar.WIDGET_ITEM")
                .putExtra("widgetId", 99).putExtra("date", DAY).putExtra("eventId", "e1"));
        send("WIDGET_ITEM", new Intent().putExtra("date", "someday").putExtra("eventId", "e1"));
        assertNull(shadowOf(home.app).getNextStartedActivity());
    }

    @Test
    public void toggleFromTheWidgetSavesAndRedrawsWithoutOpeningTheApp() throws Exception {
        agendaDay();
        // The toggle command changes the task from the widget without any activity.
        send("WIDGET_ITEM", new Intent().putExtra("cmd", "toggle").putExtra("date", DAY).putExtra("taskId", "t1"));
        JSONObject stored = Store.read(app);
        // The stored revision reads 2 after the toggle.
        assertEquals(2, stored.getInt("revision"));
        JSONObject task = stored.getJSONObject("plans").getJSONObject(DAY).getJSONArray("tasks").getJSONObject(0);
        assertTrue(task.getBoolean("done"));
        // The done task keeps its packed start, 600 (10:00).
        assertEquals(600, task.getInt("start"));
        // The save keeps the previous file alongside the new one.
        assertTrue(new File(app.getFilesDir(), "calendar.previous.json").exists());
        assertNull(shadowOf(home.app).getNextStartedActivity());
    }

    @Test
    public void headerTapsOpenTheAppWithTheSelectedDate() throws Exception {
        home.place(ID, 320, 600);
        String today = LocalDate.now().toString();
        // Pairs of a header view and the action it must open. Since the widget was just placed,
        // the date carried is today.
        for (String[] tap : new String[][]{{"widget_add", "ADD_EVENT"}, {"widget_day", "OPEN_DAY_PLAN"},
                {"widget_more", "OPEN_DAY_PLAN"}, {"widget_live_add", "START_LIVE"}}) {
            Intent intent = opened(tap[0]);
            assertEquals(tap[1], intent.getAction());
            assertEquals(today, intent.getStringExtra("date"));
        }
    }

    @Test
    public void liveCardShowsTheRunningBlockTodayOnly() throws Exception {
        // Minutes since midnight, for example 14:05 is 845.
        int now = LocalDateTime.now().getHour() * 60 + LocalDateTime.now().getMinute();
        String today = LocalDate.now().toString();
        // The event starts 10 minutes before now and lasts 40, so it is running. Math.max keeps
        // the start at 0 just after midnight.
        Store.save(app, data(new JSONObject[]{event("e1", "집중", today, Math.max(0, now - 10), 40)}, null, 0), false);
        home.place(ID, 320, 600);
        assertEquals("지금 진행 중  · 실시간", text("widget_live_label"));
        assertEquals("집중", text("widget_live_value"));
        // While a block runs, the live card's add button is hidden.
        assertNull(text("widget_live_add"));
        send("WIDGET_SELECT", new Intent().putExtra("date", DAY));
        // On a day that is not today, the live card is hidden.
        assertNull(text("widget_live"));
    }

    @Test
    public void gapAroundNowStartsLiveFromTheAgenda() throws Exception {
        int now = LocalDateTime.now().getHour() * 60 + LocalDateTime.now().getMinute();
        String today = LocalDate.now().toString();
        // With now at 600, e1 covers 0 to 599 and e2 starts at 603, so the gap row spans now. The
        // clamps keep both events within the day.
        Store.save(app, data(new JSONObject[]{event("e1", "오전", today, 0, Math.max(1, now - 1)),
                event("e2", "오후", today, Math.min(1439, now + 3), 1)}, null, 0), false);
        home.place(ID, 320, 600);
        assertTrue(HomeScreen.shows(home.rows(ID, home.res("widget_agenda")).get(1)).endsWith("일정 추가]\n"));
        // Tapping a gap that spans now starts live rather than ADD_DAY_TASK.
        Intent live = opened("agenda:1");
        assertEquals("START_LIVE", live.getAction());
        assertEquals(today, live.getStringExtra("date"));
    }

    private boolean ticking() {
        // The minute clock counts as running while a WidgetClock receiver is registered for
        // ACTION_TIME_TICK.
        return shadowOf(home.app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof WidgetClock
                && r.getIntentFilter().hasAction(Intent.ACTION_TIME_TICK));
    }

    @Test
    public void minuteClockRunsWhileWidgetsExistAndRemovalDropsPrefs() throws Exception {
        home.place(ID, 320, 600);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long minute = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        // The next alarm falls on a whole minute within the coming 60 seconds.
        assertEquals(0, minute % 60_000);
        assertTrue(minute > System.currentTimeMillis() && minute <= System.currentTimeMillis() + 60_000);
        assertTrue(ticking());
        // Removing the last widget cancels the alarm, unregisters the clock and clears every pref.
        home.remove(ID);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(ticking());
        assertTrue(prefs.getAll().isEmpty());
    }
}
