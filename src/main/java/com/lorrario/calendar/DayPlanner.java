/*
 * Lays out one day's events and tasks as Blocks timed in minutes since midnight. Events that
 * TimeRules says occur on the date become fixed blocks spanning TimeRules' day start and end.
 * Tasks come from the plans entry for the date: an ended plan yields only the events; a fixedSlots
 * plan puts each unfinished task at its stored start; otherwise done tasks keep their stored start
 * and the rest are packed in list order from the plan's start, each pushed past any overlapping
 * timed event or done task. toggle rebuilds this timeline to find a task, flips its done flag and
 * saves the data while locked on Store.class.
 */
package com.lorrario.calendar;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 하루의 일정과 할 일을 시각 순서로 배치한다. */
public final class DayPlanner {
    /**
     * start and end are minutes since midnight. end defaults to start plus the item's duration, or
     * 30 when it has none. timeline overrides it for events.
     */
    public static final class Block {
        public JSONObject item;
        public boolean fixed;
        public int start;
        public int end;

        Block(JSONObject item, boolean fixed, int start) {
            this.item = item;
            this.fixed = fixed;
            this.start = start;
            end = start + item.optInt("duration", 30);
        }
    }

    public static List<Block> timeline(JSONObject data, LocalDate date) throws Exception {
        List<Block> result = new ArrayList<>();
        List<Block> fixed = new ArrayList<>();
        List<Block> floatingBlocks = new ArrayList<>();

        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (TimeRules.occurs(event, date)) {
                // For events, the duration-based end is replaced by TimeRules.dayEnd for this
                // date.
                Block b = new Block(event, true, TimeRules.dayStart(event, date));
                b.end = TimeRules.dayEnd(event, date);
                fixed.add(b);
            }
        }

        JSONObject plans = data.optJSONObject("plans");
        JSONObject plan = plans == null ? null : plans.optJSONObject(date.toString());
        JSONArray tasks = plan == null ? new JSONArray() : plan.getJSONArray("tasks");
        // Packing starts at the plan's start minute. The 540 default only applies when there is no
        // plan, in which case the task list is empty.
        int cursor = plan == null ? 9 * 60 : plan.getInt("start");
        if (plan != null && plan.optBoolean("ended", false)) {
            result.addAll(fixed);
            result.sort(Comparator.comparingInt(b -> b.start));
            return result;
        }
        if (plan != null && plan.optBoolean("fixedSlots", false)) {
            // 고정 모드에서는 저장된 시각을 그대로 쓰고, 끝난 할 일은 뺀다.
            result.addAll(fixed);
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject item = tasks.getJSONObject(i);
                if (!item.has("finishedAt"))
                    result.add(new Block(item, false, item.getInt("start")));
            }
            result.sort(Comparator.comparingInt(b -> b.start));
            return result;
        }
        // 완료된 할 일은 저장된 시각에 둔다.
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject item = tasks.getJSONObject(i);
            if (item.getBoolean("done"))
                floatingBlocks.add(new Block(item, false, item.getInt("start")));
        }
        List<Block> occupied = new ArrayList<>();
        // All-day events are left out of the occupied list, so they never push tasks later. They
        // still appear in the result.
        for (Block f : fixed) if (!f.item.optBoolean("allDay")) occupied.add(f);
        occupied.addAll(floatingBlocks);
        occupied.sort(Comparator.comparingInt(b -> b.start));
        result.addAll(fixed);
        result.addAll(floatingBlocks);
        if (plan != null && plan.optBoolean("ended", false)) {
            fixed.sort(Comparator.comparingInt(b -> b.start));
            return fixed;
        }
        if (plan != null && plan.optBoolean("fixedSlots", false)) {
            result.addAll(fixed);
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject item = tasks.getJSONObject(i);
                if (!item.has("finishedAt")) result.add(new Block(item, false, item.getInt("start")));
            }
            result.sort(Comparator.comparingInt(b -> b.start));
            return result;
        }
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject item = tasks.getJSONObject(i);
            if (item.getBoolean("done")) continue;
            // Checks the occupied blocks in start order. When [cursor, cursor+duration) overlaps a
            // block, the cursor jumps to that block's end. For example, cursor 540 with duration
            // 30 and an event 550–600 gives 540<600 and 570>550, so the task lands at 600–630.
            for (Block f : occupied) {
                // 요청한 할 일 전체가 들어갈 시간이 없으면 뒤로 민다.
                if (cursor < f.end && cursor + item.optInt("duration", 30) > f.start)
                    cursor = f.end;
            }
            Block b = new Block(item, false, cursor);
            result.add(b);
            // The next undone task starts where this one ends, so tasks never overlap one another.
            cursor = b.end;
        }
        result.sort(Comparator.comparingInt(b -> b.start));
        return result;
    }

    public static void toggle(Context context, String dateText, String taskId) throws Exception {
        // The read-modify-save runs under the Store.class monitor, so it does not interleave with
        // other code locking the same object.
        synchronized (Store.class) {
            JSONObject data = Store.read(context);
            for (Block b : timeline(data, LocalDate.parse(dateText))) {
                // Only non-fixed blocks match, so an event sharing the id is never toggled. b.item
                // is an object inside data, so the put calls edit data before it is saved.
                if (!b.fixed && taskId.equals(b.item.optString("id"))) {
                    boolean done = b.item.getBoolean("done");
                    b.item.put("done", !done);
                    // Marking a task done stores its computed slot, because done tasks are placed
                    // at their stored start.
                    if (!done) b.item.put("start", b.start); // 완료 시점의 배치를 보존한다.
                    Store.save(context, data, true);
                    break;
                }
            }
        }
    }

    /**
     * Minutes past a day get a day-count prefix. For example, 1530 gives 1530/1440 = 1 and 25 % 24
     * = 1 hour with 30 minutes, so "+1일 01:30".
     */
    public static String clock(int minutes) {
        String day = minutes >= 1440 ? "+" + minutes / 1440 + "일 " : "";
        return day + String.format(Locale.ROOT, "%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    /**
     * A userTitle always wins. A title equal to its category's name is hidden. For example, hour
     * 9, minute 0 with a hidden name gives "9시".
     */
    public static String title(JSONObject data, JSONObject event) throws Exception {
        String name;
        if (event.has("userTitle")) name = event.getString("userTitle");
        else if (event.getString("title").equals(Store.category(data, event.getString("categoryId")).getString("name"))) name = "";
        else name = event.getString("title");
        return event.getInt("hour") + "시" + (event.getInt("minute") == 0 ? "" : " " + event.getInt("minute") + "분")
                + (name.isEmpty() ? "" : " · " + name);
    }
}
