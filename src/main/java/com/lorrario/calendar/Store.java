/*
 * Loads, checks and saves the whole calendar as one JSON document in the app's private files
 * directory. read parses the stored file and passes it through validate, or returns defaults when
 * no file exists yet. save validates the new document, compares revisions against what is stored,
 * and then writes it through AtomicFile. The previous contents go to a separate backup file first.
 * validate and validatePlans enforce every structural limit, and event and category look up items
 * by id in an already loaded document.
 */
package com.lorrario.calendar;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "calendar.json"));
    }

    /**
     * Used as the starting document whenever nothing has been saved. The revision starts at 0, so
     * the first save stores revision 1.
     */
    public static JSONObject defaults() throws JSONException {
        JSONObject data = new JSONObject().put("version", 1).put("revision", 0);
        JSONArray categories = new JSONArray();
        String[][] base = {{"exercise", "운동", "#32916c"}, {"meeting", "미팅", "#9370bf"}, {"meal", "식사", "#be882e"}, {"hospital", "병원", "#c5656a"}, {"personal", "개인", "#777074"}};
        for (String[] item : base) {
            categories.put(new JSONObject().put("id", item[0]).put("name", item[1]).put("color", item[2]));
        }
        return data.put("categories", categories).put("events", new JSONArray());
    }

    /**
     * A stored file that fails to parse or validate throws instead of falling back to defaults.
     */
    public static synchronized JSONObject read(Context context) throws Exception {
        AtomicFile source = file(context);
        // AtomicFile may still hold an unfinished write in its ".bak" copy
        if (!source.getBaseFile().exists() && !new File(source.getBaseFile() + ".bak").exists()) return defaults();
        JSONObject parsed = new JSONObject(new String(source.readFully(), StandardCharsets.UTF_8));
        validate(parsed);
        return parsed;
    }

    /**
     * Both methods lock the same class monitor, so the nested read call here does not block.
     * Concurrent saves are serialized.
     */
    public static synchronized JSONObject save(Context context, JSONObject next, boolean rejectStale) throws Exception {
        validate(next);
        JSONObject current = read(context);
        // A missing revision in next becomes -1, so it never matches and the save is rejected.
        // Example: the caller loaded revision 4 and the file is still at 4, so this save stores 5;
        // if another save already stored 5, it throws.
        if (rejectStale && next.optLong("revision", -1) != current.optLong("revision")) {
            throw new Exception("다른 변경이 있습니다. 화면을 다시 열어 주세요.");
        }
        // Setting the revision on a round-tripped copy leaves the caller's object unchanged.
        JSONObject saved = new JSONObject(next.toString());
        saved.put("revision", current.optLong("revision") + 1);
        // The backup is written before the main file, so it holds the state that is about to be
        // replaced.
        write(new AtomicFile(new File(context.getFilesDir(), "calendar.previous.json")), current);
        write(file(context), saved);
        return saved;
    }

    private static void write(AtomicFile source, JSONObject data) throws Exception {
        FileOutputStream output = null;
        try {
            output = source.startWrite();
            output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            source.finishWrite(output);
        } catch (Exception error) {
            if (output != null) source.failWrite(output);
            throw error;
        }
    }

    /**
     * getString throws if the key is absent. The limit is checked against UTF-16 length, and a
     * value that is only whitespace is rejected.
     */
    private static String text(JSONObject item, String key, int limit) throws Exception {
        String value = item.getString(key);
        if (value.trim().isEmpty() || value.length() > limit) throw new Exception("입력 길이를 확인해 주세요: " + key);
        return value;
    }

    private static void require(boolean ok, String message) throws Exception {
        if (!ok) throw new Exception(message);
    }

    /**
     * Any violation throws with a user-facing message. Plans are checked first, and categories
     * must be checked before events because each event's categoryId is looked up in the ids
     * gathered from categories.
     */
    public static void validate(JSONObject data) throws Exception {
        require(data.getInt("version") == 1, "지원하지 않는 백업 버전입니다.");
        validatePlans(data);
        JSONArray categories = data.getJSONArray("categories");
        JSONArray events = data.getJSONArray("events");
        require(categories.length() > 0 && categories.length() <= 100, "종류는 1~100개까지 가능합니다.");
        require(events.length() <= 5000, "일정은 5,000개까지 가능합니다.");
        Set<String> categoryIds = new HashSet<>(), categoryNames = new HashSet<>(), eventIds = new HashSet<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject item = categories.getJSONObject(i);
            String id = text(item, "id", 80), name = text(item, "name", 14);
            // Ids may use only letters, digits, underscore and hyphen. Set.add returns false on a
            // repeat, so duplicate ids fail here.
            require(id.matches("[A-Za-z0-9_-]+") && categoryIds.add(id), "종류 ID가 잘못되었습니다.");
            require(categoryNames.add(name), "중복된 종류 이름입니다.");
            if (item.has("icon")) require(item.getString("icon").matches("exercise|meeting|meal|shower|shopping|health|personal|travel|study|work|home|music|car|star|coffee|camera|gift|heart|wallet|users|beauty|game|sleep|pet"), "아이콘이 잘못되었습니다.");
            if (item.has("emoji")) require(item.getString("emoji").length() <= 24, "이모지는 짧게 입력해 주세요.");
            require(item.getString("color").matches("#[0-9a-fA-F]{6}"), "색상이 잘못되었습니다.");
        }
        Set<String> repeats = new HashSet<>(Arrays.asList("none", "daily", "weekly", "monthly"));
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.getJSONObject(i);
            String id = text(item, "id", 80);
            require(id.matches("[A-Za-z0-9_-]+") && eventIds.add(id), "일정 ID가 잘못되었습니다.");
            text(item, "title", 80);
            // Unlike title, userTitle may be empty.
            if (item.has("userTitle")) require(item.getString("userTitle").length() <= 80, "제목은 80자까지입니다.");
            require(categoryIds.contains(item.getString("categoryId")), "일정 종류가 없습니다.");
            // Malformed date text makes LocalDate.parse throw rather than go through require.
            LocalDate date = LocalDate.parse(item.getString("date"));
            require(date.getYear() >= 1900 && date.getYear() <= 2199, "날짜 범위를 확인해 주세요.");
            require(item.getInt("hour") >= 0 && item.getInt("hour") <= 23, "시각이 잘못되었습니다.");
            require(item.getInt("minute") >= 0 && item.getInt("minute") <= 59, "분이 잘못되었습니다.");
            require(item.getInt("duration") > 0 && item.getInt("duration") <= 1440, "길이는 1분~24시간입니다.");
            require(repeats.contains(item.getString("repeat")), "반복 설정이 잘못되었습니다.");
            if (item.has("endDate")) {
                LocalDate end = LocalDate.parse(item.getString("endDate"));
                int endMinute = item.getInt("endMinute");
                // A span may last up to 366 days. Example: a start of 2024-01-01 allows an end as
                // late as 2025-01-01.
                require(end.getYear() >= 1900 && end.getYear() <= 2199 && !end.isBefore(date) && ChronoUnit.DAYS.between(date, end) <= 366, "종료 날짜를 확인하세요.");
                // endMinute counts minutes from the start of the end day, so 1440 means the next
                // midnight. Example: a single-day event at 22:00 with endMinute 1320 (22:00) is
                // rejected, while 1380 passes.
                require(endMinute >= 0 && endMinute <= 1440 && end.atStartOfDay().plusMinutes(endMinute).isAfter(date.atTime(item.getInt("hour"), item.getInt("minute"))), "종료는 시작보다 뒤여야 합니다.");
                require(item.getString("repeat").equals("none") || end.equals(date), "여러 날 일정은 반복 없이 등록하세요.");
                // An all-day event must run from 00:00 to endMinute 1440.
                if (item.optBoolean("allDay")) require(item.getInt("hour") == 0 && item.getInt("minute") == 0 && endMinute == 1440, "종일 일정 시간을 확인하세요.");
            }
            // The alarm is in minutes: -1 passes the check, and 10080 equals 7 × 24 × 60.
            require(item.getInt("alarm") >= -1 && item.getInt("alarm") <= 10080, "알림 시간을 확인해 주세요.");
            // The weekdays array is required even when the event does not repeat weekly.
            JSONArray weekdays = item.getJSONArray("weekdays");
            Set<Integer> days = new HashSet<>();
            for (int j = 0; j < weekdays.length(); j++) {
                int day = weekdays.getInt(j);
                require(day >= 0 && day <= 6 && days.add(day), "요일 설정이 잘못되었습니다.");
            }
            require(!item.getString("repeat").equals("weekly") || !days.isEmpty(), "반복 요일을 골라 주세요.");
        }
    }

    private static void validatePlans(JSONObject data) throws Exception {
        // Plans are optional, and a document without them skips this check.
        if (!data.has("plans")) return;
        JSONObject plans = data.getJSONObject("plans");
        require(plans.length() <= 3660, "하루 계획 날짜가 너무 많습니다.");
        Iterator<String> dates = plans.keys();
        Set<String> taskIds = new HashSet<>();
        int total = 0;
        while (dates.hasNext()) {
            String key = dates.next();
            LocalDate date = LocalDate.parse(key);
            require(date.getYear() >= 1900 && date.getYear() <= 2199, "계획 날짜를 확인하세요.");
            JSONObject plan = plans.getJSONObject(key);
            // start must fall within a single day, from 0 to 1439 minutes.
            require(plan.getInt("start") >= 0 && plan.getInt("start") < 1440, "하루 시작 시간을 확인하세요.");
            JSONArray tasks = plan.getJSONArray("tasks");
            total += tasks.length();
            // total accumulates across dates, so the 10000 limit covers all days together. Task
            // ids must also be unique across every date.
            require(tasks.length() <= 100 && total <= 10000, "하루 100개, 전체 10000개까지 가능합니다.");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                String id = text(task, "id", 80);
                require(id.matches("[A-Za-z0-9_-]+") && taskIds.add(id), "할 일 ID가 잘못되었습니다.");
                text(task, "title", 80);
                require(task.getInt("duration") > 0 && task.getInt("duration") <= 1440, "할 일 길이는 1분~24시간입니다.");
                boolean done = task.getBoolean("done");
                // finishedAt is allowed only on a done task, and it must fall between that task's
                // start and 1440.
                if (task.has("finishedAt")) require(done && task.getInt("finishedAt") >= task.getInt("start") && task.getInt("finishedAt") <= 1440, "완료 시각을 확인하세요.");
                // A task's start is read only in these cases; otherwise it is neither required nor
                // checked.
                if (plan.optBoolean("fixedSlots", false)) require(task.getInt("start") >= 0 && task.getInt("start") <= 200000, "시작 시각을 확인하세요.");
                if (done) require(task.getInt("start") >= 0 && task.getInt("start") <= 200000, "완료 시각을 확인하세요.");
            }
        }
    }

    /**
     * Linear scan of events; returns null when no id matches.
     */
    public static JSONObject event(JSONObject data, String id) throws JSONException {
        JSONArray items = data.getJSONArray("events");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("id").equals(id)) return item;
        }
        return null;
    }

    /**
     * An unknown id falls back to the first category. validate requires at least one category, so
     * index 0 exists for validated data.
     */
    public static JSONObject category(JSONObject data, String id) throws JSONException {
        JSONArray items = data.getJSONArray("categories");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("id").equals(id)) return item;
        }
        return items.getJSONObject(0);
    }
}
