/*
 * Stand-in for the home screen (launcher) that hosts the widget; the real one is a host program
 * that can't be had here. It runs under Robolectric: it binds a widget id and sends
 * APPWIDGET_UPDATE with size options as a launcher does, fills the month grid and the agenda from
 * their RemoteViewsServices, prints what every view shows, taps views as a user would and writes a
 * PNG of the widget.
 *
 * Start: mvn -B -ntp -q test -Dtest=HomeScreen [-Dcalendar=calendar.json] [-Dtaps=widget_next,2027-01-05,agenda:0] [-Dpng=target/widget.png]
 */
package home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.lorrario.calendar.CalendarWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreen.Host.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeScreen {
    /**
     * The home screen keeps a host view per widget id and applies each update there, on its own
     * main thread, whichever thread sent it.
     */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        final Map<Integer, AppWidgetHostView> views = new HashMap<>();

        @Implementation
        @Override
        protected void updateAppWidget(int id, RemoteViews remoteViews) {
            Runnable apply = () -> {
                AppWidgetHostView host = views.computeIfAbsent(id, key -> new AppWidgetHostView(RuntimeEnvironment.getApplication()));
                host.removeAllViews();
                host.addView(remoteViews.apply(RuntimeEnvironment.getApplication(), host));
            };
            if (Looper.myLooper() == Looper.getMainLooper()) apply.run();
            else new Handler(Looper.getMainLooper()).post(apply);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /** Binds the id to CalendarWidget with a launcher's size options and sends APPWIDGET_UPDATE. */
    public void place(int id, int widthDp, int heightDp) throws Exception {
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Collections.singletonList(new SizeF(widthDp, heightDp))));
        ComponentName provider = new ComponentName(app, CalendarWidget.class);
        manager.bindAppWidgetIdIfAllowed(id, provider, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        settle();
    }

    /** Removes a widget as the launcher and the system do: APPWIDGET_DELETED, then APPWIDGET_DISABLED after the last. */
    public void remove(int id) throws Exception {
        ReflectionHelpers.<Map<Integer, ?>>getField(Shadow.extract(manager), "widgetInfos").remove(id);
        ((Host) Shadow.extract(manager)).views.remove(id);
        ComponentName provider = new ComponentName(app, CalendarWidget.class);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (manager.getAppWidgetIds(provider).length == 0) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        }
        settle();
    }

    /** Runs the main looper and waits for the app's own background work, as time passing would. */
    public void settle() throws Exception {
        for (boolean waited = true; waited; ) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("calendar-") && thread.isAlive()) {
                    thread.join(20_000);
                    waited = true;
                }
            }
        }
    }

    public View widget(int id) {
        return ((Host) Shadow.extract(manager)).views.get(id);
    }

    /** The rows that the list view's RemoteViewsService serves, each applied as a view. */
    public List<View> rows(int id, int listId) {
        // The adapter that the last update set, whether or not its service has connected yet.
        RemoteViewsAdapter adapter = ReflectionHelpers.getField(widget(id).findViewById(listId), "mRemoteAdapter");
        Intent intent = adapter.getRemoteViewsServiceIntent();
        RemoteViewsService service = (RemoteViewsService) Robolectric
                .buildService(serviceClass(intent), intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews item = factory.getViewAt(i);
            // What the host's adapter marks on every item, so that its fill-in intents apply.
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(item.apply(app, new FrameLayout(app)));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RemoteViewsService> serviceClass(Intent intent) {
        try {
            return (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps a view id name ("widget_next"), a grid date ("2027-01-05") or an agenda row ("agenda:0"),
     * and returns the broadcasts and activity intents that it led to, in order.
     */
    public List<Intent> tap(int id, String target) throws Exception {
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        shadowOf(app).clearNextStartedActivities();
        View root = widget(id);
        if (target.matches("\\d{4}-\\d{2}-\\d{2}")) {
            for (View row : rows(id, res("widget_grid"))) {
                for (int day = 0; day < 7; day++) {
                    View cell = row.findViewById(res("week_day" + day));
                    CharSequence description = cell.getContentDescription();
                    if (description != null && description.toString().startsWith(target)) fillIn(root, "widget_grid", row, cell);
                }
            }
        } else if (target.startsWith("agenda:")) {
            View row = rows(id, res("widget_agenda")).get(Integer.parseInt(target.substring(7)));
            fillIn(root, "widget_agenda", row, row.findViewById(res("live_row")));
        } else {
            root.findViewById(res(target)).performClick();
        }
        settle();
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        sent = sent.subList(broadcasts, sent.size());
        for (Intent activity; (activity = shadowOf(app).getNextStartedActivity()) != null; ) sent.add(activity);
        return sent;
    }

    /**
     * Taps a served row as the host does: the row sits in the widget's list view, whose template
     * PendingIntent is sent with the tapped view's fill-in intent.
     */
    private void fillIn(View root, String listName, View row, View target) {
        AdapterView<?> list = root.findViewById(res(listName));
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, list, "addViewInLayout",
                ClassParameter.from(View.class, row), ClassParameter.from(int.class, -1),
                ClassParameter.from(ViewGroup.LayoutParams.class, new AbsListView.LayoutParams(-1, -2)));
        if (target.hasOnClickListeners()) target.performClick();
        else list.performItemClick(target, 0, 0);
    }

    public int res(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** What a view shows: each visible text and content description, one per line. */
    public static String shows(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) out.append('[').append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(shows(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private void print(int id) {
        System.out.println("== widget\n" + shows(widget(id)));
        System.out.println("== month grid");
        for (View row : rows(id, res("widget_grid"))) System.out.print(shows(row));
        System.out.println("== agenda");
        for (View row : rows(id, res("widget_agenda"))) System.out.print(shows(row));
    }

    private void png(int id, String path) throws Exception {
        View view = widget(id);
        int width = Math.round(360 * app.getResources().getDisplayMetrics().density);
        int height = Math.round(760 * app.getResources().getDisplayMetrics().density);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        try (FileOutputStream out = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== png " + new File(path).getAbsolutePath());
    }

    @Test
    public void run() throws Exception {
        String calendar = System.getProperty("calendar", "");
        if (!calendar.isEmpty()) Files.copy(Paths.get(calendar), new File(app.getFilesDir(), "calendar.json").toPath());
        int id = 1;
        place(id, 360, 760);
        print(id);
        for (String target : System.getProperty("taps", "").split(",")) {
            if (target.isEmpty()) continue;
            System.out.println("== tap " + target);
            for (Intent sent : tap(id, target)) System.out.println("-> " + sent + " " + sent.getExtras());
            print(id);
        }
        png(id, System.getProperty("png", "target/widget.png"));
    }
}
