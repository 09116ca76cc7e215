/*
 * Drives each watch-to-phone job through a GearSession. connect starts MusicProvider on the
 * example folder and sends the Gear's first config, gear wraps a type and data with
 * AppUtils.createJson, and each step returns the messages the watch received. Static helpers pick
 * fields out of those JSON messages, search Robolectric's captured logs and measure the posted
 * notification. Before each test noController calls AppController.removeInstance, so the
 * controller used in one test does not carry into the next.
 */
package com.sytenia.geardev.musiccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of shared/JOBS.md, each through MusicProvider and AppController as the watch drives
 * them, on the example music: Jazz (Calm Night id 1, untagged id 2), Rock (Amber id 3 with a cover,
 * Blue Sky id 4, Bright Day id 5).
 */
@RunWith(RobolectricTestRunner.class)
public class GearJobsTest {
    /**
     * A relative path, resolved against the working directory the tests run in; the temporary
     * folder test copies a song from here too.
     */
    private static final String MUSIC = "examples/music";

    /**
     * Gives each test a fresh folder, so a music tree with chosen folder names can be built
     * without touching the example music.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per method, so every test gets its own session, watch and
     * service.
     */
    private final GearSession phone = new GearSession();

    @Before
    public void noController() {
        AppController.removeInstance();
    }

    // Connects the watch to the example music and sends the Gear's first config with that song.
    private List<String> connect(int songId) throws Exception {
        phone.start(new File(MUSIC));
        phone.step("connect");
        // Shuffle and loop are off in this config, so next and pre walk the list in order; the
        // song id names the song the Gear wants loaded, e.g. connect(4) answers with song_position
        // id 4.
        return gear("config", "{\"shuffle\":\"none\",\"loop\":\"none\",\"song\":{\"id\":" + songId + "}}");
    }

    private List<String> gear(String type, String data) throws Exception {
        // Lines whose data holds $MUSIC are sent raw through phone.step instead, because step
        // swaps that marker for the music folder's path.
        return phone.step(AppUtils.createJson(type, data));
    }

    // The data of the first message of that type, or null.
    private static String data(List<String> messages, String type) throws JSONException {
        // Only the first matching message counts; a message without a type or data field makes
        // getString throw JSONException and fails the test.
        for (String message : messages) {
            JSONObject object = new JSONObject(message);
            if (object.getString("type").equals(type)) {
                return object.getString("data");
            }
        }
        // Returning null lets assertNull check that a message of that type was not sent at all.
        return null;
    }

    private static int positionId(List<String> messages) throws JSONException {
        // The song_position data is itself a JSON object of the Song fields, so its id is the
        // library id, 1 to 5 in the example music.
        return new JSONObject(data(messages, "song_position")).getInt("id");
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring against every log of that tag captured so far in the test, so an
        // earlier log line also counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static long controllersMade() {
        // Counts only the exact message "init App controller", one per controller built, so a
        // reconnect that builds a new controller raises the count by one.
        return ShadowLog.getLogsForTag(AppController.TAG).stream().filter(item -> item.msg.equals("init App controller")).count();
    }

    // The bytes of the posted notification's views, as sent to the system.
    private int notificationSize() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Both RemoteViews go into one parcel, so dataSize is their combined size; if cover
        // changes piled up actions in the views this number would grow.
        Parcel parcel = Parcel.obtain();
        notification.contentView.writeToParcel(parcel, 0);
        notification.bigContentView.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    private boolean playing() {
        return AppController.getInstance(phone.app).getMusicPlayer().isPlaying();
    }

    @Test
    public void demoScreenShowsItsText() {
        assertEquals(phone.app.getString(R.string.demo_text), phone.demoText());
    }

    @Test
    public void gearConnectsOnceAndASecondRequestIsAnswered1029() throws Exception {
        phone.start(new File(MUSIC));
        phone.step("connect");
        // Five songs: the two Jazz and three Rock tracks of the example music.
        assertEquals(5, new JSONArray(data(gear("get_all", ""), "song_all")).length());

        phone.step("connect");
        assertTrue(logged(MusicProvider.TAG, "CONNECTION_ALREADY_EXIST"));
        // Three messages are expected, as get_all answers with song_all, song_position and
        // song_cover in the test below.
        assertEquals(3, gear("get_all", "").size());
    }

