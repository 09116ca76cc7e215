/*
 * Builds one ongoing player notification under a fixed id and keeps it updated, with a compact and
 * an expanded RemoteViews layout that show a song's cover, title and artist. showNotification must
 * run first, because it creates the Notification object that updateView and updateViewPlay later
 * edit and post again; before that call the stored notification is null. Every button in both
 * layouts starts the MusicProvider service with one of the ACTION_ strings as the intent action.
 * updateView puts in fresh views for a new song, and updateViewPlay changes the play/pause image
 * and records the state so the next updateView shows it again.
 */
package com.sytenia.geardev.musiccontroller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

public class CustomNotification {
    /**
     * Null until showNotification runs; updateView and updateViewPlay read and change this
     * object's views, so calling either of them earlier throws a NullPointerException.
     */
    private Notification notification;
    private Context context;
    /**
     * One fixed id, so each notify call replaces the earlier notification instead of adding
     * another, and cancelNotification removes that same one.
     */
    private final int NOTIFICATION_ID = 1;
    /**
     * These action strings are the only thing that tells the four button intents apart, because
     * all of them target the same service class with the same request code.
     */
    public static final String ACTION_NOTIFICATION_PLAY_PAUSE = "action_notification_play_pause";
    public static final String ACTION_NOTIFICATION_REWIND = "action_notification_rewind";
    public static final String ACTION_NOTIFICATION_FAST_FORWARD = "action_notification_fast_forward";
    public static final String ACTION_NOTIFICATION_CLOSE = "action_notification_close";
    /** The state updateViewPlay last showed; updateView shows it again on its new views. */
    private boolean isPlaying;

    public CustomNotification(Context context) {
        this.context = context;
    }

    public void handleIntent(Intent intent) {
    }

