/*
 * Runs p2's director through Launcher to install runInstaller.unit into a temporary install
 * folder, then checks what the install leaves behind. installFolder prepares the downloads
 * directory that the action reads, install starts the director on that folder, and log reads back
 * the action's log, so each test must build the folder before installing. One test expects the
 * listed features mirrored into downloads/featurerepo; the other expects a bad source to fail the
 * install and leave no repository.
 */
package com.ti.ccstudio.p2.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The action as p2 runs it: the director installs the stub unit whose configure step calls it. */
public class DirectorTest {
	static final String SOURCE = new File("src/test/source-repo").toURI().toString();
	/**
	 * Manifest lines are id, source URI and an optional version; feature.a gives neither group
	 * suffix nor version, while feature.b names its group and 2.0.0.
	 */
	static final String FEATURES = "feature.a " + SOURCE + "\nfeature.b.feature.group " + SOURCE + " 2.0.0\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An install folder whose downloads holds the stand-in installer, if asked, and the manifest, if given. */
	static File installFolder(File root, boolean withInstaller, String manifest) throws IOException {
		File downloads = new File(root, "downloads");
		downloads.mkdirs();
		if (withInstaller) {
			Files.copy(Paths.get("stubs/update-installer.run"), downloads.toPath().resolve("update-installer.run"),
					StandardCopyOption.COPY_ATTRIBUTES);
		}
		if (manifest != null) {
			Files.writeString(downloads.toPath().resolve("Manifest.txt"), manifest);
		}
		return root;
	}

	static String log(File installFolder) throws IOException {
		return Files.readString(installFolder.toPath().resolve("downloads/ccs_p2_updates.log"));
	}

	private int install(File installFolder) throws Exception {
		// Returns the director's exit code, 0 when the install completed.
		return Launcher.run("-repository", new File("stubs/installer-unit").toURI().toString(),
				"-installIU", "runInstaller.unit", "-destination", installFolder.getPath(), "-profile", "test");
	}

	@Test
	public void installMirrorsListedFeatures() throws Exception {
		File folder = installFolder(tmp.getRoot(), true, FEATURES);
		assertEquals(0, install(folder));
		File repo = new File(folder, "downloads/featurerepo");
		try (ZipFile content = new ZipFile(new File(repo, "content.jar"))) {
			String xml = new String(content.getInputStream(content.getEntry("content.xml")).readAllBytes());
			// feature.a was listed bare, yet it must appear as feature.a.feature.group at version
			// 1.0.0.
			assertTrue(xml.contains("'feature.a.feature.group' version='1.0.0'"));
			assertTrue(xml.contains("'feature.b.feature.group' version='2.0.0'"));
		}
		assertTrue(new File(repo, "plugins/bundle.a_1.0.0.jar").isFile());
		assertTrue(new File(repo, "plugins/bundle.b_2.0.0.jar").isFile());
		// The installer must land in utils with its execute bit kept.
		assertTrue(new File(folder, "utils/update-installer.run").canExecute());
		assertTrue(log(folder).contains("Mirrored [feature.b.feature.group 2.0.0]"));
	}

	@Test
	public void failedInstallIsUndone() throws Exception {
		// feature.c points at the source URI with missing appended, so the install must fail.
		File folder = installFolder(tmp.getRoot(), true, FEATURES + "feature.c " + SOURCE + "missing\n");
		assertNotEquals(0, install(folder));
		assertFalse(new File(folder, "downloads/featurerepo").exists());
		assertTrue(log(folder).contains("general exception No repository found"));
	}
}
