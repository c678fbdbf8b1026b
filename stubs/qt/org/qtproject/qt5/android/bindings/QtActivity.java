// Stand-in for Qt's Java binding QtActivity, which no package registry serves: a plain Activity, so
// that NotificationClient builds and runs without the Qt runtime.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty body: Qt's QtActivity starts the Qt runtime when created; this one does not.
 */
public class QtActivity extends Activity
{
}
