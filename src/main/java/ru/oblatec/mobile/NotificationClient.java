/*
 * Qt activity that also bridges Android to a native layer: lifecycle callbacks push foreground
 * state, visitor ids and picked image paths into JavaNatives, while static methods let the other
 * side post or cancel notifications, play sounds, open files, pick gallery images, go to the home
 * screen and track the soft keyboard. The static methods work through m_instance, the most
 * recently constructed activity, so one must exist before they are called. onCreate holds a
 * partial wake lock and starts NetworkService, and onDestroy stops the service and releases the
 * lock. Most bodies catch Throwable and only print it.
 */
package ru.oblatec.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;

import org.qtproject.qt5.android.bindings.QtActivity;

public class NotificationClient extends QtActivity
{
    private static NotificationManager m_notificationManager;
    /**
     * Built once on the first notify and reused, so settings from earlier calls persist unless
     * overwritten.
     */
    private static Notification.Builder m_builder;
    private static PendingIntent m_pendingIntent;
    private PowerManager.WakeLock wl;
    private static MediaPlayer m_mediaPlayer;
    /**
     * Extra key written by notify into the tap intent and read back in onNewIntent.
     */
    private static final String EXTRA_VISITOR_ID = "ru.oblatec.mobile.VISITOR_ID";
    /**
     * Request code for the gallery picker; onActivityResult only handles results carrying it.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Per activity instance, so a newly created activity registers its own layout listener.
     */
    private boolean hasListenVirtualKeyboard = false;
    /**
     * Replaced on every global layout with the window's latest visible frame.
     */
    private static Rect keyboardRectangle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.w(getClass().getName(), "NotificationClient created ...");

