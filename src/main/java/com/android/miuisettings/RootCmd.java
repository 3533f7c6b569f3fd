/*
 * Runs one command in a root shell started with su and gathers everything it prints as text,
 * adding a newline after each line read.
 */
package com.android.miuisettings;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Runs a command in a root shell opened with su.
 */
public class RootCmd {

	/**
	 * Writes the command and then exit to the shell, and returns what the shell printed once it
	 * has ended. Failures are logged, and give what was read so far.
	 */
	public static String execRootCmd(String cmd) {
		StringBuilder result = new StringBuilder();
		try {
			// redirectErrorStream merges stderr into stdout, so the single reader below collects
			// error messages too, and no second stream is left unread.
			Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			os.writeBytes("exit\n");
			os.flush();
			// Closing the input after "exit" ends the shell's input, so the read loop below
			// reaches end of stream instead of waiting for more commands.
			os.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line).append('\n');
			}
			reader.close();
			// The exit status is waited for but never checked, so a failing command still returns
			// whatever it printed.
			process.waitFor();
		} catch (Exception e) {
			Log.e("RootCmd", "execRootCmd failed: " + cmd, e);
		}
		return result.toString();
	}
}
