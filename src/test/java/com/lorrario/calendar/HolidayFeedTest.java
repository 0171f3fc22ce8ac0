/*
 * Checks the holiday feed against a local test server that is started before each test. Picking a
 * date on the widget fetches that year's feed, saves it as a file and shows the day's names. A
 * feed that holds another year's date is refused, and after that, forced refreshes wait until the
 * last attempt is old enough.
 */
package com.lorrario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import home.HomeScreen;
import server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Host.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HolidayFeedTest {
    final HomeScreen home = new HomeScreen();
    final LocalDate childrensDay = LocalDate.of(2025, 5, 5);

    @Before
    public void serve() throws Exception {
        Fixtures.freshProcess();
        StubServer.start();
    }

    @Test
    public void feedYearIsFetchedNormalizedSavedAndTheWidgetRedrawn() throws Exception {
        home.place(1, 320, 600);
        // The widget's own select broadcast for 2025-05-05 leads to the 2025 feed being fetched;
        // settle waits for the fetch and the redraw.
        home.app.sendBroadcast(new Intent(home.app, CalendarWidget.class).setAction("com.lorrario.calendar.WIDGET_SELECT")
                .putExtra("widgetId", 1).putExtra("date", childrensDay.toString()));
        home.settle();
        // Two holidays on one day are shown joined with " · ".
        assertEquals("어린이날 · 부처님오신날", ((TextView) home.widget(1).findViewById(home.res("widget_holiday"))).getText().toString());
        assertTrue(new File(home.app.getFilesDir(), "holidays-2025.json").exists());
        // The feed's kind-2 day is not a holiday.
        assertEquals("", Holidays.title(home.app, LocalDate.of(2025, 5, 8)));
    }

    @Test
    public void badFeedIsKeptOutAndRefreshesAreThrottled() throws Exception {
        byte[] good = StubServer.files.get("/2025.json");
        JSONArray bad = new JSONArray(new String(good, StandardCharsets.UTF_8));
        // One entry dated 2024 makes the whole 2025 feed refused, so neither memory nor file holds
        // the year.
        bad.getJSONObject(0).put("date", "2024-01-01");
        StubServer.files.put("/2025.json", bad.toString().getBytes(StandardCharsets.UTF_8));
        Holidays.ensure(home.app, 2025, true, null);
        home.settle();
        assertNull(Holidays.year(home.app, 2025));
        assertFalse(new File(home.app.getFilesDir(), "holidays-2025.json").exists());
        StubServer.files.put("/2025.json", good);
        // Right after the failed attempt, even a forced ensure fetches nothing, although the feed
        // is good again.
        Holidays.ensure(home.app, 2025, true, null);
        home.settle();
        assertNull(Holidays.year(home.app, 2025));
        // Moving the last attempt 16 seconds back lets the next forced ensure fetch.
        home.app.getSharedPreferences("holiday_sync", 0).edit().putLong("attempt:2025", System.currentTimeMillis() - 16_000).commit();
        Holidays.ensure(home.app, 2025, true, null);
        home.settle();
        assertEquals("어린이날 · 부처님오신날", Holidays.title(home.app, childrensDay));
    }
}
