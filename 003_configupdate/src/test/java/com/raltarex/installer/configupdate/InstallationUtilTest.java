/*
 * Tests the static helpers of InstallationUtil directly: creating, extracting and selectively
 * updating zip archives, rewriting a web.xml inside a war, regex replacement in a file, running
 * shell commands with logging, and Java version checks. The archive tests read back through
 * unzipAll what the other methods wrote. Each test uses its own temporary folder, and the version
 * test restores the java.version property it overrides.
 */
package com.raltarex.installer.configupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationUtilTest {
	@TempDir
	Path tmp;

	@Test
	void zipsAFolderAndUnzipsTheSameFilesAndUpdatesAListedEntry() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src/conf"));
		Files.writeString(tmp.resolve("src/readme.txt"), "top");
		Files.writeString(src.resolve("app.properties"), "port=8080");
		String zip = tmp.resolve("app.zip").toString();

		// Entry names are relative to the given absolute source folder, as readme.txt and
		// conf/app.properties at the top of out show.
		InstallationUtil.createZip(zip, tmp.resolve("src").toAbsolutePath().toString());
		Path out = tmp.resolve("out");
		InstallationUtil.unzipAll(out.toFile(), new java.io.File(zip));
		assertEquals("top", Files.readString(out.resolve("readme.txt")));
		assertEquals("port=8080", Files.readString(out.resolve("conf/app.properties")));

		Files.writeString(out.resolve("conf/app.properties"), "port=9090");
		Files.writeString(out.resolve("readme.txt"), "changed but not listed");
		// Only entries named in the set are refreshed from out. readme.txt changed on disk too but
		// must stay "top" in the archive.
		InstallationUtil.updateZip(out.toFile(), new java.io.File(zip), Set.of("conf/app.properties"));
		Path again = tmp.resolve("again");
		InstallationUtil.unzipAll(again.toFile(), new java.io.File(zip));
		assertEquals("port=9090", Files.readString(again.resolve("conf/app.properties")));
		assertEquals("top", Files.readString(again.resolve("readme.txt")));
	}

	@Test
	void updatesArchivesMadeByAnotherDeflaterAndReplacesTheParamValueAcrossReadBoundaries() throws Exception {
		Path zip = tmp.resolve("app.war");
		String param = "<param-value>http://localhost:8080/IDMProv</param-value>";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// Level 0 still writes deflated entries, but with uncompressed blocks.
			// InstallationUtil must read and rewrite this layout like any other.
			out.setLevel(Deflater.NO_COMPRESSION);
			out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			// The 1000 filler characters place the param-value deep in the entry, so a replacement
			// that reads in chunks can meet it split across two reads.
			out.write(("x".repeat(1000) + param + "\n").getBytes());
			// putNextEntry closes the entry before it, so web.xml needs no closeEntry call.
			out.putNextEntry(new ZipEntry("index.html"));
			out.write("a".repeat(5000).getBytes());
			out.closeEntry();
		}
		Path dir = tmp.resolve("dir");
		// The expected file shows the param-value element replaced by the given text, with the
		// filler before it and the newline after it kept.
		InstallationUtil.unzipRisWar(dir.toFile(), zip.toFile(), "WEB-INF/web.xml", "<param-value>https://idm/IDMProv</param-value>");
		assertEquals("x".repeat(1000) + "<param-value>https://idm/IDMProv</param-value>\n", Files.readString(dir.resolve("WEB-INF/web.xml")));

		// Writes the edited web.xml from dir back into the war; index.html must come out unchanged
		// after the rewrite.
		InstallationUtil.updateRis(dir.toFile(), zip.toFile(), "WEB-INF/web.xml");
		Path out = tmp.resolve("out");
		InstallationUtil.unzipAll(out.toFile(), zip.toFile());
		assertEquals("a".repeat(5000), Files.readString(out.resolve("index.html")));
		assertTrue(Files.readString(out.resolve("WEB-INF/web.xml")).contains("https://idm/IDMProv"));
	}

	@Test
	void unzipAllRefusesAnEntryOutsideTheTargetFolder() throws Exception {
		Path zip = tmp.resolve("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// A "../" entry would resolve outside target, so unzipAll must throw IOException and
			// write nothing into the parent folder.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write("x".getBytes());
			out.closeEntry();
		}
		Path target = Files.createDirectories(tmp.resolve("target"));
		assertThrows(IOException.class, () -> InstallationUtil.unzipAll(target.toFile(), zip.toFile()));
		assertFalse(Files.exists(tmp.resolve("escaped.txt")));
	}

	@Test
	void replaceTextInFileReplacesByRegexAndLeavesNoBackups() throws Exception {
		Path file = Files.writeString(tmp.resolve("server.xml"), "<Connector port=\"8080\"/>\n<Connector port=\"8443\"/>\n");
		// The single argument reads "file,regex,replacement". Both ports match 8\d+, so both
		// become 9000, and no .orig or .new file may remain afterwards.
		assertEquals(0, InstallationUtil.replaceTextInFile(file + ",port=\"8\\d+\",port=\"9000\"", "Test", tmp.resolve("log").toString()));
		assertEquals("<Connector port=\"9000\"/>\n<Connector port=\"9000\"/>\n", Files.readString(file));
		assertFalse(Files.exists(tmp.resolve("server.xml.orig")));
		assertFalse(Files.exists(tmp.resolve("server.xml.new")));

		Files.writeString(file, "port=\"9000\"\n");
		// An empty replacement after the trailing comma deletes the match, leaving only the
		// newline.
		assertEquals(0, InstallationUtil.replaceTextInFile(file + ",port=\"9000\",", "Test", tmp.resolve("log").toString()));
		assertEquals("\n", Files.readString(file));
		// With only a file and a search term, and no second comma, the call returns 1.
		assertEquals(1, InstallationUtil.replaceTextInFile(file + ",port", "Test", tmp.resolve("log").toString()));
	}

	@Test
	void executeSystemCommandReturnsTheExitCodeAndLogsBothStreams() throws Exception {
		Path log = tmp.resolve("command.log");
		// The script writes one line to each stream and exits with 3, so the exit code and both
		// log prefixes can be checked.
		Path script = Files.writeString(tmp.resolve("run.sh"), "echo out\necho err >&2\nexit 3\n");
		int exit = InstallationUtil.executeSystemCommand("sh " + script, log.toString(), "Test", null);
		String text = Files.readString(log);
		assertEquals(3, exit);
		assertTrue(text.contains("[Test] OUTPUT: out"), text);
		assertTrue(text.contains("[Test] ERROR: err"), text);
		assertTrue(text.contains("[Test] EXITCODE: 3"), text);
	}

	@Test
	void executeSystemCommandReportsACommandThatCannotStart() {
		// A command that cannot start gives a nonzero result instead of an exception.
		assertNotEquals(0, InstallationUtil.executeSystemCommand("no-such-command-here", tmp.resolve("log").toString(), "Test", null));
	}

	@Test
	void javaVersionChecksTakeABareReleaseNumber() {
		String version = System.getProperty("java.version");
		try {
			// "17" has no dot, unlike "1.8.0" or "17.0.2", so both checks must accept a bare
			// release number.
			System.setProperty("java.version", "17");
			assertTrue(InstallationUtil.getJavaVersion());
			assertTrue(InstallationUtil.getJbossJavaVersion());
		} finally {
			System.setProperty("java.version", version);
		}
	}
}
