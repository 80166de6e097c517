package com.cyveza.android.vellavia;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.cyveza.android.vellavia.activities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import java.time.Duration;

import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ScratchScreensTest {
	@Test
	public void review() throws Exception {
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		AppHost.sendBattery(59, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3800, 300);
		Activity a = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsInstant.class));
		System.out.println("inst " + AppHost.visibleTexts(a));
	}
}
