/*
 * Runs the UI release cycle against a local server that publishes a folder, seeded from the
 * bundled assets, as a signed release. A check stages the release and the next start of the app
 * screen applies it. A start that never reports ready is rolled back, and its version is refused
 * from then on. A forged signature, an altered archive or an out-of-range widget.json stages
 * nothing.
 */
package com.lorrario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import home.HomeScreen;
import server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Host.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReleaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final HomeScreen home = new HomeScreen();
    final SharedPreferences prefs = home.app.getSharedPreferences("ui_updates", 0);
    UiUpdates updates;
    Path ui;

    @Before
    public void serve() throws Exception {
        Fixtures.freshProcess();
        StubServer.start();
        ui = folder.getRoot().toPath();
        // Starting from the bundled files means a published release differs from the bundle only
        // where a test writes a file.
        for (String name : UiUpdates.FILES) Files.copy(Paths.get("src/main/assets", name), ui.resolve(name));
        updates = new UiUpdates(home.app);
    }

    private void publish(int version, String widgetJson) throws Exception {
        Files.write(ui.resolve("widget.json"), widgetJson.getBytes(StandardCharsets.UTF_8));
        // widget.json is written first because release reads the folder.
        StubServer.release(ui, version);
    }

    private void check() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        updates.check(true, done::countDown);
        // The check completes off the test thread, so the latch holds the test until the callback
        // runs and fails it after 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** A start of the app screen, which applies a staged release. */
    private WebView start() {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void signedReleaseIsStagedAppliedAtNextStartAndItsStyleReachesTheWidget() throws Exception {
        Files.write(ui.resolve("index.html"), "<p>v34</p>".getBytes(StandardCharsets.UTF_8));
        publish(34, "{\"calendar\":{\"weekStart\":1}}");
        check();
        // The release is staged but not yet live: the version stays BUNDLED_VERSION until a start
        // applies it.
        assertTrue(new JSONObject(updates.status()).getBoolean("staged"));
        assertEquals("홈에서 적용할 준비 완료", new JSONObject(updates.status()).getString("message"));
        assertEquals(UiUpdates.BUNDLED_VERSION, updates.version());
        WebView web = start();
        // The apply step in onCreate has made 34 live, and index.html is now served from it.
        assertEquals(34, updates.version());
        assertEquals("<p>v34</p>", new String(UiUpdates.read(shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, MainActivity.ORIGIN + "index.html").getData(), 100), StandardCharsets.UTF_8));
        home.place(1, 320, 600);
        // weekStart 1 from the release's widget.json moves the widget's first weekday one day past
        // Sunday.
        assertEquals("월\n화\n수\n목\n금\n토\n일\n", HomeScreen.shows(home.widget(1).findViewById(home.res("widget_weekdays_row"))));
    }

    @Test
    public void launchThatNeverReachedReadyRollsBackAndThatVersionIsNeverStagedAgain() throws Exception {
        publish(34, "{}");
        check();
        // This start applies 34 and leaves the launch pending, since nothing calls ready.
        start();
        assertEquals(34, updates.version());
        start();
        // At the next start, recover finds the mark still set, rolls back to the bundled UI and
        // records 34 as rejected.
        assertEquals(UiUpdates.BUNDLED_VERSION, updates.version());
        assertEquals(34, prefs.getInt("rejected", 0));
        check();
        // The same release is found on the server again but is not staged.
        assertEquals(0, prefs.getInt("staged", 0));
    }

    @Test
    public void badSignatureWrongHashOrBadStyleStagesNothing() throws Exception {
        publish(35, "{}");
        JSONObject signed = new JSONObject(new String(StubServer.files.get("/release.json"), StandardCharsets.UTF_8));
        publish(36, "{}");
        JSONObject other = new JSONObject(new String(StubServer.files.get("/release.json"), StandardCharsets.UTF_8));
        // Release 36's manifest now carries release 35's signature.
        StubServer.files.put("/release.json", other.put("signature", signed.getString("signature")).toString().getBytes(StandardCharsets.UTF_8));
        check();
        publish(36, "{}");
        // The manifest is correct, but its archive bytes no longer match.
        StubServer.files.put("/releases/ui-36.zip", "not the release".getBytes(StandardCharsets.UTF_8));
        check();
        // A weekStart of 7 is past WidgetStyle's range of 0 to 6, so validation refuses the
        // release.
        publish(36, "{\"calendar\":{\"weekStart\":7}}");
        check();
        assertEquals(0, prefs.getInt("staged", 0));
        assertEquals("연결되지 않아 현재 화면을 유지해요", new JSONObject(updates.status()).getString("message"));
        // No unpacked copy of 36 is left behind.
        assertTrue(!new File(home.app.getFilesDir(), "ui-releases/v36").exists());
    }
}
