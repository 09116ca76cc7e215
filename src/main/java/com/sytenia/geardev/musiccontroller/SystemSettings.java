package com.sytenia.geardev.musiccontroller;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Observes one system setting (Settings.System) on the given handler and calls
 * handleValueChanged on each change.
 */
public abstract class SystemSettings extends ContentObserver {

    public SystemSettings(Handler handler, Context context, String name) {
        super(handler);
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(name), false, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        handleValueChanged();
    }

    protected abstract void handleValueChanged();
}
