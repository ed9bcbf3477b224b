package com.evvinia.appayassistex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class APPayAssistExTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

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

	@Test
	public void startPayStartsThePluginForResult() {
		assertEquals(APPayAssistEx.START_SUCCESS, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
		assertEquals("payData", startedForResult(APPayAssistEx.REQUESTCODE).getStringExtra("payData"));

		assertEquals(APPayAssistEx.START_FAIL, APPayAssistEx.startPay(activity, "", APPayAssistEx.MODE_DEBUG));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void startAuthStartsThePluginForResult() {
		assertEquals(APPayAssistEx.START_SUCCESS, APPayAssistEx.startAuth(activity, "authData", APPayAssistEx.MODE_DEBUG));
		assertEquals("authData", startedForResult(APPayAssistEx.REQUESTCODE_AUTH).getStringExtra("authData"));

		assertEquals(APPayAssistEx.START_FAIL, APPayAssistEx.startAuth(activity, "", APPayAssistEx.MODE_DEBUG));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void launchFailureShowsTheDialog() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(APPayAssistEx.START_FAIL, APPayAssistEx.startPay(activity, "payData", APPayAssistEx.MODE_DEBUG));
		assertEquals("通联支付插件启动失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
