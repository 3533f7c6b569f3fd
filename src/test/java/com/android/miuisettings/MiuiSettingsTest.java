/*
 * Drives the MiuiSettings activity under Robolectric and checks both its effects inside Android
 * and the shell commands it sends as root. Each root command lands as one line in the file named
 * by the SU_LOG environment variable. That file is deleted before every test, so a test sees only
 * its own commands and can check them by index. The constants give the exact command strings
 * expected for the CPU modes, the memory thresholds and the renamed system apps, and the startup
 * tests reuse them.
 */
package com.android.miuisettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MiuiSettingsTest {
	/**
	 * Prefix for per-core sysfs paths; appending "0/cpufreq/scaling_governor" yields
	 * /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor.
	 */
	static final String CPU = "/sys/devices/system/cpu/cpu";
	/**
	 * Expected CPU command when no mode is stored or mode "0" is assumed: sets the pegasusq
	 * governor on core 0, keeps core 1 online and turns cores 2 and 3 off.
	 */
	static final String PEGASUSQ = "echo pegasusq > " + CPU + "0/cpufreq/scaling_governor;echo 1 > "
			+ CPU + "1/online;echo 0 > " + CPU + "2/online;echo 0 > " + CPU + "3/online";
	/**
	 * Expected CPU command for an unrecognised mode: performance governor with cores 1 to 3 all
	 * online.
	 */
	static final String PERFORMANCE = "echo performance > " + CPU + "0/cpufreq/scaling_governor;echo 1 > "
			+ CPU + "1/online;echo 1 > " + CPU + "2/online;echo 1 > " + CPU + "3/online";
	/**
	 * Template for the minfree command; %s takes the comma-separated list of six values.
	 */
	static final String MINFREE = "echo '%s' > /sys/module/lowmemorykiller/parameters/minfree";
	/**
	 * The minfree list sent when no memory mode is stored and when the stored mode is unknown.
	 */
	static final String MINFREE_0 = String.format(MINFREE, "8192,10240,12288,14336,16384,20480");
	/**
	 * App names that assertRenamed expects the Lite switch to move, in this exact order.
	 */
	static final String[] APKS = { "GoogleServicesFramework", "GoogleBackupTransport",
			"GoogleCalendarSyncAdapter", "GoogleContactsSyncAdapter", "GoogleLoginService",
			"GooglePartnerSetup", "ChromeBookmarksSyncAdapter", "Baidusearch" };

	/** The commands that reached stubs/su since the test began. */
	static List<String> suLog() throws Exception {
		// A missing log file means no command was sent, so it reads as an empty list instead of an
		// error.
		File log = new File(System.getenv("SU_LOG"));
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Before
	public void clearSuLog() {
		// Runs before each test; if the file is absent, delete just returns false.
		new File(System.getenv("SU_LOG")).delete();
	}

	/**
	 * Clicks a preference the way the list would, so its click and change handlers run.
	 */
	private static void click(MiuiSettings activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	@Test
	public void launchShowsPreferencesWithActionBar() {
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		assertNotNull(activity.getActionBar());
		// The screen must hold exactly these six top-level preferences; adding one breaks this
		// count.
		assertEquals(6, activity.getPreferenceScreen().getPreferenceCount());
		for (String key : new String[] { "filter_reduce_noise", "storage", "Lite", "powermanage",
				"lowmem", "application_version" }) {
			assertNotNull(key, activity.findPreference(key));
		}
	}

	@Test
	public void noiseReductionBoxStoresSetting() throws Exception {
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("filter_reduce_noise");
		// The box starts checked, so the first click must store 0 and the second click 1.
		assertTrue(box.isChecked());
		click(activity, "filter_reduce_noise");
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), "filter_reduce_noise"));
		click(activity, "filter_reduce_noise");
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), "filter_reduce_noise"));
	}

	@Test
	public void storageBoxMirrorsSystemProperty() {
		// Set before the activity is built, so the activity reads "1" when it creates the box.
		SystemProperties.set("persist.sys.vold.switchexternal", "1");
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		assertTrue(((CheckBoxPreference) activity.findPreference("storage")).isChecked());
		click(activity, "storage");
		assertEquals("0", SystemProperties.get("persist.sys.vold.switchexternal"));
	}

	@Test
	public void aboutOpensBlog() {
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		click(activity, "application_version");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.settings-blog.example/page", intent.getDataString());
	}

	@Test
	public void homeClosesScreen() {
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Checks that the log starts with the remount and then holds one mv per entry in APKS, in
	 * order; for example i = 0 with ".bak" to ".apk" expects "mv
	 * /system/app/GoogleServicesFramework.bak /system/app/GoogleServicesFramework.apk" at index 1.
	 */
	private static void assertRenamed(String from, String to) throws Exception {
		List<String> log = suLog();
		assertEquals("mount -o remount rw /system", log.get(0));
		for (int i = 0; i < APKS.length; i++) {
			String path = "/system/app/" + APKS[i];
			assertEquals("mv " + path + from + " " + path + to, log.get(i + 1));
		}
	}

	@Test
	public void liteRenamesApksOnPause() throws Exception {
		ActivityController<MiuiSettings> controller = Robolectric.buildActivity(MiuiSettings.class).setup();
		// Lite starts unchecked, so pausing must restore the ".bak" files to ".apk".
		assertFalse(((CheckBoxPreference) controller.get().findPreference("Lite")).isChecked());
		controller.pause();
		assertRenamed(".bak", ".apk");

		// Clears the log so the second assertRenamed again finds the remount at index 0.
		clearSuLog();
		controller = Robolectric.buildActivity(MiuiSettings.class).setup();
		// Checking Lite turns the rename around on the next pause: ".apk" files become ".bak".
		click(controller.get(), "Lite");
		controller.pause();
		assertRenamed(".apk", ".bak");
	}

	@Test
	public void filesStatusTellsWhetherPathExists() throws Exception {
		// createTempFile creates the file, so the path exists until the delete below.
		File file = File.createTempFile("lite", ".bak");
		assertTrue(MiuiSettings.filesStatus(file.getPath()));
		file.delete();
		assertFalse(MiuiSettings.filesStatus(file.getPath()));
	}

	@Test
	public void pauseSendsStoredModes() throws Exception {
		prefs().edit().putString("lowmem", "1").commit();
		// Pausing alone is enough to send the stored CPU and memory modes.
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().pause().get();
		assertFalse(activity.isFinishing());
		List<String> log = suLog();
		assertTrue(log.contains(PEGASUSQ));
		// Memory mode "1" gives a different list from MINFREE_0, which shows the stored value
		// picks the thresholds.
		assertTrue(log.contains(String.format(MINFREE, "12800,13824,14848,16640,18688,20480")));
	}

	@Test
	public void unknownModesFallBack() throws Exception {
		prefs().edit().putString("powermanage", "9").putString("lowmem", "9").commit();
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		activity.changemode();
		activity.memorymode();
		List<String> log = suLog();
		// changemode sends a single command, so its output is at index 0.
		assertEquals(PERFORMANCE, log.get(0));
		// Index 2 because memorymode first writes the adj line, as in the boot sequence, and only
		// then minfree.
		assertEquals(MINFREE_0, log.get(2));
	}

	@Test
	public void nonNumericCpuModeThrowsBeforeAnyCommand() throws Exception {
		prefs().edit().putString("powermanage", "fast").commit();
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		// The stored mode is parsed as a number before anything runs, so "fast" throws and the log
		// stays empty.
		assertThrows(NumberFormatException.class, activity::changemode);
		assertTrue(suLog().isEmpty());
	}

	@Test
	public void shortcutOnFirstLaunchOnly() {
		MiuiSettings activity = Robolectric.buildActivity(MiuiSettings.class).setup().get();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The first launch sends exactly one broadcast, the shortcut install.
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(activity.getString(R.string.Apps), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.market), icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.android.miuisettings.Apps", target.getComponent().getClassName());
		// The shortcut target must resolve to an activity declared in the manifest, or the
		// launcher icon would lead nowhere.
		assertNotNull(activity.getPackageManager().resolveActivity(target, 0));

		// A second launch must not add another broadcast; the count stays at 1.
		Robolectric.buildActivity(MiuiSettings.class).setup();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
