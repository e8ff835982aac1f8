/*
 * Checks that findUpdateInstaller searches downloads before utils, and that copyFile replaces a
 * target with a runnable copy whose exit code runCmd returns.
 */
package com.ti.ccstudio.p2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installerIsFoundInDownloadsFirstThenUtils() throws Exception {
		File downloads = tmp.newFolder("downloads");
		File utils = tmp.newFolder("utils");
		assertNull(RunHelper.findUpdateInstaller(null, utils, downloads));
		new File(utils, "b.run").createNewFile();
		assertEquals(new File(utils, "b.run"), RunHelper.findUpdateInstaller(null, utils, downloads));
		new File(downloads, "c.run").createNewFile();
		new File(downloads, "a.txt").createNewFile();
		// c.run in downloads wins over b.run in utils despite sorting later, and a.txt lacks the
		// .run suffix these names assume for a host that is neither macOS nor Windows.
		assertEquals(new File(downloads, "c.run"), RunHelper.findUpdateInstaller(null, utils, downloads));
	}

	@Test
	public void copiedInstallerReplacesTargetAndRuns() throws Exception {
		File from = tmp.newFile("from.run");
		Files.writeString(from.toPath(), "#!/bin/sh\nexit 3\n");
		from.setExecutable(true);
		File to = new File(tmp.getRoot(), "utils/from.run");
		to.getParentFile().mkdirs();
		// The old content shows that the copy replaces an existing file.
		Files.writeString(to.toPath(), "old copy");
		RunHelper.copyFile(null, from, to);
		assertEquals("#!/bin/sh\nexit 3\n", Files.readString(to.toPath()));
		RunHelper.RC rc = RunHelper.runCmd(new String[] { to.getAbsolutePath() }, true);
		// Exit code 3 shows that the copy kept the execute bit and that runCmd waited for the
		// process.
		assertEquals(3, rc.exitCode);
		assertEquals(to.getAbsolutePath(), rc.cmds[0]);
	}
}
