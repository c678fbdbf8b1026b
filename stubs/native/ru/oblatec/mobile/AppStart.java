// The start, as Android's launcher and the Qt side would run the app, played by Robolectric in place
// of a device: not a test (no assertions), it shows the app's Log lines and the native calls.
package ru.oblatec.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<NotificationClient> activity = Robolectric.buildActivity(NotificationClient.class, launch).setup();
        Intent asked = shadowOf(app).getNextStartedService();
        ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, asked).create().startCommand(0, 1);
        activity.pause().stop().destroy();
        if (asked.filterEquals(shadowOf(app).getNextStoppedService())) {
            service.destroy();
        }
    }
}
