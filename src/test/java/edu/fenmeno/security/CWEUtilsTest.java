/*
 * Checks two CWEUtils helpers: CR/LF neutralising, expected to drop raw and percent-encoded line
 * breaks alike, and creating a temp file inside a given folder.
 */
package edu.fenmeno.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CWEUtilsTest {

	@Test
	public void neutralizeCRLFStripsLineBreaks() {
		assertEquals("ab c", CWEUtils.neutralizeCRLF("a\r\nb%0d%0a c"));
	}

	@Test
	public void secureTempFileIsCreatedInTheFolder() throws Exception {
		File dir = Files.createTempDirectory("cwe").toFile();
		File file = CWEUtils.createSecureTempFile(dir.getPath());
		assertTrue(file.isFile());
		assertEquals(dir, file.getParentFile());
	}
}
