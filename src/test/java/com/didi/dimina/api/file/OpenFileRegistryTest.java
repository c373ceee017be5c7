/*
 * Checks that OpenFileRegistry ties each descriptor string to an owner id: only that owner can get
 * or close it, closing one owner leaves other owners' files open, and a closed descriptor cannot
 * be closed again.
 */
package com.didi.dimina.api.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class OpenFileRegistryTest {
	@Test
	public void descriptorsServeOnlyTheirOwnerAndCloseOnce() throws Exception {
		File file = File.createTempFile("open", ".bin");
		file.deleteOnExit();
		OpenFileRegistry registry = new OpenFileRegistry();
		RandomAccessFile mine = new RandomAccessFile(file, "r"), theirs = new RandomAccessFile(file, "r");
		String fd = registry.add("reai.mine", file, mine), other = registry.add("reai.theirs", file, theirs);
		assertEquals(mine, registry.get("reai.mine", fd).getHandle());
		String foreign = assertThrows(IllegalArgumentException.class, () -> registry.get("reai.mine", other)).getMessage();
		// Another owner's descriptor fails with the same message as an unknown one, so the error
		// does not reveal that the foreign descriptor exists.
		assertEquals(assertThrows(IllegalArgumentException.class, () -> registry.get("reai.mine", "unknown")).getMessage(), foreign);
		// The wrong owner's close is rejected and leaves that file open, as the check after
		// closeOwner confirms.
		assertThrows(IllegalArgumentException.class, () -> registry.close("reai.mine", other));
		registry.closeOwner("reai.mine");
		assertFalse(mine.getChannel().isOpen());
		assertTrue(theirs.getChannel().isOpen());
		registry.close("reai.theirs", other);
		assertFalse(theirs.getChannel().isOpen());
		// A second close of the same descriptor is rejected rather than ignored.
		assertThrows(IllegalArgumentException.class, () -> registry.close("reai.theirs", other));
	}
}
