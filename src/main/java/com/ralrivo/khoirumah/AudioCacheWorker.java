package com.ralrivo.khoirumah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do the audio cache's work on a worker thread. Each answers with local
 * broadcasts named com.ralrivo.khoirumah.[service].broadcast.[EVENT], carrying the request's
 * extras. A service stopped while it works answers CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {

    static final String EXTRA = "com.ralrivo.khoirumah.extra.";
    private static final int NOTIFICATION_ID = 1;

    volatile boolean stopped;

    AudioCacheWorker(String name) {
        super(name);
    }

    final Intent answer(Intent request, String event) {
        Intent intent = new Intent("com.ralrivo.khoirumah." + getClass().getSimpleName() + ".broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** For services started with startForegroundService: a plain notification on the "audio_cache" channel. */
    final void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