        // The wake lock is taken and the service started before super.onCreate, so both happen
        // even if Qt setup later fails.
        try {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Notification Client Wake Lock");
            wl.acquire();  // Prevent device from sleep

            Intent i = new Intent(this, NetworkService.class);
            startService(i);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.w(getClass().getName(), "Resume!");

        try {
            // Foreground state is reported before super.onResume; an exception from either call is
            // only printed.
            JavaNatives.sendIsForeground(true);
            super.onResume();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            Log.w(getClass().getName(), "Pause!");

            JavaNatives.sendIsForeground(false);
            super.onPause();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            Log.w(getClass().getName(), "Stopped!");

            super.onStop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Log.w(getClass().getName(), "Destroying!");

        try {
            Intent i = new Intent(this, NetworkService.class);
            stopService(i);
            // Releases the lock acquired in onCreate; if acquisition failed there, wl is null and
            // the resulting exception skips super.onDestroy.
            wl.release();

            super.onDestroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Reached when a notification is tapped while this activity is on top (the intent
            // carries FLAG_ACTIVITY_SINGLE_TOP); only the visitor-id extra is forwarded.
            if (intent.hasExtra(EXTRA_VISITOR_ID)) {
                final String visitorId = intent.getStringExtra(EXTRA_VISITOR_ID);
                JavaNatives.sendVisitorId(visitorId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                try {
                    final Uri selectedImageUri = data.getData();

                    // The native side receives a file path, or an empty string when the lookup
                    // fails.
                    JavaNatives.sendSelectedImage(getRealPathFromURI(selectedImageUri));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static NotificationClient m_instance;

    /**
     * Each construction overwrites the static m_instance that every static method uses.
     */
    public NotificationClient()
    {
        m_instance = this;
    }

    // Brings us to background
    public static void minimize()
    {
        try {
            // Starting the home activity moves this task to the background without finishing it.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_instance.startActivity(startMain);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void playSound(String inUrl)
    {
        try {
            Uri myUri = Uri.parse(inUrl);

            // A single player is reused: stop and reset return an existing one to the idle state
            // so a new data source can be set.
            if (m_mediaPlayer == null) {
                m_mediaPlayer = new MediaPlayer();
                m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            }
            else {
                m_mediaPlayer.stop();
                m_mediaPlayer.reset();
            }

            // Each stage catches its own exceptions, so a failed setDataSource or prepare still
            // lets the following calls run.
            try {
                m_mediaPlayer.setDataSource(m_instance.getApplicationContext(), myUri);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Synchronous prepare; playback starts only after it returns.
                m_mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_mediaPlayer.start();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void notify(String in_title, String inVisitorId, final String inSound, int in_messageId)
    {
        // First call also fetches the NotificationManager; it needs m_instance set and throws
        // otherwise, since nothing here catches.
        if (m_builder == null) {
            m_notificationManager = (NotificationManager)m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
            m_builder = new Notification.Builder(m_instance);
            m_builder.setSmallIcon(R.drawable.icon);
            m_builder.setContentTitle("SupportChat");
        }

        Intent intent = new Intent(m_instance, NotificationClient.class);
        intent.putExtra(EXTRA_VISITOR_ID, inVisitorId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the message id as request code gives each message its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the visitor-id extra when the same id is reused.
        m_pendingIntent = PendingIntent.getActivity(m_instance, in_messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        m_builder.setContentIntent(m_pendingIntent);

        m_builder.setWhen(System.currentTimeMillis());
        m_builder.setTicker(in_title);
        m_builder.setContentText(in_title);
        // The sound is cleared explicitly because the shared builder would otherwise keep the
        // previous call's sound; a null inSound throws here.
        if (!inSound.isEmpty()) {
            m_builder.setSound(Uri.parse(inSound));
        } else {
            m_builder.setSound(null);
        }
        m_builder.setDefaults(Notification.DEFAULT_LIGHTS);

        // Posting with the same id replaces an earlier notification; cancelNotification removes it
        // by that id.
        m_notificationManager.notify(in_messageId, m_builder.build());
    }

    public static void cancelNotification(int inMessageId)
    {
        if (m_notificationManager == null) {
            m_notificationManager = (NotificationManager)m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        m_notificationManager.cancel(inMessageId);
    }

    public static void isExternalStorageAvailable()
    {
        // True only for MEDIA_MOUNTED; a read-only mount or removed card reports false.
        JavaNatives.sendStorageAvailable(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED));
    }

    public static void listenKeyboardHeight() {
        try {
            // Registers the listener once per activity instance, on that instance's root view.
            if (!m_instance.hasListenVirtualKeyboard) {
                final View myRootView = m_instance.findViewById(android.R.id.content).getRootView();
                myRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final Rect taskRect = new Rect();
                        // taskRect.top is the height of the area above the visible frame, such as
                        // the status bar.
                        m_instance.getWindow().getDecorView().getWindowVisibleDisplayFrame(taskRect);

                        keyboardRectangle = new Rect();
                        myRootView.getWindowVisibleDisplayFrame(keyboardRectangle);
                        int screenHeight = myRootView.getRootView().getHeight();
                        // Example: screen 1920, visible frame 72 to 1100 (height 1028), top offset
                        // 72 gives 1920-1028-72 = 820 px of keyboard; with no keyboard the frame
                        // ends at 1920, height 1848, and the difference is 0.
                        int heightDiff = screenHeight - (keyboardRectangle.bottom-keyboardRectangle.top) - taskRect.top;
                        // Small differences are not treated as a keyboard
                        if (heightDiff < 100)
                            heightDiff = 0;
                        System.out.println("%%%");
                        // Sent on every layout pass, including when the value has not changed.
                        JavaNatives.sendKeyboardRectangle(keyboardRectangle.centerX(), keyboardRectangle.centerY(), keyboardRectangle.width(), heightDiff);
                    }
                });
                m_instance.hasListenVirtualKeyboard = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void openFile(String inUrl)
    {
        try {
            Uri uri = Uri.fromFile(new File(inUrl));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mime = "*/*";

            if (inUrl.contains(".doc") || inUrl.contains(".docx")) {
                // Word document
                mime = "application/msword";
            } else if (inUrl.contains(".pdf")) {
                // PDF file
                mime = "application/pdf";
            } else if(inUrl.contains(".ppt") || inUrl.contains(".pptx")) {
                // Powerpoint file
                mime = "application/vnd.ms-powerpoint";
            } else if(inUrl.contains(".xls") || inUrl.contains(".xlsx")) {
                // Excel file
                mime = "application/vnd.ms-excel";
            } else if(inUrl.contains(".zip") || inUrl.contains(".rar")) {
                // Archive file
                mime = "application/zip";
            } else if(inUrl.contains(".rtf")) {
                // RTF file
                mime = "application/rtf";
            } else if(inUrl.contains(".wav") || inUrl.contains(".mp3")) {
                // WAV audio file
                mime = "audio/x-wav";
            } else if(inUrl.contains(".gif")) {
                // GIF file
                mime = "image/gif";
            } else if(inUrl.contains(".jpg") || inUrl.contains(".jpeg") || inUrl.contains(".png")) {
                // JPG file
                mime = "image/jpeg";
            } else if(inUrl.contains(".txt")) {
                // Text file
                mime = "text/plain";
            } else if(inUrl.contains(".3gp") || inUrl.contains(".mpg") ||
                    inUrl.contains(".mpeg") || inUrl.contains(".mpe") || inUrl.contains(".mp4") || inUrl.contains(".avi")) {
                // Video files
                mime = "video/*";
            }

            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            m_instance.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void selectFromGallery()
    {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            // The picked image comes back through onActivityResult under SELECT_PICTURE.
            m_instance.startActivityForResult(photoPickerIntent, SELECT_PICTURE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a content URI to a filesystem path by querying the MediaStore DATA column and
     * taking its first row; loadInBackground runs synchronously on the calling thread.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result;
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(getApplicationContext(), contentUri, proj, null, null, null);
            cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Throwable e) {
            // Any failure, including a missing column or row, yields an empty string rather than
            // null.
            result = "";
            e.printStackTrace();
        } finally {
            // The cursor is closed on both success and failure paths.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