    @Test
    public void getAllSendsTheListTheCurrentSongAndItsCover() throws Exception {
        connect(3);
        List<String> messages = gear("get_all", "");

        // The list starts in folder order, Jazz before Rock, so its first entry is Calm Night, id
        // 1.
        JSONObject first = new JSONArray(data(messages, "song_all")).getJSONObject(0);
        assertEquals("Calm Night", first.getString("name"));
        assertEquals("Cy", first.getString("artist"));
        assertTrue(first.getString("data").endsWith("Jazz/calm.mp3"));
        assertTrue(first.getInt("duration") > 1000);
        JSONObject position = new JSONObject(data(messages, "song_position"));
        assertEquals("Amber", position.getString("name"));
        // Nothing has been marked as a favorite yet, so fv is "false".
        assertEquals("false", position.getString("fv"));
        // The cover arrives as a Base64 PNG; decoding it checks the image is a 128 by 128 bitmap.
        byte[] png = Base64.decode(data(messages, "song_cover"), Base64.DEFAULT);
        Bitmap cover = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(128, cover.getWidth());
        assertEquals(128, cover.getHeight());

        gear("next_pre", "next");
        // Next from Amber (id 3) loads Blue Sky (id 4), which has no cover, so song_cover carries
        // "no_cover".
        assertEquals("no_cover", data(gear("get_all", ""), "song_cover"));
    }

    @Test
    public void firstConfigLoadsTheGearsSongWithoutPlaying() throws Exception {
        List<String> messages = connect(4);

        assertNotNull(data(messages, "volume"));
        assertEquals(5, new JSONArray(data(messages, "song_all")).length());
        assertEquals(4, positionId(messages));
        // The first config only loads the Gear's song: no pause_play is sent and the player stays
        // stopped.
        assertNull(data(messages, "pause_play"));
        assertFalse(playing());
    }

    @Test
    public void pausePlayTogglesShowsTheNotificationAndSendsTheTime() throws Exception {
        connect(1);
        assertEquals("none", phone.notificationShown());

        gear("pause_play", "");
        assertTrue(playing());
        // While music plays the notification shows the btn_play image; after pausing it shows
        // btn_pause.
        assertEquals("Calm Night / Cy / btn_play", phone.notificationShown());
        List<String> times = new ArrayList<String>();
        // Each message of the wait is read as an update_time value; 200 and 700 must both be among
        // them.
        for (String message : phone.step("wait 1100")) {
            times.add(new JSONObject(message).getString("data"));
        }
        assertTrue(times.contains("200") && times.contains("700"));

        gear("pause_play", "");
        assertFalse(playing());
        assertEquals("Calm Night / Cy / btn_pause", phone.notificationShown());
        // Once paused, a second wait of 1100 ms brings no time updates at all.
        assertTrue(phone.step("wait 1100").isEmpty());
    }

    @Test
    public void nextAndPreviousWrapAroundAndUpdateTheNotification() throws Exception {
        connect(5);
        gear("pause_play", "");

        List<String> messages = gear("next_pre", "next");
        // From the last song, id 5, next wraps round to id 1, and pre from id 1 wraps back to id
        // 5.
        assertEquals(1, positionId(messages));
        assertNotNull(data(messages, "song_cover"));
        assertEquals("Calm Night / Cy / btn_play", phone.notificationShown());
        assertEquals(5, positionId(gear("next_pre", "pre")));
        assertEquals("Bright Day / Bo / btn_play", phone.notificationShown());
        assertTrue(playing());

        // Once round the list, by Amber's cover, the notification has grown no bigger.
        int size = notificationSize();
        // Five nexts from id 5 run 1, 2, 3, 4, 5, so Amber's cover is set and cleared once on the
        // way.
        for (int i = 0; i < 5; i++) {
            gear("next_pre", "next");
        }
        assertEquals(size, notificationSize());
    }

    @Test
    public void seekToMovesPlayback() throws Exception {
        connect(4);
        gear("pause_play", "");
        gear("seek_to", "2000");
        phone.step("wait 100");
        int time = AppController.getInstance(phone.app).getMusicPlayer().getCurrentTime();
        // Seeking to 2000 while playing, then 100 ms of main-looper time, leaves the position
        // between 2000 and 2500.
        assertTrue(time >= 2000 && time < 2500);
    }

