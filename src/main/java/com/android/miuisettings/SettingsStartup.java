/*
 * Reapplies the stored CPU and low-memory modes whenever this receiver fires. It uses the same
 * "powermanage" and "lowmem" keys, defaults and shell commands as changemode and memorymode in
 * MiuiSettings, so changes to either table must be copied to both places. The "Lite" renames and
 * the checkbox settings are not touched here.
 */
package com.android.miuisettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStartup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent bootintent) {
		// This reads the same default SharedPreferences file the settings screen writes, opened
		// through the receiver's Context.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String data = prefs.getString("powermanage", "2");
		// A non-numeric stored string makes parseInt throw, which ends onReceive before the memory
		// settings below are applied.
		int mode = Integer.parseInt(data);

		// Case 0 sets ondemand and takes cpu1 to cpu3 offline. Case 1 brings cpu1 online. Case 2
		// switches to pegasusq with cpu1 online. Case 3, and any other number, uses performance
		// with cpu1 to cpu3 online.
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

		String lowmemData = prefs.getString("lowmem", "0");
		// This parse can also throw on a non-numeric value, after the CPU mode above has already
		// been written.
		int lowmemMode = Integer.parseInt(lowmemData);

		// Only the minfree list changes between cases; the default branch repeats case 0, so an
		// unknown number behaves like the default "0".
		switch (lowmemMode) {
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
}
