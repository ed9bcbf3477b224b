/*
 * Robolectric tests drive the static entry points of APPayAssistEx against a fresh Activity and a
 * shadowed package manager. Each test checks the return code, the intent started for result and
 * the AlertDialog shown. A test fakes the plugin by registering a PackageInfo first. With no
 * plugin, or with an older versionCode, the call shows a prompt and starts nothing. The install
 * path is followed from the dialog's positive button to the ACTION_VIEW intent and the APK copied
 * into the cache. IndexPlugin is static shared state, so the one test that changes it puts it back
 * in a finally block.
 */
package com.evvinia.appayassistex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class APPayAssistExTest {

	/** The versionCode of the bundled plugin APK, stubs/plugin/AndroidManifest.xml. */
	private static final int BUNDLED_VERSION = 2;

	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own activity
	 * and its own queue of started intents.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The package name matches the plugin's, and startPay compares its versionCode against
	 * BUNDLED_VERSION: 2 counts as current, while 1 is older and prompts an update.
	 */
	private void installPlugin(int versionCode) {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.evvinia.appayassistex";
		plugin.versionCode = versionCode;
		shadowOf(activity.getPackageManager()).installPackage(plugin);
	}

	/**
	 * Pops the next launch and checks the fields every launch shares: the action, exactly
	 * FLAG_ACTIVITY_CLEAR_TOP with no other flag, the mode, a hostAddress extra, and the caller's
	 * package as merchBundleId. When nothing was started, started is null and this throws instead
	 * of failing an assertion.
	 */
	private Intent startedForResult(int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals("intent.evvinia.appayassistex", started.intent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.intent.getFlags());
		assertEquals(APPayAssistEx.MODE_DEBUG, started.intent.getStringExtra("mode"));
		assertTrue(started.intent.hasExtra("hostAddress"));
		assertEquals(activity.getPackageName(), started.intent.getStringExtra("merchBundleId"));
		return started.intent;
	}

	/** A caller on a device whose external storage is unavailable. */
	public static class NoExternalStorageActivity extends Activity {
		@Override
		public File getExternalCacheDir() {
			return null;
		}
	}

	/**
	 * Throws if no dialog has been shown, so call it only after a path that is expected to show
	 * one.
	 */
	private String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void startPayStartsAPluginAsNewAsTheBundledOne() {
		installPlugin(BUNDLED_VERSION);
		assertEquals(APPayAssistEx.START_SUCCESS, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
		assertEquals("payData", startedForResult(APPayAssistEx.REQUESTCODE).getStringExtra("payData"));

		// Even with the plugin installed, an empty payload gives START_FAIL and launches nothing.
		assertEquals(APPayAssistEx.START_FAIL, APPayAssistEx.startPay(activity, "", APPayAssistEx.MODE_DEBUG));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void startAuthStartsThePluginForResult() {
		installPlugin(BUNDLED_VERSION);
		assertEquals(APPayAssistEx.START_SUCCESS, APPayAssistEx.startAuth(activity, "authData", APPayAssistEx.MODE_DEBUG));
		assertEquals("authData", startedForResult(APPayAssistEx.REQUESTCODE_AUTH).getStringExtra("authData"));

		// Auth follows the same empty-payload rule as pay, under its own request code.
		assertEquals(APPayAssistEx.START_FAIL, APPayAssistEx.startAuth(activity, "", APPayAssistEx.MODE_DEBUG));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void launchFailureShowsTheDialog() {
		// The POS plugin's APK is not bundled, so the plugin is started as it is.
		APPayAssistEx.IndexPlugin = 2;
		try {
			// With checkActivities(true), startActivity throws when no activity resolves the
			// intent, which is how this test forces the launch to fail.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			assertEquals(APPayAssistEx.START_FAIL, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
			assertEquals("通联支付插件启动失败", latestDialogMessage());
		} finally {
			// Without this reset, the changed static would leak into later tests run in the same
			// JVM.
			APPayAssistEx.IndexPlugin = 0;
		}
	}

	@Test
	public void missingPluginPromptsTheInstallThroughTheFileProvider() {
		// No PackageInfo is registered, so the plugin counts as missing.
		assertEquals(APPayAssistEx.NOT_INSTALL, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
		assertEquals("尚未安装通联支付插件，是否安装？", latestDialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle() runs whatever the click queued on the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is offered as a content URI under the fileProvider authority, not as a file
		// path.
		assertEquals("content://com.evvinia.appayassistex.fileProvider/apk/APPayAssistEx.apk", install.getData().toString());
		assertTrue(new File(activity.getCacheDir(), "APPayAssistEx.apk").isFile());
	}

	@Test
	public void theBundledApkIsCopiedToThePrivateCacheAndNotMadeWorldWritable() throws IOException {
		// This activity's getExternalCacheDir returns null, so the APK must be written to
		// getCacheDir.
		Activity activity = Robolectric.buildActivity(NoExternalStorageActivity.class).setup().get();
		assertEquals(APPayAssistEx.NOT_INSTALL, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
		File apk = new File(activity.getCacheDir(), "APPayAssistEx.apk");
		assertTrue(apk.isFile());
		// The permissions are read from the host file system that Robolectric writes to, and the
		// test checks that others lack write access.
		assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void olderPluginPromptsTheUpdate() {
		// One version below the bundled one (here 1) gives the update prompt rather than the
		// install prompt.
		installPlugin(BUNDLED_VERSION - 1);
		assertEquals(APPayAssistEx.NOT_INSTALL, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
		assertEquals("发现新版本通联支付插件，是否安装？", latestDialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
