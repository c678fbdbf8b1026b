/*
 * Robolectric tests that launch NotificationClient from the package's launch intent, then drive
 * its lifecycle, its static helpers and NetworkService, checking both Android side effects through
 * shadows and the calls recorded in NativeLibrary.calls. Before each test, launch() clears static
 * state and records how many native calls the launch itself made, so newCalls() returns only what
 * the test body caused. Tests that call static helpers rely on launch() having created the
 * activity first.
 */
package ru.oblatec.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    private Application app;
    private ActivityController<NotificationClient> controller;
    private NotificationClient activity;
    /**
     * Size of NativeLibrary.calls right after setup; newCalls() slices from this index.
     */
    private int launched;

    @Before
    public void launch()
    {
        // A new process: the statics that the helpers keep start empty.
        for (String field : new String[] {"m_notificationManager", "m_builder", "m_mediaPlayer"}) {
            // Static fields outlive each test in the same JVM, so without this reset a value set
            // by an earlier test would carry over into the next one.
            ReflectionHelpers.setStaticField(NotificationClient.class, field, null);
        }
        // The call list is static as well; clearing it makes indexes start at zero for every test.
        NativeLibrary.calls.clear();
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible in that order, so the
        // resume's native calls land in the list before launched is read.
        controller = Robolectric.buildActivity(NotificationClient.class, launch).setup();
        activity = controller.get();
        launched = NativeLibrary.calls.size();
    }

    private List<String> newCalls()
    {
        // subList is a live view whose end is read now; it is compared at once, because a view
        // taken earlier would fail after record() adds to the list.
        return NativeLibrary.calls.subList(launched, NativeLibrary.calls.size());
    }

    @Test
    public void launchTakesWakeLocksAndStartsProxy()
    {
        // No service has been created yet, so the latest wake lock is the one the activity took.
        PowerManager.WakeLock clientLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(clientLock.isHeld());
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), asked.getComponent().getClassName());

        // Only create() runs here, so the next getLatestWakeLock returns the service's own lock.
        ServiceController<NetworkService> running = Robolectric.buildService(NetworkService.class, asked).create();
        NetworkService service = running.get();
        PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(clientLock, serviceLock);
        assertTrue(serviceLock.isHeld());
        // onStartCommand is called directly with startId 1, so the single new native call must be
        // Proxy.start.
        assertEquals(Service.START_STICKY, service.onStartCommand(asked, 0, 1));
        assertEquals(Arrays.asList("Proxy.start"), newCalls());
        assertNull(service.onBind(asked));
        running.destroy();
        assertFalse(serviceLock.isHeld());
    }

    @Test
    public void resumeAndPauseSendForegroundState()
    {
        controller.pause();
        // The whole list is compared, not newCalls(): the true comes from the launch's resume and
        // the false from this pause.
        assertEquals(Arrays.asList("sendIsForeground true", "sendIsForeground false"), NativeLibrary.calls);
    }

    @Test
    public void destroyStopsNetworkService()
    {
        PowerManager.WakeLock clientLock = ShadowPowerManager.getLatestWakeLock();
        // ActivityController needs the pause, stop, destroy order; destroy must stop the service
        // and release the activity's lock.
        controller.pause().stop().destroy();
        assertEquals(NetworkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(clientLock.isHeld());
    }

    @Test
    public void notificationTapSendsVisitorIdOnlyWhenPresent()
    {
        // An intent without the visitor extra must reach the native side with nothing at all.
        controller.newIntent(new Intent());
        assertTrue(newCalls().isEmpty());
        controller.newIntent(new Intent().putExtra("ru.oblatec.mobile.VISITOR_ID", "v7"));
        assertEquals(Arrays.asList("sendVisitorId v7"), newCalls());
    }

    @Test
    public void notifyPostsMessageThatOpensVisitorAndCancelRemovesIt()
    {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called while no notification exists and the statics were reset, so it must not throw.
        NotificationClient.cancelNotification(7);  // before any notify
        // Arguments are text, visitor id, sound URI and notification id.
        NotificationClient.notify("Hello", "v42", "content://media/ding", 7);
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("SupportChat", shadowOf(posted).getContentTitle());
        assertEquals("Hello", shadowOf(posted).getContentText());
        assertEquals("Hello", posted.tickerText);
        assertEquals(Uri.parse("content://media/ding"), posted.sound);
        assertEquals("ru.oblatec.mobile:drawable/icon", activity.getResources().getResourceName(posted.getSmallIcon().getResId()));
        Intent content = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationClient.class.getName(), content.getComponent().getClassName());
        // Delivering the saved content intent follows the same path as a tap on the notification,
        // sending v42.
        controller.newIntent(content);
        assertEquals(Arrays.asList("sendVisitorId v42"), newCalls());

        // An empty sound string leaves the notification's sound null.
        NotificationClient.notify("Quiet", "v43", "", 8);
        assertNull(shadowOf(manager).getNotification(8).sound);
        NotificationClient.cancelNotification(7);
        assertNull(shadowOf(manager).getNotification(7));
        // After cancelling 7, only notification 8 remains.
        assertEquals(1, shadowOf(manager).size());
    }

    /** Knows the MediaStore path of each picked image under content://gallery. */
    public static class Gallery extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection is asked for, and its one row has one value, so
            // the query must ask for exactly one column or MatrixCursor rejects the row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedImageSendsItsPathOrEmpty()
    {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        NotificationClient.selectFromGallery();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/cat.jpg")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://unknown/1")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://gallery/dog.jpg")));
        // Three results give two calls: cat.jpg resolves to its path, the unknown authority gives
        // an empty path, and the cancelled result sends nothing.
        assertEquals(Arrays.asList("sendSelectedImage /sdcard/DCIM/cat.jpg", "sendSelectedImage "), newCalls());
    }

    @Test
    public void openFileViewsFileWithMimeFromExtension()
    {
        String[][] cases = {{"/sdcard/a.docx", "application/msword"}, {"/sdcard/b.pdf", "application/pdf"},
                {"/sdcard/c.mp3", "audio/x-wav"}, {"/sdcard/d.jpeg", "image/jpeg"}, {"/sdcard/e.mp4", "video/*"},
                {"/sdcard/f.bin", "*/*"}};
        for (String[] c : cases) {
            NotificationClient.openFile(c[0]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("file://" + c[0]), view.getData());
            assertEquals(c[1], view.getType());
        }
    }

    @Test
    public void playSoundReusesOnePlayer()
    {
        // Gives every data source an empty MediaInfo so the shadow player accepts any URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NotificationClient.playSound("content://media/one");
        MediaPlayer player = ReflectionHelpers.getStaticField(NotificationClient.class, "m_mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(player).getTheAudioStreamType());
        // From here any call made in a state the player does not allow fails the test, so the
        // second playSound must move the reused player through valid states.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        NotificationClient.playSound("content://media/two");
        assertSame(player, ReflectionHelpers.getStaticField(NotificationClient.class, "m_mediaPlayer"));
        assertEquals(DataSource.toDataSource("content://media/two"), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void minimizeStartsHomeInNewTask()
    {
        NotificationClient.minimize();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags must equal NEW_TASK exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void storageAvailableOnlyWhenMountedReadWrite()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NotificationClient.isExternalStorageAvailable();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        NotificationClient.isExternalStorageAvailable();
        assertEquals(Arrays.asList("sendStorageAvailable true", "sendStorageAvailable false"), newCalls());
    }

    @Test
    public void keyboardListenerSendsRectangleOnEachLayout()
    {
        NotificationClient.listenKeyboardHeight();
        // Registered twice, yet each layout pass below yields only one call.
        NotificationClient.listenKeyboardHeight();
        // The root keeps its laid-out height (470 px) while the visible frame (the display) shrinks.
        View root = activity.getWindow().getDecorView();
        // With the display at 270 px the result is 160 135 320 200: 135 is half of 270 and 200 is
        // 470 minus 270.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(270);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // At 420 px the centre is 210 and the reported height is 0, although 470 minus 420 is 50.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(420);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("sendKeyboardRectangle 160 135 320 200", "sendKeyboardRectangle 160 210 320 0"), newCalls());

        // A new activity, as after rotation, listens on its own root view.
        controller.recreate();
        NotificationClient.listenKeyboardHeight();
        // The baseline is taken again because recreate() makes its own lifecycle calls.
        launched = NativeLibrary.calls.size();
        // The display is still 420 px high, so the new root reports 160 210 320 0.
        controller.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("sendKeyboardRectangle 160 210 320 0"), newCalls());
    }

    @Test
    public void networkServiceNotifyOnlyLogs()
    {
        NetworkService.notify("ignored");
        // Only the first log line under the tag NetworkService is checked.
        assertEquals("NetworkService notify", ShadowLog.getLogsForTag("NetworkService").get(0).msg);
    }
}
