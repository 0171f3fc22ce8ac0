/*
 * Computes when calendar events occur and when their alarms are due, and builds the Korean labels
 * used for display. occurs decides whether an event falls on a date. dayStart and dayEnd clip an
 * event to minutes within one day, and start converts a date to epoch milliseconds in a zone. next
 * combines occurs and start to find the earliest future alarm, and the remaining methods format
 * times, ranges and repeat labels.
 */
package com.lorrario.calendar;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeRules {
    /**
     * Holds an event's occurrence start and its alarm time, both in epoch milliseconds. next
     * always passes null for snoozeKey.
     */
    public static final class Candidate {
        public final JSONObject event; public final long start, at; public final String snoozeKey;
        public Candidate(JSONObject event, long start, long at, String snooze) { this.event = event; this.start = start; this.at = at; snoozeKey = snooze; }
    }

    public static boolean occurs(JSONObject event, LocalDate date) throws JSONException {
        LocalDate start = LocalDate.parse(event.getString("date"));
        if (date.isBefore(start)) return false;
        // A multi-day event covers every day up to its end date. The end day counts only if the
        // event ends after midnight. Example: an event ending on 03-03 with endMinute 0 occurs on
        // 03-01 and 03-02 but not on 03-03.
        if (event.getString("repeat").equals("none") && event.has("endDate")) {
            LocalDate end = LocalDate.parse(event.getString("endDate"));
            return date.isBefore(end) || (date.equals(end) && event.getInt("endMinute") > 0);
        }
        switch (event.getString("repeat")) {
            case "daily":
                return true;
            case "weekly":
                // weekdays are stored with Sunday as 0
                int day = date.getDayOfWeek().getValue() % 7;
                JSONArray days = event.getJSONArray("weekdays");
                for (int i = 0; i < days.length(); i++) if (days.getInt(i) == day) return true;
                return false;
            case "monthly":
                // A start on the 31st matches only in months that have a 31st.
                return date.getDayOfMonth() == start.getDayOfMonth();
            default:
                return date.equals(start);
        }
    }

    public static long start(JSONObject event, LocalDate date, ZoneId zone) throws JSONException {
        return date.atTime(event.getInt("hour"), event.getInt("minute")).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * Later days of a multi-day event begin at minute 0.
     */
    public static int dayStart(JSONObject event, LocalDate date) throws JSONException {
        if (event.getString("repeat").equals("none") && event.has("endDate") && !date.toString().equals(event.getString("date"))) {
            return 0;
        }
        return event.getInt("hour") * 60 + event.getInt("minute");
    }

    public static int dayEnd(JSONObject event, LocalDate date) throws JSONException {
        if (event.getString("repeat").equals("none") && event.has("endDate")) {
            // Days before the end date run to 1440. Otherwise the day ends at start plus duration,
            // capped at 1440. Example: 23:00 with duration 120 gives 1380 + 120 = 1500, which is
            // capped to 1440.
            return date.toString().equals(event.getString("endDate")) ? event.getInt("endMinute") : 1440;
        }
        return Math.min(1440, dayStart(event, date) + event.getInt("duration"));
    }

    public static String rangeLabel(JSONObject event) throws JSONException {
        String start = event.getString("date");
        String end = event.optString("endDate", start);
        boolean allDay = event.optBoolean("allDay");
        if (start.equals(end)) {
            if (allDay) return "종일";
            // Without endMinute, the end is computed as start plus duration and is not capped at
            // 1440.
            return DayPlanner.clock(event.getInt("hour") * 60 + event.getInt("minute")) + "–" + DayPlanner.clock(event.optInt("endMinute", event.getInt("hour") * 60 + event.getInt("minute") + event.getInt("duration")));
        }
        // substring(5) drops the "YYYY-" prefix of the ISO date, leaving MM-DD.
        return start.substring(5) + " " + (allDay ? "" : DayPlanner.clock(event.getInt("hour") * 60 + event.getInt("minute")) + " ") + "→ " + end.substring(5) + (allDay ? " · 종일" : " " + DayPlanner.clock(event.getInt("endMinute")));
    }

    /**
     * Returns null when the alarm is -1 or no alarm time is still ahead of now.
     */
    public static Candidate next(JSONObject event, long now, ZoneId zone) throws JSONException {
        int alarm = event.getInt("alarm");
        if (alarm < 0) return null;
        long alarmMs = alarm * 60000L;
        LocalDate firstDate = LocalDate.parse(event.getString("date"));
        // The alarm fires alarm minutes before the event starts, so the earliest occurrence whose
        // alarm might still be ahead falls on the date of now plus the alarm.
        LocalDate begin = Instant.ofEpochMilli(now + alarmMs).atZone(zone).toLocalDate();
        if (begin.isBefore(firstDate)) begin = firstDate;
        if (event.getString("repeat").equals("none")) {
            long eventStart = start(event, firstDate, zone);
            long at = eventStart - alarmMs;
            return at >= now ? new Candidate(event, eventStart, at, null) : null;
        }
        // Repeating events are searched day by day for 400 days. Example: a daily 09:00 event with
        // a 30-minute alarm, checked at 08:45, skips today's 08:30 alarm and returns tomorrow's.
        for (int offset = 0; offset < 400; offset++) {
            LocalDate date = begin.plusDays(offset);
            if (occurs(event, date)) {
                long eventStart = start(event, date, zone);
                long at = eventStart - alarmMs;
                if (at >= now) return new Candidate(event, eventStart, at, null);
            }
        }
        return null;
    }

    /**
     * Formats in the device's default zone with a Korean AM/PM marker.
     */
    public static String clock(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("a h:mm", Locale.KOREAN));
    }

    public static String shortDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("M/d(E)", Locale.KOREAN));
    }

    public static String repeat(JSONObject event) throws JSONException {
        switch (event.getString("repeat")) {
            case "daily":
                return "매일";
            case "weekly":
                return "매주";
            case "monthly":
                return "매월 " + LocalDate.parse(event.getString("date")).getDayOfMonth() + "일";
            default:
                return "반복 없음";
        }
    }
}