    public void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the shared id, which removes whatever showNotification, updateView or
        // updateViewPlay last posted.
        mNotificationManager.cancel(NOTIFICATION_ID);

    }

    /**
     * Calls are made in a fixed order: the compact view gets its click intents before it is
     * attached to the builder. The expanded view is set on the built Notification afterwards,
     * because the builder here is only given the compact content.
     */
    public void showNotification(Song song) {
        RemoteViews contentView = getContentView(song);
        setActionIntentContent(contentView);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(R.drawable.icon_music);
        builder.setContent(contentView);
        builder.setContentTitle(song.getName());
        builder.setShowWhen(true);
        builder.setOngoing(true);
        notification = builder.build();
        // The true argument picks ic_action_pause for the expanded play/pause button on first
        // display.
        notification.bigContentView = getExpandedView(true, song);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the compact layout for showNotification. When the file has no readable cover, the
     * noti_cover view keeps whatever image the layout defines.
     */
    private RemoteViews getContentView(Song song) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notify_content_view);
        ResourceMp3 resourceMp3 = new ResourceMp3(song.getData());
        Bitmap bitmap = resourceMp3.getCover();
        if (bitmap != null) {
            contentView.setImageViewBitmap(R.id.noti_cover, bitmap);
        }
        contentView.setTextViewText(R.id.noti_title, song.getName());
        contentView.setTextViewText(R.id.noti_singer, song.getArtist());
        return contentView;
    }

    /**
     * Gives the last built notification new RemoteViews for the song, then posts it again under
     * the same id. Views edited in place would keep every earlier action and cover bitmap.
     */
    public void updateView(Song song) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notify_content_view);
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notify_panel);
        setActionIntentContent(contentView);
        setActionPendingIntent(bigView);
        notification.contentView = contentView;
        notification.bigContentView = bigView;
        ResourceMp3 resourceMp3 = new ResourceMp3(song.getData());
        Bitmap bitmap = resourceMp3.getCover();
        // The else branch is needed because these views are new. Without an explicit image, a song
        // without a cover would show the layout's default rather than icon_music_panel.
        if (bitmap != null) {
            contentView.setImageViewBitmap(R.id.noti_cover, bitmap);
            bigView.setImageViewBitmap(R.id.noti_cover, bitmap);
        } else {
            contentView.setImageViewResource(R.id.noti_cover,
                    R.drawable.icon_music_panel);
            bigView.setImageViewResource(R.id.noti_cover,
                    R.drawable.icon_music_panel);
        }

        bigView.setTextViewText(R.id.noti_title, song.getName());
        bigView.setTextViewText(R.id.noti_singer, song.getArtist());
        contentView.setTextViewText(R.id.noti_title, song.getName());
        contentView.setTextViewText(R.id.noti_singer, song.getArtist());
        // Runs last so the play/pause image goes onto the views that were just attached. It also
        // posts the notification, and without that post none of the view changes above would reach
        // the screen.
        updateViewPlay(isPlaying);
    }

    /**
     * Changes both views of the stored notification in place and posts it again. true sets
     * btn_play and false sets btn_pause.
     */
    public void updateViewPlay(boolean isPlaying) {
        this.isPlaying = isPlaying;
        RemoteViews contentView = notification.contentView;
        RemoteViews bigView = notification.bigContentView;
        if (isPlaying) {
            contentView.setImageViewResource(R.id.noti_pause_play,
                    R.drawable.btn_play);
            bigView.setImageViewResource(R.id.noti_pause_play,
                    R.drawable.btn_play);
        } else {
            contentView.setImageViewResource(R.id.noti_pause_play,
                    R.drawable.btn_pause);
            bigView.setImageViewResource(R.id.noti_pause_play,
                    R.drawable.btn_pause);
        }
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the expanded layout and sets its pause/play image from isPaused. The cover is set
     * only when one exists, and the four click intents are attached before the views are returned.
     */
    private RemoteViews getExpandedView(boolean isPaused, Song song) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.notify_panel);
        if (isPaused) {
            rv.setImageViewResource(R.id.noti_pause_play,
                    R.drawable.ic_action_pause);
        } else {
            rv.setImageViewResource(R.id.noti_pause_play,
                    R.drawable.ic_action_play);
        }
        ResourceMp3 rMp3 = new ResourceMp3(song.getData());
        Bitmap bitmap = rMp3.getCover();
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.noti_cover, bitmap);

        }
        rv.setTextViewText(R.id.noti_title, song.getName());
        rv.setTextViewText(R.id.noti_singer, song.getArtist());
        setActionPendingIntent(rv);
        return rv;

    }

    /**
     * Sends each button's click to MusicProvider as a service start. One Intent object is reused
     * and only its action changes between calls.
     */
    private void setActionPendingIntent(RemoteViews rv) {
        Intent actionIntent = new Intent(context,
                MusicProvider.class);
        actionIntent.setAction(ACTION_NOTIFICATION_PLAY_PAUSE);
        // Request code and flags are the same for all four calls. The PendingIntents still come
        // out distinct, because Android matches them by the intent's action as well.
        PendingIntent actionPendingIntent = PendingIntent.getService(context, 1,
                actionIntent, 0);
        rv.setOnClickPendingIntent(R.id.noti_pause_play, actionPendingIntent);

        actionIntent.setAction(ACTION_NOTIFICATION_FAST_FORWARD);
        actionPendingIntent = PendingIntent.getService(context, 1, actionIntent,
                0);
        rv.setOnClickPendingIntent(R.id.noti_next, actionPendingIntent);

        actionIntent.setAction(ACTION_NOTIFICATION_REWIND);
        actionPendingIntent = PendingIntent.getService(context, 1, actionIntent,
                0);
        rv.setOnClickPendingIntent(R.id.noti_pre, actionPendingIntent);

        actionIntent.setAction(ACTION_NOTIFICATION_CLOSE);
        actionPendingIntent = PendingIntent.getService(context, 1, actionIntent,
                0);
        rv.setOnClickPendingIntent(R.id.noti_close, actionPendingIntent);
    }

    /**
     * Gives the compact layout the same four button actions that setActionPendingIntent gives the
     * expanded layout.
     */
    private void setActionIntentContent(RemoteViews rv) {
        Intent actionIntent = new Intent(context,
                MusicProvider.class);
        actionIntent.setAction(ACTION_NOTIFICATION_PLAY_PAUSE);
        PendingIntent actionPendingIntent = PendingIntent.getService(context, 1,
                actionIntent, 0);
        rv.setOnClickPendingIntent(R.id.noti_pause_play, actionPendingIntent);

        actionIntent.setAction(ACTION_NOTIFICATION_FAST_FORWARD);
        actionPendingIntent = PendingIntent.getService(context, 1, actionIntent,
                0);
        rv.setOnClickPendingIntent(R.id.noti_next, actionPendingIntent);

        actionIntent.setAction(ACTION_NOTIFICATION_REWIND);
        actionPendingIntent = PendingIntent.getService(context, 1, actionIntent,
                0);
        rv.setOnClickPendingIntent(R.id.noti_pre, actionPendingIntent);

        actionIntent.setAction(ACTION_NOTIFICATION_CLOSE);
        actionPendingIntent = PendingIntent.getService(context, 1, actionIntent,
                0);
        rv.setOnClickPendingIntent(R.id.noti_close, actionPendingIntent);
    }

    public Notification getNotification() {
        return notification;
    }

}
