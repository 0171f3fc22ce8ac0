package com.lorrario.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget's look, read from the UI's widget.json: numbers under "calendar" held to their
 * bounds, "#rrggbb" strings under "colors" and texts under "labels", each with a fallback.
 */
final class WidgetStyle {
    private static final String[] KEYS = {"weekStart", "previewLimit", "eventGap", "weekBottom", "eventTextSize"};
    // fallback, min and max for each of KEYS; weekStart 0 is Sunday, gaps are dp, the size is sp.
    private static final float[][] BOUNDS = {{0, 0, 6}, {3, 0, 4}, {2, 0, 8}, {6, 0, 16}, {10, 8, 14}};
    private static final String COLOR = "#[0-9a-fA-F]{6}";

    private final JSONObject config;

    WidgetStyle(JSONObject config) {
        this.config = config;
    }

    static WidgetStyle load(Context context) {
        return new WidgetStyle(new UiUpdates(context).config());
    }

    float n(String section, String key, float fallback, float min, float max) {
        JSONObject values = config.optJSONObject(section);
        double value = values == null ? fallback : values.optDouble(key, fallback);
        return (float) Math.max(min, Math.min(max, Double.isNaN(value) ? fallback : value));
    }

    private float calendar(int key) {
        return n("calendar", KEYS[key], BOUNDS[key][0], BOUNDS[key][1], BOUNDS[key][2]);
    }

    int color(String key, int fallback) {
        JSONObject colors = config.optJSONObject("colors");
        String value = colors == null ? "" : colors.optString(key);
        return value.matches(COLOR) ? Color.parseColor(value) : fallback;
    }

    String label(String key, String fallback) {
        JSONObject labels = config.optJSONObject("labels");
        String value = labels == null ? "" : labels.optString(key);
        return value.trim().isEmpty() ? fallback : value;
    }

    int weekStart() {
        return (int) calendar(0);
    }

    int previewLimit() {
        return (int) calendar(1);
    }

    float eventGap() {
        return calendar(2);
    }

    float weekBottom() {
        return calendar(3);
    }

    float eventTextSize() {
        return calendar(4);
    }

    /** One 6dp dot per item, in its category's colour. */
    Bitmap dots(Context context, JSONObject data, List<JSONObject> items) throws JSONException {
        int size = Math.max(1, Math.round(6 * context.getResources().getDisplayMetrics().density));
        Bitmap image = Bitmap.createBitmap(Math.max(1, items.size()) * size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < items.size(); i++) {
            paint.setColor(Color.parseColor(Store.category(data, items.get(i).optString("categoryId")).getString("color")));
            canvas.drawCircle(i * size + size / 2f, size / 2f, size / 3f, paint);
        }
        return image;
    }

    /**
     * Refuses a widget.json whose known values are of the wrong kind or out of range, so that a
     * release cannot stage a style the widget would only clamp or ignore.
     */
    static void validate(JSONObject config) throws Exception {
        JSONObject calendar = config.has("calendar") ? config.getJSONObject("calendar") : new JSONObject();
        for (int i = 0; i < KEYS.length; i++) {
            if (!calendar.has(KEYS[i])) continue;
            Object value = calendar.get(KEYS[i]);
            if (!(value instanceof Number) || ((Number) value).doubleValue() < BOUNDS[i][1]
                    || ((Number) value).doubleValue() > BOUNDS[i][2]) throw new Exception("widget.json: " + KEYS[i]);
        }
        JSONObject colors = config.has("colors") ? config.getJSONObject("colors") : new JSONObject();
        for (Iterator<String> keys = colors.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!(colors.get(key) instanceof String) || !colors.getString(key).matches(COLOR)) throw new Exception("widget.json: " + key);
        }
        JSONObject labels = config.has("labels") ? config.getJSONObject("labels") : new JSONObject();
        for (Iterator<String> keys = labels.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!(labels.get(key) instanceof String) || labels.getString(key).length() > 40) throw new Exception("widget.json: " + key);
        }
    }
}