    @Test
    public void shuffleGivesAnotherSongAtRandomUntilNone() throws Exception {
        connect(1);
        gear("shuffle", "on");
        int id = 1;
        boolean skipped = false;
        for (int i = 0; i < 12; i++) {
            // With shuffle on, every next must differ from the song before it.
            int next = positionId(gear("next_pre", "next"));
            assertNotEquals(id, next);
            // The in-order successor is id % 5 + 1, e.g. id 5 gives 1 and id 2 gives 3; skipped
            // turns true as soon as one shuffle pick is not that successor.
            skipped |= next != id % 5 + 1;
            id = next;
        }
        assertTrue(skipped);

        gear("shuffle", "none");
        // With shuffle back to none, next follows the list again from wherever shuffle stopped.
        assertEquals(id % 5 + 1, positionId(gear("next_pre", "next")));
    }

    @Test
    public void loopOneRepeatsAllGoesOnAndNoneRewindsPausedAfterTheLast() throws Exception {
        connect(4);
        gear("loop", "one");
        gear("pause_play", "");
        // With loop one, 3200 ms pass without a new song_position while playback goes on, so the
        // track repeats itself.
        assertNull(data(phone.step("wait 3200"), "song_position"));
        assertTrue(playing());

        gear("loop", "all");
        // Next moves from id 4 to id 5; with loop all the end of id 5 wraps to id 1 within 2600 ms
        // and play continues without a pause_play message.
        gear("next_pre", "next");
        List<String> messages = phone.step("wait 2600");
        assertEquals(1, positionId(messages));
        assertNull(data(messages, "pause_play"));
        assertTrue(playing());

        gear("loop", "none");
        // Pre from id 1 wraps to id 5; with loop none its end loads id 1 paused, sends pause and
        // update_time 0, and the notification shows btn_pause.
        gear("next_pre", "pre");
        messages = phone.step("wait 2600");
        assertEquals(1, positionId(messages));
        assertEquals("pause", data(messages, "pause_play"));
        assertTrue(messages.contains(AppUtils.createJson("update_time", "0")));
        assertFalse(playing());
        assertEquals("Calm Night / Cy / btn_pause", phone.notificationShown());
    }

    @Test
    public void trackEndPlaysTheNextTrack() throws Exception {
        connect(3);
        gear("pause_play", "");
        // Amber, id 3, ends within 2100 ms and the next track, id 4, starts playing by itself.
        assertEquals(4, positionId(phone.step("wait 2100")));
        assertTrue(playing());
        assertEquals("Blue Sky / Ann / btn_play", phone.notificationShown());
    }

    @Test
    public void gearVolumeSetsThePhoneWithoutEchoButTheNextKeyPressIsSent() throws Exception {
        connect(1);
        // A volume set from the Gear changes the phone's music stream to 7 and sends nothing back
        // to the watch.
        assertTrue(gear("volume", "7").isEmpty());
        AudioManager audioManager = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A later phone-side change to 3 is sent to the watch as usual.
        assertEquals("3", data(phone.step("volume 3"), "volume"));
    }

    @Test
    public void volumeKeysReachTheGear() throws Exception {
        connect(1);
        // step sets the stream volume with FLAG_SHOW_UI, as a key press does, and the new value
        // reaches the watch.
        assertEquals("5", data(phone.step("volume 5"), "volume"));
    }

    @Test
    public void foldersAreSortedByNameAndGroupedByFirstLetter() throws Exception {
        File music = temp.newFolder("music");
        // Four folders, each holding a copy of calm.mp3 under songs/, so only folder names differ.
        for (String folder : new String[]{"Rock", "Jazz", "Rap", "Blues"}) {
            new File(music, "songs/" + folder).mkdirs();
            Files.copy(new File(MUSIC, "Jazz/calm.mp3").toPath(), new File(music, "songs/" + folder + "/a.mp3").toPath());
        }
        phone.start(music);
        phone.step("connect");

        JSONArray groups = new JSONArray(data(gear("get_folder", ""), "get_folder"));
        // Blues, Jazz, Rap and Rock give three first letters: B, J and R, with Rap and Rock
        // sharing the R group in name order.
        assertEquals(3, groups.length());
        assertEquals("B", groups.getJSONObject(0).getString("alphabet"));
        assertEquals("J", groups.getJSONObject(1).getString("alphabet"));
        JSONArray r = groups.getJSONObject(2).getJSONArray("folder");
        assertEquals("Rap", r.getJSONObject(0).getString("name"));
        assertEquals("Rock", r.getJSONObject(1).getString("name"));
        assertEquals(new File(music, "songs/Rock").getPath(), r.getJSONObject(1).getString("path"));
    }

