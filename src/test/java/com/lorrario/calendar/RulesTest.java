/*
 * Unit tests of the rules behind the screen and the widget: Store reading, saving and validation,
 * DayPlanner timeline packing and toggling, time and label formatting, the repeats, spans and
 * alarms of TimeRules, the widget's live status, holiday feed normalization and WidgetStyle
 * validation. Most cases build on one Monday, 2030-03-04, with a one-hour event at 09:00 and a
 * 30-minute task from Fixtures.
 */
package com.lorrario.calendar;

import static com.lorrario.calendar.Fixtures.data;
import static com.lorrario.calendar.Fixtures.event;
import static com.lorrario.calendar.Fixtures.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * 2030-03-04 is a Monday, and the weekday cases below rely on that.
     */
    static final String DAY = "2030-03-04";
    final Context app = RuntimeEnvironment.getApplication();

    interface Change {
        void apply(JSONObject data) throws Exception;
    }

    /**
     * Builds the base data, applies one change and requires validate to throw, with why as the
     * failure message.
     */
    private static void refused(String why, Change change) throws Exception {
        JSONObject data = data(new JSONObject[]{event("e1", "회의", DAY, 540, 60)}, DAY, 540, task("t1", "보고서", 30));
        change.apply(data);
        assertThrows(why, Exception.class, () -> Store.validate(data));
    }

    private static List<String> layout(JSONObject data) throws Exception {
        List<String> out = new ArrayList<>();
        for (DayPlanner.Block b : DayPlanner.timeline(data, LocalDate.parse(DAY))) {
            // Each block is written as id@start-end in minutes from midnight; for example, a
            // half-hour event at 09:30 is e1@570-600.
            out.add(b.item.getString("id") + "@" + b.start + "-" + b.end);
        }
        return out;
    }

    @Test
    public void storeReadsDefaultsRefusesCorruptFilesAndKeepsThePreviousCopy() throws Exception {
        // No file exists yet, so read gives the defaults with their 5 categories.
        assertEquals(5, Store.read(app).getJSONArray("categories").length());
        JSONObject first = Store.save(app, data(new JSONObject[0], null, 0), false);
        assertEquals(1, first.getInt("revision"));
        // Saving the revision-1 copy with true succeeds and gives revision 2; the file it replaced
        // is kept as calendar.previous.json, still with no events.
        JSONObject second = Store.save(app, first.put("events", new JSONArray().put(event("e1", "회의", DAY, 540, 60))), true);
        assertEquals(2, second.getInt("revision"));
        assertEquals(0, new JSONObject(new String(Files.readAllBytes(Paths.get(app.getFilesDir() + "/calendar.previous.json")), "UTF-8"))
                .getJSONArray("events").length());
        assertEquals("회의", Store.event(second, "e1").getString("title"));
        assertNull(Store.event(second, "nope"));
        // An unknown category id falls back to the "exercise" category, while an unknown event id
        // gives null.
        assertEquals("exercise", Store.category(second, "nope").getString("id"));
        // Overwrites the live file with an unsupported version number.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "calendar.json"))) {
            out.write("{\"version\":2}".getBytes("UTF-8"));
        }
        assertEquals("지원하지 않는 백업 버전입니다.", assertThrows("a stored file that fails validate must not fall back to the defaults",
                Exception.class, () -> Store.read(app)).getMessage());
    }

    @Test
    public void validateRefusesBrokenData() throws Exception {
        refused("duplicate category name", d -> d.getJSONArray("categories").getJSONObject(1).put("name", "운동"));
        refused("bad colour", d -> d.getJSONArray("categories").getJSONObject(0).put("color", "green"));
        refused("unknown icon", d -> d.getJSONArray("categories").getJSONObject(0).put("icon", "rocket"));
        refused("unknown category", d -> d.getJSONArray("events").getJSONObject(0).put("categoryId", "nope"));
        refused("duplicate event id", d -> d.getJSONArray("events").put(event("e1", "또", DAY, 600, 30)));
        refused("blank title", d -> d.getJSONArray("events").getJSONObject(0).put("title", "  "));
        // Weekly, with the fixture's empty weekdays array.
        refused("weekly without days", d -> d.getJSONArray("events").getJSONObject(0).put("repeat", "weekly"));
        // The end falls on the same day at 540, which is the start itself.
        refused("end before start", d -> d.getJSONArray("events").getJSONObject(0).put("endDate", DAY).put("endMinute", 540));
        refused("repeating span", d -> d.getJSONArray("events").getJSONObject(0).put("repeat", "daily").put("endDate", "2030-03-05").put("endMinute", 60));
        refused("all-day not at midnight", d -> d.getJSONArray("events").getJSONObject(0).put("allDay", true).put("endDate", "2030-03-05").put("endMinute", 1440));
        // 10081 minutes is one more than a week, since 7 × 1440 = 10080.
        refused("alarm past a week", d -> d.getJSONArray("events").getJSONObject(0).put("alarm", 10081));
        // finishedAt is set on a task whose done is still false.
        refused("finished but not done", d -> d.getJSONObject("plans").getJSONObject(DAY).getJSONArray("tasks").getJSONObject(0).put("finishedAt", 600));
        // 1440 is the next midnight, one past the last minute of the day.
        refused("day start past midnight", d -> d.getJSONObject("plans").getJSONObject(DAY).put("start", 1440));
    }

    @Test
    public void timelinePacksTasksAroundEventsAndDoneTasks() throws Exception {
        JSONObject allDay = event("a1", "휴가", DAY, 0, 1440).put("endDate", DAY).put("endMinute", 1440).put("allDay", true);
        JSONObject done = task("t0", "끝남", 30).put("done", true).put("start", 630);
        JSONObject data = data(new JSONObject[]{allDay, event("e1", "회의", DAY, 570, 30)}, DAY, 540,
                task("t1", "보고서", 60), done, task("t2", "메일", 20));
        // All-day events push nothing; the 60-minute task can't fit before 09:30, so it starts at 10:00
        // and skips the done task at 10:30 to 11:00; the next follows back to back.
        assertEquals(List.of("a1@0-1440", "e1@570-600", "t0@630-660", "t1@660-720", "t2@720-740"), layout(data));
        // A task with no stored duration packs as the default 30 minutes: it just fits before the event.
        JSONObject untimed = task("t3", "메모", 30);
        untimed.remove("duration");
        assertEquals(List.of("t3@540-570", "e1@570-600"), layout(data(new JSONObject[]{event("e1", "회의", DAY, 570, 30)}, DAY, 540, untimed)));
        // With fixedSlots, t1 is placed at its stored 900 and t2 at 800 rather than being packed
        // after the event.
        data.getJSONObject("plans").getJSONObject(DAY).put("fixedSlots", true);
        data.getJSONObject("plans").getJSONObject(DAY).getJSONArray("tasks").getJSONObject(0).put("start", 900);
        data.getJSONObject("plans").getJSONObject(DAY).getJSONArray("tasks").getJSONObject(2).put("start", 800);
        // After this, t0 no longer appears in the layout.
        done.put("finishedAt", 650);
        // Blocks come out in start order, so t2 at 800 precedes t1 at 900 even though t1 is listed
        // first.
        assertEquals(List.of("a1@0-1440", "e1@570-600", "t2@800-820", "t1@900-960"), layout(data));
        data.getJSONObject("plans").getJSONObject(DAY).put("ended", true);
        // An ended plan drops every task and keeps the events.
        assertEquals(List.of("a1@0-1440", "e1@570-600"), layout(data));
    }

    @Test
    public void toggleOfAnUnknownTaskSavesNothing() throws Exception {
        Store.save(app, data(new JSONObject[0], DAY, 540, task("t1", "보고서", 30)), false);
        DayPlanner.toggle(app, DAY, "nope");
        // Toggling an unknown task id changes nothing, so the revision from the single save, 1,
        // stays.
        assertEquals(1, Store.read(app).getInt("revision"));
    }

    @Test
    public void clockTitleAndLabels() throws Exception {
        // 1530 minutes is one day plus 90 minutes, so the day count is prefixed and 01:30 follows.
        assertEquals("+1일 01:30", DayPlanner.clock(1530));
        JSONObject data = Store.defaults();
        // 545 minutes is 09:05 and 540 is 09:00; only the time off the hour shows a minute part
        // and the title.
        assertEquals("9시 5분 · 발표", DayPlanner.title(data, event("e", "발표", DAY, 545, 30)));
        assertEquals("9시", DayPlanner.title(data, event("e", "미팅", DAY, 540, 30)));
        // 570 plus 90 minutes ends at 660, shown as 11:00; a span that runs onto another day shows
        // the month and day on both sides.
        assertEquals("09:30–11:00", TimeRules.rangeLabel(event("e", "x", DAY, 570, 90)));
        assertEquals("03-04 09:00 → 03-06 18:00", TimeRules.rangeLabel(event("e", "x", DAY, 540, 60).put("endDate", "2030-03-06").put("endMinute", 1080)));
        assertEquals("03-04 → 03-05 · 종일", TimeRules.rangeLabel(event("e", "x", DAY, 0, 1440).put("endDate", "2030-03-05").put("endMinute", 1440).put("allDay", true)));
        // A monthly repeat is described by the start date's day of the month, 4.
        assertEquals("매월 4일", TimeRules.repeat(event("e", "x", DAY, 0, 30).put("repeat", "monthly")));
        // 135 minutes splits into 2 hours and 15 minutes; under an hour, only minutes are shown.
        assertEquals("2시간 15분", RefinedWidget.duration(135));
        assertEquals("45분", RefinedWidget.duration(45));
    }

    @Test
    public void occurrencesAndDayBoundsFollowRepeatAndSpans() throws Exception {
        // Weekday 0 is Sunday and 3 is Wednesday. Sunday the 10th and Wednesday the 6th occur,
        // Tuesday the 5th doesn't, and Sunday the 3rd comes before the start date.
        JSONObject weekly = event("w", "x", DAY, 600, 30).put("repeat", "weekly").put("weekdays", new JSONArray().put(0).put(3));
        assertTrue(TimeRules.occurs(weekly, LocalDate.of(2030, 3, 10)));
        assertTrue(TimeRules.occurs(weekly, LocalDate.of(2030, 3, 6)));
        assertFalse(TimeRules.occurs(weekly, LocalDate.of(2030, 3, 5)));
        assertFalse(TimeRules.occurs(weekly, LocalDate.of(2030, 3, 3)));
        // A monthly event on the 31st skips February, which has no 31st, and occurs again on 31
        // March.
        JSONObject monthly = event("m", "x", "2030-01-31", 600, 30).put("repeat", "monthly");
        assertFalse(TimeRules.occurs(monthly, LocalDate.of(2030, 2, 28)));
        assertTrue(TimeRules.occurs(monthly, LocalDate.of(2030, 3, 31)));
        // The span runs from 22:00 on the 4th to the midnight that starts the 6th. The 4th runs
        // from 1320 to 1440 and the 5th from 0, and the 6th is not a day of the span because the
        // span ends at its first minute.
        JSONObject span = event("s", "x", DAY, 1320, 60).put("endDate", "2030-03-06").put("endMinute", 0);
        assertEquals(1320, TimeRules.dayStart(span, LocalDate.of(2030, 3, 4)));
        assertEquals(1440, TimeRules.dayEnd(span, LocalDate.of(2030, 3, 4)));
        assertEquals(0, TimeRules.dayStart(span, LocalDate.of(2030, 3, 5)));
        assertFalse(TimeRules.occurs(span, LocalDate.of(2030, 3, 6)));
        // 23:00 plus 120 minutes would pass midnight, so the day's end is clamped to 1440.
        assertEquals(1440, TimeRules.dayEnd(event("late", "x", DAY, 1380, 120), LocalDate.parse(DAY)));
    }

    @Test
    public void nextAlarmSkipsPassedAndUnsetAlarms() throws Exception {
        ZoneId zone = ZoneId.of("Asia/Seoul");
        // Epoch milliseconds of 09:00 on DAY in Seoul time.
        long start = LocalDateTime.of(2030, 3, 4, 9, 0).atZone(zone).toInstant().toEpochMilli();
        JSONObject once = event("e", "x", DAY, 540, 30).put("alarm", 10);
        // An alarm of 10 minutes before the start is 600,000 ms early; asked an hour before the
        // start, that moment is returned.
        assertEquals(start - 600_000, TimeRules.next(once, start - 3_600_000, zone).at);
        // Five minutes before the start, the alarm moment has passed, and a one-off event has
        // nothing later.
        assertNull(TimeRules.next(once, start - 300_000, zone));
        assertNull(TimeRules.next(once.put("alarm", -1), 0, zone));
        JSONObject daily = event("d", "x", DAY, 540, 30).put("alarm", 0).put("repeat", "daily");
        // Asked 1 ms after today's start, the daily event's next occurrence is tomorrow,
        // 86,400,000 ms later.
        assertEquals(start + 86_400_000L, TimeRules.next(daily, start + 1, zone).start);
    }

    @Test
    public void liveStatusIsForTodayUntilThePlanEnds() throws Exception {
        LocalDateTime now = LocalDateTime.of(2030, 3, 4, 9, 30);
        // The events are 09:00–10:00, 09:15–10:45 and 12:00–13:00.
        JSONObject data = data(new JSONObject[]{event("e1", "회의", DAY, 540, 60), event("e2", "긴 회의", DAY, 555, 90),
                event("e3", "점심", DAY, 720, 60)}, null, 0);
        RefinedWidget.Live busy = RefinedWidget.live(data, now.toLocalDate(), now);
        assertEquals("지금 진행 중", busy.label);
        assertEquals("회의", busy.value);
        // At 09:30, the two overlapping events count as one busy stretch that ends at 10:45, 75
        // minutes away, while the value names the first of them.
        assertEquals("09:30 → 10:45 · 1시간 15분 남음", busy.note);
        RefinedWidget.Live free = RefinedWidget.live(data, now.toLocalDate(), now.withHour(11));
        assertEquals("지금부터 여유", free.label);
        assertEquals("30분", free.value);
        assertEquals("11:30 → 12:00 · 점심 전까지", free.note);
        // At 14:00 no event is left, which live reports as -1 minutes.
        assertEquals(-1, RefinedWidget.live(data, now.toLocalDate(), now.withHour(14)).minutes);
        // A date other than the date of now gives null, and so does today once its plan is ended.
        assertNull(RefinedWidget.live(data, now.toLocalDate().plusDays(1), now));
        data.put("plans", new JSONObject().put(DAY, new JSONObject().put("start", 540).put("tasks", new JSONArray()).put("ended", true)));
        assertNull(RefinedWidget.live(data, now.toLocalDate(), now));
    }

    @Test
    public void holidayFeedsAreFilteredMergedAndRefusedWhenBroken() throws Exception {
        JSONArray feed = new JSONArray();
        for (int month = 1; month <= 10; month++) {
            feed.put(new JSONObject().put("date", String.format("2025-%02d-01", month)).put("name", "휴일" + month).put("kind", 1).put("holiday", true));
        }
        // Jan 1 gets a second name and a repeat of its first; the repeat is dropped, and the names
        // keep feed order.
        feed.put(new JSONObject().put("date", "2025-01-01").put("name", "또 하나").put("kind", 1).put("holiday", true));
        feed.put(new JSONObject().put("date", "2025-01-01").put("name", "휴일1").put("kind", 1).put("holiday", true));
        // Kind 2 with holiday false is left out, so ten dates remain.
        feed.put(new JSONObject().put("date", "2025-11-11").put("name", "기념일").put("kind", 2).put("holiday", false));
        JSONObject year = Holidays.normalize(feed, 2025, 1);
        assertEquals(10, year.getJSONObject("dates").length());
        assertEquals("[\"휴일1\",\"또 하나\"]", year.getJSONObject("dates").getJSONArray("2025-01-01").toString());
        // The remaining entries are still dated 2025, so normalize for 2026 refuses them.
        feed.remove(0);
        assertThrows("a feed for another year is refused", Exception.class, () -> Holidays.normalize(feed, 2026, 1));
        // Five more names put six on 2025-02-01, over the limit of five.
        for (int i = 0; i < 5; i++) year.getJSONObject("dates").getJSONArray("2025-02-01").put("더" + i);
        assertThrows("more than five names on a day are refused", Exception.class, () -> Holidays.validate(year, 2025));
        // compact drops the part of the name in parentheses.
        assertEquals("대체공휴일", Holidays.compact("대체공휴일(추석)"));
    }

    @Test
    public void widgetStyleRefusesWrongKindsAndRangesOnly() throws Exception {
        // The bundled widget.json must itself pass.
        WidgetStyle.validate(new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/widget.json")), "UTF-8")));
        // Unknown keys pass, and 4 is the top of previewLimit's range of 0 to 4.
        WidgetStyle.validate(new JSONObject("{\"calendar\":{\"previewLimit\":4,\"unknown\":\"x\"},\"colors\":{\"todayText\":\"#db473d\"}}"));
        for (String bad : new String[]{"{\"calendar\":{\"weekStart\":\"1\"}}", "{\"calendar\":{\"previewLimit\":5}}",
                "{\"calendar\":{\"eventTextSize\":7}}", "{\"colors\":{\"todayText\":\"red\"}}", "{\"labels\":{\"openFree\":3}}"}) {
            assertThrows(bad, Exception.class, () -> WidgetStyle.validate(new JSONObject(bad)));
        }
    }
}
