package com.ti.ccstudio.p2.common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * File and process helpers for the p2 actions. Each one logs to the action's log writer, or to
 * System.out when the log could not be opened.
 */
public class RunHelper {

	/** The command that was started and, when it was waited for, its exit code. */
	public static class RC {
		public String[] cmds;
		public int exitCode;
	}

	public static void log(PrintWriter out, String message) {
		if (out != null) {
			out.println(message);
		} else {
			System.out.println(message);
		}
	}

	/** True when downloadsDir holds a file whose name contains "manifest", in any case. */
	public static boolean findManifest(PrintWriter out, File downloadsDir) {
		File[] files = downloadsDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only regular files count, and case is folded, so a file named Manifest.txt
				// matches.
				if (file.isFile() && file.getName().toLowerCase().contains("manifest")) {
					log(out, "Found manifest " + file);
					return true;
				}
			}
		}
		log(out, "No manifest file in " + downloadsDir);
		return false;
	}

	/**
	 * The first entry by name ending in .app on macOS, .exe on Windows and .run elsewhere, looked
	 * for in downloadsDir, then in utilsDir; null when neither holds one.
	 */
	public static File findUpdateInstaller(PrintWriter out, File utilsDir, File downloadsDir) {
		String osName = System.getProperty("os.name").toLowerCase();
		// Goes by the prefix of os.name in lower case: "Mac OS X" gives .app, "Windows 11" gives
		// .exe, and anything else, such as Linux, gives .run.
		String suffix = osName.startsWith("mac") ? ".app" : osName.startsWith("windows") ? ".exe" : ".run";
		for (File dir : new File[] { downloadsDir, utilsDir }) {
			String[] names = dir.list();
			// list() gives null for a folder that is missing or not a folder, which is skipped
			// instead of failing.
			if (names == null) {
				continue;
			}
			// Sorting makes the pick independent of listing order: given b.run and a.run, a.run
			// wins.
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(suffix)) {
					File installer = new File(dir, name);
					log(out, "Found update installer " + installer);
					return installer;
				}
			}
		}
		log(out, "No update installer (*" + suffix + ") in " + downloadsDir + " or " + utilsDir);
		return null;
	}

	/** Copies from over to, replacing it, with its attributes, so a runnable file stays runnable. */
	public static void copyFile(PrintWriter out, File from, File to) throws IOException {
		FileUtils.copyFile(from, to);
		log(out, "Copied " + from + " to " + to);
	}

	/** Starts the command with its output passed through; when wait is true, waits for its exit code. */
	public static RC runCmd(String[] cmdArgs, boolean wait) throws IOException, InterruptedException {
		RC rc = new RC();
		rc.cmds = cmdArgs;
		// The child writes to this JVM's stdout and stderr, not to the log writer.
		Process process = new ProcessBuilder(cmdArgs).inheritIO().start();
		if (wait) {
			// Without wait, exitCode is left at 0 and says nothing about the outcome.
			rc.exitCode = process.waitFor();
		}
		return rc;
	}
}