    @Test
    public void listSongGroupsAFoldersSongsByTitleWithFavorites() throws Exception {
        connect(4);
        // curr_song marks the loaded song, Blue Sky (id 4), as a favorite.
        gear("add_favorite", "curr_song");

        JSONArray groups = new JSONArray(data(phone.step("{\"type\":\"list_song\",\"data\":\"$MUSIC/Rock\"}"), "list_song"));
        // The Rock folder's titles Amber, Blue Sky and Bright Day group under A and B.
        assertEquals(2, groups.length());
        assertEquals("A", groups.getJSONObject(0).getString("alphabet"));
        JSONArray b = groups.getJSONObject(1).getJSONArray("song");
        assertEquals("Blue Sky", b.getJSONObject(0).getString("name"));
        // Position 1, the second of the folder's three songs, is separate from the library id 4.
        assertEquals(1, b.getJSONObject(0).getInt("position"));
        assertEquals(4, b.getJSONObject(0).getInt("id"));
        assertEquals("true", b.getJSONObject(0).getString("favorite"));
        assertEquals("Bright Day", b.getJSONObject(1).getString("name"));
        assertEquals("false", b.getJSONObject(1).getString("favorite"));
    }

    @Test
    public void playSongPlaysAFoldersOrAFavoritesSong() throws Exception {
        connect(1);
        // The data reads folder path, index and source, split by ---; the folder's three songs
        // become the playlist and index 1 is Blue Sky, id 4.
        List<String> messages = phone.step("{\"type\":\"play_song\",\"data\":\"$MUSIC/Rock---1---song_folder\"}");
        assertEquals(3, new JSONArray(data(messages, "song_all")).length());
        assertEquals("play", data(messages, "pause_play"));
        assertEquals(4, positionId(messages));
        assertNotNull(data(messages, "song_cover"));
        assertEquals("Blue Sky / Ann / btn_play", phone.notificationShown());

        phone.step("{\"type\":\"add_favorite\",\"data\":\"$MUSIC/Jazz/calm.mp3\"}");
        phone.step("{\"type\":\"add_favorite\",\"data\":\"$MUSIC/Rock/amber.mp3\"}");
        gear("get_favorite", "");
        // With an empty path and the favorite source, the two favorites become the playlist;
        // sorted by title, index 1 is Calm Night, id 1.
        messages = gear("play_song", "---1---favorite");
        assertEquals(2, new JSONArray(data(messages, "song_all")).length());
        assertEquals(1, positionId(messages));
        assertEquals("Calm Night / Cy / btn_play", phone.notificationShown());
    }

    @Test
    public void favoritesAreListedBecomeThePlaylistAndAreReadBackAfterRelease() throws Exception {
        connect(1);
        gear("add_favorite", "curr_song");
        phone.step("{\"type\":\"add_favorite\",\"data\":\"$MUSIC/Rock/bright.mp3\"}");
        phone.step("{\"type\":\"add_favorite\",\"data\":\"$MUSIC/Rock/amber.mp3\"}");
        // Removing Bright Day again leaves Calm Night and Amber as favorites, listed as Amber
        // under A and Calm Night under C.
        phone.step("{\"type\":\"remove_favorite\",\"data\":\"$MUSIC/Rock/bright.mp3\"}");

        JSONArray groups = new JSONArray(data(gear("get_favorite", ""), "get_favorite"));
        assertEquals(2, groups.length());
        assertEquals("Amber", groups.getJSONObject(0).getJSONArray("song").getJSONObject(0).getString("name"));
        assertEquals("C", groups.getJSONObject(1).getString("alphabet"));
        // After get_favorite the two favorites are also what get_all lists.
        assertEquals(2, new JSONArray(data(gear("get_all", ""), "song_all")).length());

        phone.step("disconnect");
        phone.step("connect");
        // The favorite list read after a disconnect and reconnect must match the earlier one
        // exactly.
        assertEquals(groups.toString(), data(gear("get_favorite", ""), "get_favorite"));
    }

