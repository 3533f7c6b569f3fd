/*
 * Presents a preference screen of device tweaks and applies them to the system. The
 * noise-reduction checkbox writes a Settings.System value and the storage checkbox writes a
 * persistent system property. The remaining choices are read from the default shared preferences
 * and pushed through RootCmd shell commands each time the activity pauses. onCreate inflates the
 * screen from XML, syncs the checkboxes with the current system state and sends a one-time
 * launcher shortcut broadcast. SettingsStartup reads the same "powermanage" and "lowmem" keys and
 * repeats the same command tables, so the two files must stay in step.
 */
package com.android.miuisettings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * The fields hold the preferences looked up by key in onCreate, and onPreferenceTreeClick compares
 * them by identity, so they must be the same objects the framework passes back.
 */
public class MiuiSettings extends PreferenceActivity {
	private CheckBoxPreference mDualMic, mStorage, mLite;
	private PreferenceScreen mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The home button is enabled so that onOptionsItemSelected can finish the activity on
		// android.R.id.home; getActionBar returns null when the theme has no action bar.
		android.app.ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
		}

		super.onCreate(savedInstanceState);
		// This must run before any findPreference call below, because those lookups return null
		// until the XML hierarchy is inflated; a missing key still passes the cast, and the later
		// setChecked then throws NullPointerException.
		addPreferencesFromResource(R.xml.miui_settings);

		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mApp = (PreferenceScreen) getPreferenceScreen().findPreference(
				"application_version");

		mDualMic = (CheckBoxPreference) findPreference("filter_reduce_noise");
		mStorage = (CheckBoxPreference) findPreference("storage");
		// The checkbox mirrors the persistent property and shows unchecked when the property is
		// unset; onPreferenceTreeClick writes it back as "1" or "0".
		mStorage.setChecked(SystemProperties.getBoolean(
				"persist.sys.vold.switchexternal", false));

		mLite = (CheckBoxPreference) findPreference("Lite");
		// The box is checked when the renamed .bak file exists. setChecked on a persistent
		// preference also stores the value under "Lite", which is the value onPause reads back.
		mLite.setChecked(filesStatus("/system/app/GoogleServicesFramework.bak"));
		// add shortcut
		shortcut();
		// This runs last so the checkbox shows the stored Settings.System value rather than the
		// value inflated from XML.
		updateDualMicState();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// The CheckBoxPreference has already toggled itself by the time this is called, so
		// isChecked gives the new state to store.
		if (preference == mDualMic) {
			if (mDualMic.isChecked()) {
				Settings.System.putInt(getContentResolver(),
						"filter_reduce_noise", 1);
			} else {
				Settings.System.putInt(getContentResolver(),
						"filter_reduce_noise", 0);
			}
		} else if (preference == mStorage) {
			// The value is written as "1" or "0", which SystemProperties.getBoolean in onCreate
			// reads back as true or false.
			SystemProperties.set("persist.sys.vold.switchexternal",
					mStorage.isChecked() ? "1" : "0");
		} else if (preference == mApp) {
			blog();
		}
		// The superclass is still called for every preference, so nested screens and intents
		// declared in the XML keep working.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Every pause reapplies one of two fixed sets of renames, chosen by the stored "Lite"
		// flag: true moves each .apk to .bak, and false moves each .bak back. Once a file is
		// already renamed, its mv has no source left to move, so repeated pauses reach the same
		// end state.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("Lite", false))
		{
			// /system is remounted read-write first, and the renames that follow depend on this
			// order.
			RootCmd.execRootCmd("mount -o remount rw /system");
			RootCmd.execRootCmd("mv /system/app/GoogleServicesFramework.apk /system/app/GoogleServicesFramework.bak");
			RootCmd.execRootCmd("mv /system/app/GoogleBackupTransport.apk /system/app/GoogleBackupTransport.bak");
			RootCmd.execRootCmd("mv /system/app/GoogleCalendarSyncAdapter.apk /system/app/GoogleCalendarSyncAdapter.bak");
			RootCmd.execRootCmd("mv /system/app/GoogleContactsSyncAdapter.apk /system/app/GoogleContactsSyncAdapter.bak");
			RootCmd.execRootCmd("mv /system/app/GoogleLoginService.apk /system/app/GoogleLoginService.bak");
			RootCmd.execRootCmd("mv /system/app/GooglePartnerSetup.apk /system/app/GooglePartnerSetup.bak");
			RootCmd.execRootCmd("mv /system/app/ChromeBookmarksSyncAdapter.apk /system/app/ChromeBookmarksSyncAdapter.bak");
			RootCmd.execRootCmd("mv /system/app/Baidusearch.apk /system/app/Baidusearch.bak");

		}else{
			RootCmd.execRootCmd("mount -o remount rw /system");
			RootCmd.execRootCmd("mv /system/app/GoogleServicesFramework.bak /system/app/GoogleServicesFramework.apk");
			RootCmd.execRootCmd("mv /system/app/GoogleBackupTransport.bak /system/app/GoogleBackupTransport.apk");
			RootCmd.execRootCmd("mv /system/app/GoogleCalendarSyncAdapter.bak /system/app/GoogleCalendarSyncAdapter.apk");
			RootCmd.execRootCmd("mv /system/app/GoogleContactsSyncAdapter.bak /system/app/GoogleContactsSyncAdapter.apk");
			RootCmd.execRootCmd("mv /system/app/GoogleLoginService.bak /system/app/GoogleLoginService.apk");
			RootCmd.execRootCmd("mv /system/app/GooglePartnerSetup.bak /system/app/GooglePartnerSetup.apk");
			RootCmd.execRootCmd("mv /system/app/ChromeBookmarksSyncAdapter.bak /system/app/ChromeBookmarksSyncAdapter.apk");
			RootCmd.execRootCmd("mv /system/app/Baidusearch.bak /system/app/Baidusearch.apk");
		}
		// Both mode writers run on every pause, whichever preference changed.
		changemode(); // When preferences modified, write to system
		memorymode();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Home is handled here because onCreate enabled the home button; every other item falls
		// through to the framework.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void updateDualMicState() {
		Log.i("MiuiSettings", "updateDualMicState");
		// The default is 1, so a device that has never stored the setting shows noise reduction as
		// on.
		mDualMic.setChecked(Settings.System.getInt(getContentResolver(),
				"filter_reduce_noise", 1) != 0);
	}

	/**
	 * Reads the "powermanage" list value, which defaults to "2", and writes the cpu0 governor plus
	 * the online state of cpu1 to cpu3 in one shell string joined by semicolons. For example, "1"
	 * selects ondemand with cpu1 online and cpu2 and cpu3 offline. A number outside 0 to 3 falls
	 * to default, which matches case 3. A non-numeric string makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void changemode() {
		String data = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getString("powermanage", "2");
		int mode = Integer.parseInt(data);
		switch (mode) {
		case 0:
			RootCmd.execRootCmd("echo ondemand > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor;" +
								"echo 0 > /sys/devices/system/cpu/cpu1/online;" +
								"echo 0 > /sys/devices/system/cpu/cpu2/online;" +
								"echo 0 > /sys/devices/system/cpu/cpu3/online");
			break;
		case 1:
			RootCmd.execRootCmd("echo ondemand > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor;" +
								"echo 1 > /sys/devices/system/cpu/cpu1/online;" +
								"echo 0 > /sys/devices/system/cpu/cpu2/online;" +
								"echo 0 > /sys/devices/system/cpu/cpu3/online");
			break;
		case 2:
			RootCmd.execRootCmd("echo pegasusq > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor;" +
								"echo 1 > /sys/devices/system/cpu/cpu1/online;" +
								"echo 0 > /sys/devices/system/cpu/cpu2/online;" +
								"echo 0 > /sys/devices/system/cpu/cpu3/online");
			break;
		case 3:
			RootCmd.execRootCmd("echo performance > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor;" +
								"echo 1 > /sys/devices/system/cpu/cpu1/online;" +
								"echo 1 > /sys/devices/system/cpu/cpu2/online;" +
								"echo 1 > /sys/devices/system/cpu/cpu3/online");
			break;
		default:
			RootCmd.execRootCmd("echo performance > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor;" +
								"echo 1 > /sys/devices/system/cpu/cpu1/online;" +
								"echo 1 > /sys/devices/system/cpu/cpu2/online;" +
								"echo 1 > /sys/devices/system/cpu/cpu3/online");
			break;
		}
	}

	/**
	 * Reads "lowmem", which defaults to "0", and writes six-entry adj and minfree lists for the
	 * low memory killer plus two sysctl values. Only the minfree list differs between cases. The
	 * adj list and both sysctl values are the same in every branch, and the default branch repeats
	 * case 0.
	 */
	public void memorymode() {
		String data = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getString("lowmem", "0");
		int mode = Integer.parseInt(data);
		switch (mode) {
		case 0:
			RootCmd.execRootCmd("echo '0,1,2,4,9,15' > /sys/module/lowmemorykiller/parameters/adj");
			RootCmd.execRootCmd("echo '8192,10240,12288,14336,16384,20480' > /sys/module/lowmemorykiller/parameters/minfree");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic_on_oops=1");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic=0");
			break;
		case 1:
			RootCmd.execRootCmd("echo '0,1,2,4,9,15' > /sys/module/lowmemorykiller/parameters/adj");
			RootCmd.execRootCmd("echo '12800,13824,14848,16640,18688,20480' > /sys/module/lowmemorykiller/parameters/minfree");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic_on_oops=1");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic=0");
			break;
		case 2:
			RootCmd.execRootCmd("echo '0,1,2,4,9,15' > /sys/module/lowmemorykiller/parameters/adj");
			RootCmd.execRootCmd("echo '1536,2048,5632,6144,6656,6656' > /sys/module/lowmemorykiller/parameters/minfree");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic_on_oops=1");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic=0");
			break;
		case 3:
			RootCmd.execRootCmd("echo '0,1,2,4,9,15' > /sys/module/lowmemorykiller/parameters/adj");
			RootCmd.execRootCmd("echo '5120,8192,10240,18944,22528,27648' > /sys/module/lowmemorykiller/parameters/minfree");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic_on_oops=1");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic=0");
			break;
		default:
			RootCmd.execRootCmd("echo '0,1,2,4,9,15' > /sys/module/lowmemorykiller/parameters/adj");
			RootCmd.execRootCmd("echo '8192,10240,12288,14336,16384,20480' > /sys/module/lowmemorykiller/parameters/minfree");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic_on_oops=1");
			RootCmd.execRootCmd("busybox sysctl -w kernel.panic=0");
			break;
		}
	}

	/**
	 * Hands the fixed URL to whatever activity handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException if no activity does.
	 */
	public void blog() {
		String url = "http://www.settings-blog.example/page";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * The shortcut is sent once per preference store. "isshortcut" defaults to true; after the
	 * broadcast it is set to false and committed synchronously, so later onCreate calls skip it.
	 * Setting the "duplicate" extra to false asks the launcher not to add a second copy.
	 */
	public void shortcut() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean isFirstIn = prefs.getBoolean("isshortcut", true);
		if (isFirstIn) {
			Intent shortcutintent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutintent.putExtra("duplicate", false);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					getString(R.string.Apps));
			Parcelable icon = Intent.ShortcutIconResource.fromContext(
					this, R.drawable.market);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			// The shortcut opens the activity named Apps in this package, launched with
			// ACTION_MAIN.
			String appClass = getPackageName() + ".Apps";
			ComponentName comp = new ComponentName(getPackageName(), appClass);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
					new Intent(Intent.ACTION_MAIN).setComponent(comp));
			sendBroadcast(shortcutintent);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isshortcut", false);
			editor.commit();
		}
	}

	/**
	 * Only existence is checked, so a directory at the path also returns true.
	 */
	public static boolean filesStatus(String path) {
		File f = new File(path);
		if (!f.exists()) {
			Log.i("File not exist:", path);
			return false;
		} else {
			Log.i("File exist:", path);
			return true;
		}
	}
}
