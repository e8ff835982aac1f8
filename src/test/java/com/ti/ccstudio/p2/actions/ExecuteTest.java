/*
 * Starts Equinox once for the whole class with Launcher's properties but no application, finds the
 * com.ti.ccstudio.p2.actions bundle, and calls RunInstallerAction.execute on an instance loaded
 * through it. The tests share that instance and its Method in static fields, so startFramework
 * must run before any test, and each returned status is read through toString. One test expects
 * success and mirrored bundles; the other walks four failure setups plus a folder with no
 * downloads, each expecting an ERROR status that names ccs_p2_updates.log.
 */
package com.ti.ccstudio.p2.actions;

import static com.ti.ccstudio.p2.actions.DirectorTest.FEATURES;
import static com.ti.ccstudio.p2.actions.DirectorTest.SOURCE;
import static com.ti.ccstudio.p2.actions.DirectorTest.installFolder;
import static com.ti.ccstudio.p2.actions.DirectorTest.log;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** execute(String) called from code inside the started framework. */
public class ExecuteTest {
	private static Object action;
	private static Method execute;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startFramework() throws Exception {
		EclipseStarter.setInitialProperties(Launcher.properties());
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (Bundle bundle : context.getBundles()) {
			if ("com.ti.ccstudio.p2.actions".equals(bundle.getSymbolicName())) {
				// Loading through the bundle gives the class as the running framework defines it,
				// not the copy on the test classpath.
				Class<?> actionClass = bundle.loadClass(RunInstallerAction.class.getName());
				action = actionClass.getConstructor().newInstance();
				execute = actionClass.getMethod("execute", String.class);
			}
		}
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		EclipseStarter.shutdown();
	}

	private String execute(File installFolder) throws Exception {
		return execute.invoke(action, installFolder.getPath()).toString();
	}

	@Test
	public void executeMirrorsListedFeatures() throws Exception {
		File folder = installFolder(tmp.getRoot(), true, FEATURES);
		assertTrue(execute(folder).startsWith("Status OK"));
		assertTrue(new File(folder, "downloads/featurerepo/plugins/bundle.b_2.0.0.jar").isFile());
	}

	@Test
	public void eachFailureIsAnErrorNamingTheLog() throws Exception {
		// Each row pairs a setup name with text the log must then contain.
		String[][] cases = {
				{ "no manifest", "No manifest file" },
				{ "no installer", "Can't find update installer" },
				{ "no properties", "UpdateInstaller didn't run" },
				{ "bad repository", "No repository found" } };
		for (String[] failure : cases) {
			// Only the no installer and no properties setups leave the installer out; no
			// properties adds silent.run in its place.
			boolean withInstaller = !failure[0].equals("no installer") && !failure[0].equals("no properties");
			File folder = installFolder(tmp.newFolder(), withInstaller,
					failure[0].equals("no manifest") ? null : "feature.a " + SOURCE + "missing\n");
			if (failure[0].equals("no properties")) {
				File silent = new File(folder, "downloads/silent.run");
				Files.writeString(silent.toPath(), "#!/bin/sh\n");
				silent.setExecutable(true);
			}
			String status = execute(folder);
			assertTrue(failure[0], status.startsWith("Status ERROR") && status.contains("ccs_p2_updates.log"));
			assertTrue(failure[0], log(folder).contains(failure[1]));
		}
		// Without a downloads folder the status must still name the log, and downloads must not be
		// created.
		File noDownloads = tmp.newFolder();
		String status = execute(noDownloads);
		assertTrue(status.startsWith("Status ERROR") && status.contains("ccs_p2_updates.log"));
		assertFalse(new File(noDownloads, "downloads").exists());
	}
}
