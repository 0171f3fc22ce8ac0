package com.lorrario.calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Stored data for the tests, valid under Store.validate. */
final class Fixtures {
    /** Tests of one class share a JVM; a new process has no runtime receiver and no holiday cache yet. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(WidgetClock.class, "awakeReceiver", null);
        Holidays.memory.clear();
    }

    static JSONObject event(String id, String title, String date, int start, int duration) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("categoryId", "meeting").put("date", date)
                .put("hour", start / 60).put("minute", start % 60).put("duration", duration)
                .put("repeat", "none").put("alarm", -1).put("weekdays", new JSONArray());
    }

    static JSONObject task(String id, String title, int duration) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("duration", duration).put("done", false);
    }

    /** The defaults with these events, and a plan starting at planStart with these tasks on date. */
    static JSONObject data(JSONObject[] events, String date, int planStart, JSONObject... tasks) throws Exception {
        JSONObject data = Store.defaults();
        for (JSONObject event : events) data.getJSONArray("events").put(event);
        if (date != null) {
            data.put("plans", new JSONObject().put(date, new JSONObject().put("start", planStart).put("tasks", new JSONArray(tasks))));
        }
        return data;
    }
}
