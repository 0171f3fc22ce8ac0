/*
 * Drives MainActivity the way its page would, through the "app" bridge taken from the shadow
 * WebView. The tests check launch extras across a new intent, file serving from the active
 * release, the launch-pending mark, revision-checked saves with a widget redraw, and a toggle
 * against the shown timeline. Each test first clears process-wide state through
 * Fixtures.freshProcess.
 */
package com.lorrario.calendar;

import static com.lorrario.calendar.Fixtures.data;
import static com.lorrario.calendar.Fixtures.event;
import static com.lorrario.calendar.Fixtures.task;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import home.HomeScreen;

import java.io.InputStream;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Host.class)
public class AppScreenTest {
    static final String DAY = "2030-03-04";
    final HomeScreen home = new HomeScreen();
    ActivityController<MainActivity> screen;

    @Before
    public void freshProcess() {
        Fixtures.freshProcess();
    }

    private MainActivity.Bridge open(Intent intent) {
        // setup runs create, start and resume, so the page is loaded and the bridge is registered
        // before the bridge is fetched.
        screen = Robolectric.buildActivity(MainActivity.class, intent.setClass(home.app, MainActivity.class)).setup();
        return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("app");
    }

    private WebView web() {
        // setContentView(web) places the WebView at child 0 of the content frame.
        return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static JSONObject value(String answer) throws Exception {
        return new JSONObject(answer).getJSONObject("value");
    }

    @Test
    public void widgetActionsReachThePageAndItsFilesComeFromTheActiveRelease() throws Exception {
        MainActivity.Bridge bridge = open(new Intent("OPEN_EVENT").putExtra("date", DAY).putExtra("eventId", "e1"));
        JSONObject launch = value(bridge.launch());
        assertEquals("OPEN_EVENT", launch.getString("action"));
        assertEquals(DAY, launch.getString("date"));
        assertEquals("e1", launch.getString("eventId"));
        // The new intent goes through onNewIntent, so the same bridge now reports the new action;
        // start 630, which is 10:30 in minutes, arrives as an int.
        screen.newIntent(new Intent(home.app, MainActivity.class).setAction("ADD_DAY_TASK").putExtra("date", DAY).putExtra("start", 630));
        launch = value(bridge.launch());
        assertEquals("ADD_DAY_TASK", launch.getString("action"));
        assertEquals(630, launch.getInt("start"));
        assertEquals(MainActivity.ORIGIN + "index.html", shadowOf(web()).getLastLoadedUrl());
        // No release has been applied in a fresh run, so app.js is served byte for byte from the
        // bundled asset.
        try (InputStream served = shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), MainActivity.ORIGIN + "app.js").getData();
             InputStream bundled = home.app.getAssets().open("app.js")) {
            assertArrayEquals(UiUpdates.read(bundled, 100_000), UiUpdates.read(served, 100_000));
        }
        // A name that the active release can't open gives null from serve.
        assertNull(shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), MainActivity.ORIGIN + "holidays.json"));
        SharedPreferences updates = home.app.getSharedPreferences("ui_updates", 0);
        // launching() set this mark in onCreate, and ready() clears it.
        assertTrue(updates.getBoolean("launchPending", false));
        bridge.ready();
        assertFalse(updates.getBoolean("launchPending", true));
    }

    @Test
    public void goodSaveBumpsTheRevisionAndRedrawsTheWidgetWhileABadOneWritesNothing() throws Exception {
        // Puts widget 1 on the home screen at 320 by 600 so that its redraw can be read after
        // settle.
        home.place(1, 320, 600);
        MainActivity.Bridge bridge = open(new Intent("ADD_EVENT"));
        JSONObject data = value(bridge.data());
        data.getJSONArray("events").put(event("e1", "", LocalDate.now().toString(), 540, 60));
        // The empty title fails validation and nothing is written, so the revision stays at the
        // defaults' 0.
        assertEquals("입력 길이를 확인해 주세요: title", new JSONObject(bridge.save(data.toString())).getString("error"));
        assertEquals(0, Store.read(home.app).getInt("revision"));
        data.getJSONArray("events").getJSONObject(0).put("title", "회의");
        // data still carries revision 0, so the first good save returns 1 and sending the same
        // object again is refused as stale.
        assertEquals(1, value(bridge.save(data.toString())).getInt("revision"));
        assertEquals("다른 변경이 있습니다. 화면을 다시 열어 주세요.", new JSONObject(bridge.save(data.toString())).getString("error"));
        home.settle();
        TextView day = home.widget(1).findViewById(home.res("widget_day"));
        // After settle, the widget's day line counts the one saved event.
        assertTrue(day.getText().toString().endsWith("일정 1개"));
    }

    @Test
    public void toggleFromThePageMarksTheTaskDoneWhereItWasShown() throws Exception {
        // Stored directly with false, outside the bridge, so the page finds a plan starting at
        // 540.
        Store.save(home.app, data(new JSONObject[]{event("e1", "회의", DAY, 540, 60)}, DAY, 540, task("t1", "보고서", 30)), false);
        MainActivity.Bridge bridge = open(new Intent("OPEN_TASK").putExtra("date", DAY).putExtra("taskId", "t1"));
        // Row 1 is the task: the event fills 540–600, and the 30-minute task packs right after it.
        JSONObject shown = new JSONObject(bridge.timeline(DAY)).getJSONArray("value").getJSONObject(1);
        assertEquals(600, shown.getInt("start"));
        JSONObject task = value(bridge.toggle(DAY, "t1")).getJSONObject("plans").getJSONObject(DAY).getJSONArray("tasks").getJSONObject(0);
        assertTrue(task.getBoolean("done"));
        // The stored start is the same 600 that the timeline showed.
        assertEquals(600, task.getInt("start"));
    }
}