    @Test
    public void notificationButtonsPlayPauseSkipAndClose() throws Exception {
        connect(1);
        gear("pause_play", "");

        assertEquals("pause", data(phone.step("tap play_pause"), "pause_play"));
        assertEquals("Calm Night / Cy / btn_pause", phone.notificationShown());
        assertEquals("play", data(phone.step("tap play_pause"), "pause_play"));
        assertEquals(2, positionId(phone.step("tap next")));
        assertEquals(1, positionId(phone.step("tap rewind")));
        // The player is taken before close, so the check below looks at the player that was
        // playing rather than whatever getInstance gives after close.
        MusicPlayer player = AppController.getInstance(phone.app).getMusicPlayer();

        // Close tells the watch to exit with "app", removes the notification and stops playback.
        assertEquals("app", data(phone.step("tap close"), "exit"));
        assertEquals("none", phone.notificationShown());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aCallPausesTheMusicAndResumesOnlyWhatItPaused() throws Exception {
        connect(1);
        gear("pause_play", "");
        // A ringing call pauses the playing music and tells the watch; going offhook while already
        // paused sends nothing more.
        assertEquals("pause", data(phone.step("call ringing"), "pause_play"));
        assertTrue(phone.step("call offhook").isEmpty());
        assertEquals("play", data(phone.step("call idle"), "pause_play"));
        assertTrue(playing());

        gear("pause_play", "");
        // When the user paused before the call, neither ringing nor idle sends anything and the
        // music stays paused.
        assertTrue(phone.step("call ringing").isEmpty());
        assertTrue(phone.step("call idle").isEmpty());
        assertFalse(playing());
    }

    @Test
    public void lostConnectionReleasesTheControllerOnlyWithoutNotification() throws Exception {
        connect(1);
        gear("add_favorite", "curr_song");
        phone.step("disconnect");
        // The favorite survives the disconnect as a saved path under favorite_song.
        String saved = PreferenceManager.getDefaultSharedPreferences(phone.app).getString("favorite_song", "");
        assertTrue(saved.endsWith("Jazz/calm.mp3"));
        phone.step("connect");
        // With nothing playing and no notification, the disconnect released the controller, so the
        // reconnect built a second one.
        assertEquals(2, controllersMade());

        gear("pause_play", "");
        phone.step("disconnect");
        phone.step("connect");
        List<String> messages = gear("config", "{\"shuffle\":\"none\",\"loop\":\"none\",\"song\":{\"id\":3}}");
        // While playing, the notification kept the controller across the disconnect: no third
        // controller is built, the config's id 3 is ignored, and song 1 keeps playing and sending
        // times.
        assertEquals(2, controllersMade());
        assertEquals(1, positionId(messages));
        assertEquals("play", data(messages, "pause_play"));
        assertNotNull(data(phone.step("wait 300"), "update_time"));
    }

    @Test
    public void peerSearchesAndChangesReachTheAgent() throws Exception {
        phone.start(new File(MUSIC));
        phone.step("find");
        // Before any connection a search finds no peers; after connect the same search reports
        // PEER_AGENT_FOUND.
        assertTrue(logged("SAAgent", "no matching peers found"));
        phone.step("connect");
        assertTrue(logged("SAAgent", "PEER_AGENT_AVAILABLE"));
        phone.step("find");
        assertTrue(logged("SAAgent", "onFindPeerAgentResponse : PEER_AGENT_FOUND"));
        phone.step("disconnect");
        assertTrue(logged("SAAgent", "PEER_AGENT_UNAVAILABLE"));
    }

    @Test
    public void badInputFromTheGearChangesNothing() throws Exception {
        connect(1);
        // The first line is JSON without its closing brace, the second an unknown type, the third
        // a type the app does not act on; none of them gets an answer.
        assertTrue(phone.step("{\"type\":\"pause_play\"").isEmpty());
        assertTrue(gear("dance", "").isEmpty());
        assertTrue(gear("document-visibility", "hidden").isEmpty());
        assertFalse(playing());
        assertEquals("none", phone.notificationShown());
        // Afterwards the loaded song is still id 1, paused and without a notification.
        assertEquals(1, positionId(gear("get_all", "")));
    }
}
