/*
 * Posts a status-bar notification that opens a given activity when tapped, and plays a raw sound
 * resource once. The NotificationManager is fetched again on every call and kept in a static
 * field.
 */
package com.telmetia.app.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.telmetia.app.R;

public class NoticeUtil {
    private static NotificationManager m_NotificationManager;

    @SuppressLint("NewApi")
    public static void notifyMe(Context ctx,String title,String content,Class target){
        // 获取NotificationManager实例
        m_NotificationManager	=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        m_NotificationManager.cancel(0);
        //定义Notification信息
        Intent intent = new Intent(ctx, target);

        // The PendingIntent uses request code 0 and launches the target activity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                intent, 0);

        // Auto-cancel removes the notification when it is tapped; DEFAULT_SOUND plays the system
        // notification sound.
        Notification notification = new Notification.Builder(ctx)

                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .build();

        // A later call reposts under id 123, which replaces the earlier notification instead of
        // adding another.
        m_NotificationManager.notify(123, notification);
    }


    public static void play(Context context, int resId) {
        // MediaPlayer.create returns an already prepared player
        MediaPlayer  mediaPlayer	= MediaPlayer.create(context, resId);
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            // Released when it ends; an error also ends here.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing here frees the player without the caller having to keep a
                    // reference to it.
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
