package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.RadioServer;

/**
 * Drives a playlist screen as a person does, under Robolectric: opens it from the home screen,
 * taps rows, buttons, options and context-menu entries, and reads what shows. What the screen
 * starts or binds runs as the system would run it: each IntentService intent (the playlist
 * managers) is handled by a fresh instance on the test thread, every other service (AudioService)
 * is one instance that gets the started intents and answers binds with its own binder.
 * MediaPlayer's shadow plays every data source as an hour-long stream. The radio screens' stations
 * (the stand-in server, stubs.RadioServer) run on the given ports for each test.
 * Use it as a rule: {@code @Rule public final ScreenTestSupport screen = new ScreenTestSupport(STATION_PORTS);}
 */
public class ScreenTestSupport extends ExternalResource {

    /** The ports of the radio screens' track files, http://localhost:1800N/stream. */
    public static final int[] STATION_PORTS = {18001, 18002, 18003};
    /** The action of the screens' bind intent: it only binds, so it is not a start request. */
    private static final String BIND_ACTION = "com.pritafen.japanesemeditationmusic.audio.action.START";

    public final Application app = RuntimeEnvironment.getApplication();
    private final int[] stationPorts;
    private final List<RadioServer> stations = new ArrayList<>();
    private final List<HttpServer> notFoundServers = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** What asset() registered: the bundled files' durations; other sources play for an hour. */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> assets = new HashMap<>();
    private ActivityController<? extends Activity> controller;

    public ScreenTestSupport(int... stationPorts) {
        this.stationPorts = stationPorts;
    }

    @Override
    protected void before() throws IOException, InterruptedException {
        // Another test run on this machine may hold the fixed ports: all are let go and taken
        // again until this run has them all.
        long deadline = System.currentTimeMillis() + 120000;
        for (int i = 0; i < stationPorts.length; i++) {
            int toneHz = 440 + 110 * i;
            try {
                stations.add(new RadioServer(stationPorts[i], 32, "Tone " + toneHz + " Hz", toneHz));
            } catch (BindException e) {
                closeStations();
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100 + (long) (Math.random() * 400));
                i = -1;
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ComponentName audioService = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioService,
                service(AudioService.class).onBind(new Intent().setComponent(audioService)));
    }

    @Override
    protected void after() {
        try {
            if (controller != null && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
        } finally {
            closeStations();
            for (HttpServer server : notFoundServers) {
                server.stop(0);
            }
        }
    }

    private void closeStations() {
        for (RadioServer station : stations) {
            try {
                station.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        stations.clear();
    }

    /**
     * Replaces the station on the port by a server that answers 404 to every path; the returned
     * list gets each path asked for.
     */
    public List<String> answerNotFound(int port) throws IOException, InterruptedException {
        for (RadioServer station : stations) {
            if (station.getPort() == port) {
                station.close();
            }
        }
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = null;
        for (long deadline = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        notFoundServers.add(server);
        return requests;
    }

    /** The one instance of a (non-IntentService) service, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return (S) service.get();
    }

    /** Taps the screen's title on the home screen, and opens and shows what that starts. */
    public Activity open(int titleRes) throws ClassNotFoundException {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = (ListView) home.get().findViewById(R.id.screens);
        String title = app.getString(titleRes);
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller.get();
    }

    /** Leaves the screen (back), and lets what its stop started run. */
    public void close() {
        controller.pause().stop().destroy();
        settle();
    }

    public Activity screen() {
        return controller.get();
    }

    /** Runs the main looper and every service request until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!BIND_ACTION.equals(intent.getAction())) {
                run(intent);
            }
        }
        throw new IllegalStateException("the screen never settles");
    }

    /** Lets the time pass (playback, polling, blinking), then settles. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Settles until the condition holds, as background work (track-info lookups) finishes. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            settle();
        }
    }

    private void run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker.get(), intent);
                worker.destroy();
            } else {
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /** The row's view; the list is scrolled to it first, as a person scrolls to a row. */
    public View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not shown", holder);
        return holder.itemView;
    }

    /** The titles of the rows shown. */
    public List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    public void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Opens the row's context menu, as a long press does, and picks the entry with this title. */
    public void contextMenu(int position, int entryTitleRes) {
        ContextMenu menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(entryTitleRes).contentEquals(menu.getItem(i).getTitle())) {
                screen().onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + app.getString(entryTitleRes));
    }

    /** Long-presses the row for Track info and waits for the lookup's info dialog. */
    public void trackInfo(int position) throws InterruptedException {
        contextMenu(position, R.string.audio_context_menu_track_info);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.title_text) != null);
    }

    public Menu optionsMenu() {
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options-menu entry (in a submenu too) that the menu shows. */
    public void menu(int itemId) {
        Menu menu = optionsMenu();
        boolean shown = false;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            shown |= item.isVisible() && (item.getItemId() == itemId
                    || item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null);
        }
        assertTrue("menu entry not shown", shown);
        menu.performIdentifierAction(itemId, 0);
        settle();
    }

    /** Taps Up, the arrow at the toolbar's start. */
    public void up() {
        Toolbar toolbar = (Toolbar) screen().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no Up in the toolbar");
    }

    public void click(int viewId) {
        View view = screen().findViewById(viewId);
        assertTrue("not shown", view.isShown());
        view.performClick();
        settle();
    }

    public boolean isShown(int viewId) {
        return screen().findViewById(viewId).isShown();
    }

    public String text(int viewId) {
        return ((TextView) screen().findViewById(viewId)).getText().toString();
    }

    /** The dialog on show, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on show. */
    public void pressDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** A text in the dialog on show, "" when it is hidden. */
    public String dialogText(int viewId) {
        TextView view = (TextView) dialog().findViewById(viewId);
        return view.isShown() ? view.getText().toString() : "";
    }

    public Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Turns the device: the screen is recreated in the other orientation. */
    public void rotate() {
        Configuration config = new Configuration(screen().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        settle();
    }

    /** The tags asset() registers, in its argument order. */
    private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR};

    /**
     * Audio screens: tells the shadows what a device decodes from a bundled file: its duration to
     * MediaPlayer's and its tags (title, artist, album, year; none for a file without tags, null
     * for one it lacks) to MediaMetadataRetriever's. AudioService and the track-info lookup open
     * the file with openFd, a new descriptor each time on the resource APK at the file's offset,
     * so a source is known by that offset.
     */
    public void asset(String path, int durationMillis, String... tags) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            assets.put(source, new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] != null) {
                    ShadowMediaMetadataRetriever.addMetadata(source, TAG_KEYS[i], tags[i]);
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> assets.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(3600000, 0)));
    }

    /**
     * Audio screens: the external storage is mounted, as on a device, and the app may or may not
     * (yet) write the system settings and the external storage, which setting a ringtone needs.
     */
    public void ringtonePermissions(boolean writeSettings, boolean writeStorage) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (writeStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
