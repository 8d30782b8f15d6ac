/*
 * Runs each audio screen as a user would: opened from the launcher, driven by clicks, menus and
 * track context menus, with Host delivering the services each action starts. setUp routes plain
 * HTTP through a proxy setting that points at a StreamServer on a free port. It also registers
 * title, artist and album tags for the two asset tracks. Every helper that acts on the screen
 * calls pump() afterwards, so checks see the state once the player, the cache and the started
 * services have finished. open() can be called again to get a fresh screen while the Host's player
 * keeps its state.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/**
 * The jobs of every audio screen in the build, each screen opened from the launcher, with
 * Robolectric as the {@link Host}, which also reads the asset tracks' tags. The placeholder playlists' server
 * (127.0.0.1:8000) is reached through an HTTP proxy setting that points at a stand-in server on a
 * free port. {@code -Dscreens=Audio257526,...} narrows the screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    private static final String P = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";
    /**
     * The order must match the launcher's list, because open() clicks the position of the screen
     * in this array.
     */
    private static final String[] SCREENS = {"Audio257526", "Audio257528", "Audio257534", "Audio257548",
        "Audio258533", "Audio258537", "Audio258540", "Audio259478", "Audio259584", "Audio260223", "Audio260244"};

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // A comma-separated value keeps only the named screens; an empty or absent property keeps
        // all of them.
        String only = System.getProperty("screens", "");
        for (String screen : SCREENS) {
            if (only.isEmpty() || Arrays.asList(only.split(",")).contains(screen)) {
                screens.add(new Object[] {screen});
            }
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private StreamServer server;
    private Host host;
    private AudioService player;
    private List<Intent> handled;
    private Activity activity;
    private ActivityController<? extends Activity> controller;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A new Host per test gives every test its own player and cache services.
        host = new Host();
        app = host.app;
        player = host.player;
        handled = host.handled;
        // Port 0 starts the server on a free port, which the proxy settings below then point at.
        server = new StreamServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("http.nonProxyHosts", "");
        // The key for a data source depends only on the offset, so the DataSource built here
        // matches the one the app builds from its own descriptor of the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        for (int i = 1; i <= 2; i++) {
            // Only track1 and track2 get tags, namely Track 1 or Track 2, with the artist and
            // album values set below.
            AssetFileDescriptor fd = app.getAssets().openFd("audio/track" + i + ".mp3");
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // The proxy properties are process-wide, so they are cleared to keep other tests from
        // sending requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Opens the screen from the launcher, as a person would. */
    private Activity open() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(SCREENS).indexOf(screen);
        list.performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Checks that the launcher started the expected screen before that screen is built with
        // the same intent.
        assertEquals(P + screen, intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, and the pump then runs
        // whatever services those steps started.
        controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    private void pump() throws Exception {
        host.pump();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        pump();
    }

    /** Chooses the entry of a row's context menu that shows the given text. */
    private void trackMenu(int position, int textId) throws Exception {
        chooseFromTrackMenu(position, textId);
        pump();
    }

    private void chooseFromTrackMenu(int position, int textId) {
        // The menu is built by the screen's own onCreateTrackMenu. Its entry is matched by the
        // visible text, and no entry with that text raises an AssertionError.
        ContextMenu menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.OnTrackMenuListener) activity).onCreateTrackMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(textId))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(textId));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Reads the screen's <screen>_track_types array, and is true when any entry is
     * remote_playlist.
     */
    private boolean isExpandable() {
        return Arrays.asList(app.getResources().getStringArray(
            app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName())))
            .contains("remote_playlist");
    }

    @Test
    public void listsItsPlaylist() throws Exception {
        open();
        int entries = app.getResources().getStringArray(
            app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName())).length;
        // A remote playlist entry is replaced by the two tracks the stand-in server lists.
        assertEquals(isExpandable() ? entries + 1 : entries, list().getAdapter().getItemCount());
        // Measuring and laying out the RecyclerView creates its view holders;
        // findViewHolderForAdapterPosition finds nothing before that.
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        assertEquals("Track 1", ((TextView) list().findViewHolderForAdapterPosition(0).itemView
            .findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() throws Exception {
        open();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Track 1"));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        // next and prev move the player's index even while paused, and the title follows the
        // index.
        click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Track 2"));
        click(R.id.prev);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        // Tapping row 1 while stopped starts playback at index 1.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void showsTimesAndSeeks() throws Exception {
        open();
        click(R.id.play);
        // After 1.5 s of looper time the current time shows 0:01, and the Host's 5000 ms duration
        // shows 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pump();
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // The seek happens between the start and stop of the touch; the player's position is then
        // allowed to be 300 ms off 3000.
        listener.onProgressChanged(seekBar, 3000, true);
        listener.onStopTrackingTouch(seekBar);
        pump();
        assertEquals(3000, player.getCurrentPosition(), 300);
    }

    @Test
    public void keepsShuffleAndRepeat() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        // A second screen reads back the modes from the first, so they have to be kept outside the
        // activity.
        open();
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // onPrepareOptionsMenu sets the check marks from the stored shuffle and repeat modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void showsTrackInfo() throws Exception {
        open();
        // Row 2's info comes over HTTP through the proxy, while row 0's comes from the asset tags
        // registered in setUp.
        trackMenu(2, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView shoutcast = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertTrue(shoutcast.getText().toString(), shoutcast.getText().toString().contains("Listeners: 2"));
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.contains("Placeholder Song"));
        open();
        trackMenu(0, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Placeholder Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        open();
        // With the server stopped the lookup for row 2 fails, and the screen shows a toast instead
        // of the dialog.
        server.stop();
        trackMenu(2, R.string.audio_context_menu_track_info);
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void keepsLookingUpTrackInfoWhenTurned() throws Exception {
        open();
        // No pump here, so the tag lookup is still pending when the activity is recreated.
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        // Turned before the asset's tags arrive. Android then brings back the progress dialog
        // (Robolectric leaves that to the test) while an expandable playlist is still loading.
        activity = controller.recreate().get();
        activity.showDialog(3);
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws Exception {
        open();
        int[] texts = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < texts.length; i++) {
            // Cleared on each pass so that handled holds only the services started by this menu
            // choice.
            handled.clear();
            trackMenu(0, texts[i]);
            if (i == 0) {
                // The first time the screen asks for the storage permission.
                int code = shadowOf(activity).getLastRequestedPermission().requestCode;
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
                pump();
            }
            assertEquals(1, handled.size());
            assertEquals(SetRingtoneService.class.getName(), handled.get(0).getComponent().getClassName());
            // Each menu entry passes its RingtoneManager type in the RINGTONE_TYPE extra.
            assertEquals(types[i], handled.get(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void sharesTheAppAndATrack() throws Exception {
        open();
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT)
            .startsWith("Listening to "));
        trackMenu(1, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        // The track share may arrive wrapped in a chooser, so the inner intent is unwrapped before
        // its text is checked.
        Intent inner = Intent.ACTION_CHOOSER.equals(shared.getAction())
            ? (Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
        assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT), inner.getStringExtra(Intent.EXTRA_TEXT).contains("Track 2"));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // Before anything has played, there is no current track, and a toast says so.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshesAnExpandablePlaylist() throws Exception {
        open();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Screens without a remote_playlist entry do not show a refresh item.
        if (!isExpandable()) {
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        assertNotNull(menu.findItem(R.id.refresh));
        handled.clear();
        menu(R.id.refresh);
        assertEquals(5, list().getAdapter().getItemCount());
        // The manager expanded and saved the list; a new screen loads the saved file.
        handled.clear();
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        // The second screen loads the saved file, so none of its started intents is an EXPAND
        // action.
        for (Intent intent : handled) {
            assertFalse(intent.getAction(), intent.getAction().endsWith("EXPAND"));
        }
    }
}
