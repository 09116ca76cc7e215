/*
 * Runs a phone-side session in Robolectric: start points external storage at a music folder,
 * installs MediaLibrary and creates the MusicProvider service, and step turns one session line
 * into an action on the app or the SAPeerAgent watch. After each action step runs the main looper
 * and collects what the watch received until it goes quiet. run replays a session file this way,
 * printing new app logs, received messages and notification changes, while GearJobsTest calls
 * start, step and notificationShown itself. start has to run before step, since step reads music
 * and service.
 */
package com.sytenia.geardev.musiccontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import phone.MediaLibrary;

/**
 * The start: Robolectric is the phone and the accessory SDK stand-in's SAPeerAgent is the watch.
 * Plays the session file (-Dsession) on the music folder (-Dmusic) line by line; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class GearSession {
    /**
     * run prints only logs under these tags; framework logs are skipped.
     */
    private static final List<String> APP_TAGS = Arrays.asList(MusicProvider.TAG, AppController.TAG, "TAG",
            "sample.user", "mp3.debug", "FileManager", "SAAgent");

    final Application app = RuntimeEnvironment.getApplication();
    final SAPeerAgent watch = new SAPeerAgent();
    ServiceController<MusicProvider> service;
    File music;
    /**
     * Index of the first log not yet printed; it is kept across lines so each log is shown once.
     */
    private int logsShown;
    /**
     * Each startCommand needs a new start id, so this rises by one per tap that started the
     * service.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        start(new File(System.getProperty("music")));
        System.out.println("demo screen: " + demoText());
        String notificationShown = "none";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            // Comment lines count only when # is the line's very first character.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> received = step(line);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsShown < logs.size(); logsShown++) {
                if (APP_TAGS.contains(logs.get(logsShown).tag)) {
                    System.out.println("log " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
                }
            }
            for (String message : received) {
                System.out.println("watch got: " + message);
            }
            String shown = notificationShown();
            // The notification is printed only when its title, artist or button image changed
            // since the last line.
            if (!shown.equals(notificationShown)) {
                notificationShown = shown;
                System.out.println("notification: " + shown);
            }
        }
    }

    /** Points external storage at the music folder, sets up the media stand-ins and creates MusicProvider. */
    void start(File musicFolder) {
        music = musicFolder.getAbsoluteFile();
        // The app's scan of external storage then lands in the chosen music folder.
        ShadowEnvironment.setExternalStorageDirectory(music.toPath());
        MediaLibrary.install();
        // create() runs only onCreate; the watch connects later through a connect line.
        service = Robolectric.buildService(MusicProvider.class).create();
    }

    String demoText() {
        // setup brings the activity to resumed; its text view is the first child of the content
        // view.
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /** Runs one line of a session; gives the messages the watch received, in the order it got them. */
    List<String> step(String line) throws InterruptedException {
        // $MUSIC is replaced anywhere in the line, inside JSON too.
        line = line.replace("$MUSIC", music.getPath());
        // Splits off the command at the first space, e.g. "wait 1100" gives "wait" and "1100".
        String[] words = line.trim().split(" ", 2);
        if (line.startsWith("{")) {
            watch.send(MusicProvider.ACCESSORY_CHANNEL_ID, line);
        } else if (words[0].equals("connect")) {
            watch.requestServiceConnection(service.get());
        } else if (words[0].equals("disconnect")) {
            watch.dropConnection();
        } else if (words[0].equals("find")) {
            service.get().findPeerAgents();
        } else if (words[0].equals("wait")) {
            // idleFor moves the main looper's clock forward and runs every task that falls due,
            // which is how playback time passes in tests.
            shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(words[1]), TimeUnit.MILLISECONDS);
        } else if (words[0].equals("tap")) {
            tap(words[1]);
        } else if (words[0].equals("call")) {
            // The state is upper-cased, so "ringing" becomes RINGING, the value RegisterBroadcast
            // compares with TelephonyManager.EXTRA_STATE_RINGING.
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, words[1].toUpperCase()));
        } else if (words[0].equals("volume")) {
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(words[1]), AudioManager.FLAG_SHOW_UI);
        } else if (words[0].equals("tags")) {
            // Only prints what ResourceMp3 reads from that file; nothing is sent to the watch.
            ResourceMp3 mp3 = new ResourceMp3(new File(music, words[1]).getPath());
            System.out.println("tags found: " + mp3.parseNoThrow() + ", title: " + mp3.getTitle()
                    + ", artist: " + mp3.getArtist() + ", lyrics: " + mp3.getLrics());
        } else {
            System.out.println("unknown line");
        }
        // Runs tasks the action posted to the main looper before waiting for the watch.
        shadowOf(Looper.getMainLooper()).idle();
        // The app sends each message from a thread of its own: wait until none comes for 300 ms.
        List<String> received = new ArrayList<String>();
        // Each step waits at least 300 ms of real time, since collection ends only after a 300 ms
        // silence.
        for (String message; (message = watch.nextMessage(300)) != null; ) {
            received.add(message);
        }
        return received;
    }

    private void tap(String button) {
        // Any name other than play_pause, next and rewind maps to the close button.
        int id = button.equals("play_pause") ? R.id.noti_pause_play : button.equals("next") ? R.id.noti_next
                : button.equals("rewind") ? R.id.noti_pre : R.id.noti_close;
        View view = notificationView();
        if (view == null) {
            System.out.println("no notification");
            return;
        }
        // The click only records the service start; the recorded intent is fed to startCommand
        // here so MusicProvider handles the button.
        view.findViewById(id).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private View notificationView() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // apply inflates the first notification's content view, so its text and image views can be
        // read.
        return all.isEmpty() ? null : all.get(0).contentView.apply(app, new FrameLayout(app));
    }

    /** The title, artist and play/pause image of the posted notification, or "none". */
    String notificationShown() {
        View view = notificationView();
        if (view == null) {
            return "none";
        }
        ImageView button = view.findViewById(R.id.noti_pause_play);
        // getCreatedFromResId gives the resource the drawable came from, 0 when unknown, and the
        // entry name shows it, e.g. btn_play.
        int image = button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
        return ((TextView) view.findViewById(R.id.noti_title)).getText() + " / "
                + ((TextView) view.findViewById(R.id.noti_singer)).getText() + " / "
                + (image == 0 ? "no image" : app.getResources().getResourceEntryName(image));
    }
}
