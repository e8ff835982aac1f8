package com.ti.ccstudio.p2.actions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts this bundle's host: Equinox with every bundle on the classpath, target/classes among
 * them, running p2's director application. Not part of the shipped bundle.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	/** Runs the director with these arguments and returns its exit code: 0 done, 13 failed. */
	public static int run(String... args) throws Exception {
		Map<String, String> properties = properties();
		properties.put("eclipse.application", "org.eclipse.equinox.p2.director");
		EclipseStarter.setInitialProperties(properties);
		Object exitCode = EclipseStarter.run(args, null);
		// A result that is not an Integer counts as failure, 1.
		return exitCode instanceof Integer ? (Integer) exitCode : 1;
	}

	/** The framework's properties, with the classpath's bundles to start. */
	static Map<String, String> properties() throws IOException {
		StringJoiner bundles = new StringJoiner(",");
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			// A folder counts as a bundle only when it holds plugin.xml, as target/classes does. A
			// jar counts only when it has a Bundle-SymbolicName.
			if (file.isDirectory() ? new File(file, "plugin.xml").exists() : isBundle(file)) {
				bundles.add("reference:" + file.toURI() + "@start");
			}
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.compatibility.bootdelegation", "true");
		properties.put("osgi.configuration.area", new File("target/p2host").getAbsolutePath());
		// The cached state is wiped on every start, so changed classes are picked up.
		properties.put("osgi.clean", "true");
		properties.put("osgi.framework.useSystemProperties", "false");
		properties.put("eclipse.consoleLog", "true");
		return properties;
	}

	private static boolean isBundle(File file) throws IOException {
		try (JarFile jar = new JarFile(file)) {
			Manifest manifest = jar.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			// Directives such as ";singleton:=true" are stripped. The framework jar is left out
			// because it already runs as the system bundle.
			return name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi");
		}
	}
}
