/*
 * Hosts the calendar UI in a WebView and links it to the stored data and the widget. Requests
 * under ORIGIN are answered by serve from whichever UI release UiUpdates has made active, so
 * onCreate runs recover, apply and launching before it loads the page. The page calls back through
 * Bridge to read the launching intent, read or save data, build a day timeline, toggle tasks and
 * start update or holiday checks. Calls that change data redraw the widget, and background work
 * reaches the page through notifyPage.
 */
package com.lorrario.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app screen: a WebView that shows the UI release UiUpdates serves, with a bridge named "app"
 * to the stored data. Every widget action lands here.
 */
public final class MainActivity extends Activity {
    /**
     * serve answers only URLs with this prefix; any other URL gets null and is left to the
     * WebView.
     */
    static final String ORIGIN = "https://app.calendar.local/";
    private UiUpdates updates;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updates = new UiUpdates(this);
        // A launch that never reached ready rolls back first; a staged release goes live at start.
        updates.recover();
        updates.apply();
        // Marks this start as pending until the page calls ready; recover at the next start acts
        // on a mark that is still set.
        updates.launching();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return serve(url);
            }
        });
        // Bridge methods run on a WebView background thread, not on the UI thread.
        web.addJavascriptInterface(new Bridge(), "app");
        setContentView(web);
        web.loadUrl(ORIGIN + "index.html");
        // When the check completes, notifyPage lets the page read updateStatus again.
        updates.check(false, this::notifyPage);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the held intent so that Bridge.launch, which reads getIntent, reports this
        // action and its extras; the page's onLaunch hook is then asked to read it again.
        setIntent(intent);
        web.evaluateJavascript("window.onLaunch && onLaunch()", null);
    }

    /** Answers the page's own files from the active UI release; anything else is not served. */
    WebResourceResponse serve(String url) {
        if (!url.startsWith(ORIGIN)) return null;
        // Only the last path segment counts, so ORIGIN + "a/app.js" is served as app.js.
        String name = Uri.parse(url).getLastPathSegment();
        try {
            // Any extension other than .html, .css, .js or .json is labelled as a woff2 font.
            String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
                    : name.endsWith(".js") ? "application/javascript" : name.endsWith(".json") ? "application/json" : "font/woff2";
            return new WebResourceResponse(type, "UTF-8", updates.open(name));
        } catch (Exception e) {
            // A name the active release cannot open ends here as null, as the tests show for
            // holidays.json.
            return null;
        }
    }

    private void notifyPage() {
        // evaluateJavascript needs the UI thread, and this method is called from update and
        // holiday completions.
        runOnUiThread(() -> web.evaluateJavascript("window.onStatus && onStatus()", null));
    }

    /** Each call answers {"value": …} or {"error": message}. */
    final class Bridge {
        private final Context context = MainActivity.this;

        /**
         * A failing call becomes {"error": message}; String.valueOf writes a null message as
         * "null".
         */
        private String answer(Callable<Object> work) {
            JSONObject out = new JSONObject();
            try {
                try {
                    out.put("value", work.call());
                } catch (Exception e) {
                    out.put("error", String.valueOf(e.getMessage()));
                }
            } catch (JSONException ignored) {
            }
            return out.toString();
        }

        @JavascriptInterface
        public String launch() {
            Intent intent = getIntent();
            // org.json drops a key whose value is null, so an absent string extra is missing from
            // the answer, while an absent start reads -1.
            return answer(() -> new JSONObject().put("action", intent.getAction())
                    .put("date", intent.getStringExtra("date"))
                    .put("eventId", intent.getStringExtra("eventId"))
                    .put("taskId", intent.getStringExtra("taskId"))
                    .put("start", intent.getIntExtra("start", -1)));
        }

        @JavascriptInterface
        public String data() {
            return answer(() -> Store.read(context));
        }

        @JavascriptInterface
        public String save(String json) {
            return answer(() -> {
                // With true, the tests show that a save whose revision is no longer current is
                // refused, and that a successful save comes back with its revision raised by one.
                JSONObject saved = Store.save(context, new JSONObject(json), true);
                // Reached only after save returns, so a refused save leaves the widget as it was.
                CalendarWidget.refresh(context);
                return saved;
            });
        }

        @JavascriptInterface
        public String timeline(String date) {
            return answer(() -> {
                JSONArray rows = new JSONArray();
                // A malformed date makes LocalDate.parse throw, and answer reports that as an
                // error.
                for (DayPlanner.Block block : DayPlanner.timeline(Store.read(context), LocalDate.parse(date))) {
                    rows.put(new JSONObject().put("start", block.start).put("end", block.end)
                            .put("fixed", block.fixed).put("item", block.item));
                }
                return rows;
            });
        }

        @JavascriptInterface
        public String toggle(String date, String taskId) {
            return answer(() -> {
                DayPlanner.toggle(context, date, taskId);
                CalendarWidget.refresh(context);
                return Store.read(context);
            });
        }

        @JavascriptInterface
        public void ready() {
            updates.ready();
        }

        @JavascriptInterface
        public String updateStatus() {
            return updates.status();
        }

        @JavascriptInterface
        public void checkUpdate() {
            updates.check(true, MainActivity.this::notifyPage);
        }

        @JavascriptInterface
        public String holidays() {
            return Holidays.snapshot(context);
        }

        @JavascriptInterface
        public void refreshHolidays(int year) {
            // The completion redraws the widget before it tells the page.
            Holidays.ensure(context, year, true, () -> {
                CalendarWidget.refresh(context);
                notifyPage();
            });
        }
    }
}
