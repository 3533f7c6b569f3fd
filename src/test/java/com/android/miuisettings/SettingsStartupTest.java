/*
 * Checks the commands the SettingsStartup receiver sends through su when the device finishes
 * booting. One test sends a real boot broadcast and expects the full command sequence in order.
 * The other calls onReceive directly and shows that a bad memory mode stops the sequence after the
 * CPU mode has been sent.
 */
package com.android.miuisettings;

import static com.android.miuisettings.MiuiSettingsTest.MINFREE_0;
import static com.android.miuisettings.MiuiSettingsTest.PEGASUSQ;
import static com.android.miuisettings.MiuiSettingsTest.prefs;
import static com.android.miuisettings.MiuiSettingsTest.suLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStartupTest {
	@Before
	public void clearSuLog() {
		new File(System.getenv("SU_LOG")).delete();
	}

	@Test
	public void bootSendsStoredModes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so it must be idled before the receiver
		// has run and written to the log.
		shadowOf(Looper.getMainLooper()).idle();
		// With nothing stored, the order is fixed: CPU mode, adj, minfree, then the two sysctl
		// settings.
		assertEquals(Arrays.asList(PEGASUSQ,
				"echo '0,1,2,4,9,15' > /sys/module/lowmemorykiller/parameters/adj", MINFREE_0,
				"busybox sysctl -w kernel.panic_on_oops=1", "busybox sysctl -w kernel.panic=0"), suLog());
	}

	@Test
	public void badMemoryModeStillLeavesCpuModeApplied() throws Exception {
		prefs().edit().putString("lowmem", "low").commit();
		// Calling onReceive directly lets the parse exception reach the test instead of the
		// looper.
		assertThrows(NumberFormatException.class, () -> new SettingsStartup().onReceive(
				RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED)));
		// Only the CPU command was sent, because the CPU mode is sent before the memory mode is
		// parsed.
		assertEquals(Collections.singletonList(PEGASUSQ), suLog());
	}
}
