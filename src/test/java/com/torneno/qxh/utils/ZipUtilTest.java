/*
 * Builds a folder holding one file and one subfolder, and expects zipMutilFile to throw
 * IOException. The TemporaryFolder rule deletes the folder and any zip after the test.
 */
package com.torneno.qxh.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Zipping the top level of a folder.
 */
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(expected = IOException.class)
    public void aFolderWithASubfolderFailsInsteadOfGivingAPartialZip() throws Exception {
        File dir = tmp.newFolder("logs");
        Files.write(new File(dir, "a.log").toPath(), "line".getBytes());
        // The mkdir result is asserted, so the expected IOException can only come from the zip
        // call, not from setup.
        assertTrue(new File(dir, "old").mkdir());
        ZipUtil.zipMutilFile(dir.getPath(), new File(tmp.getRoot(), "logs.zip").getPath());
    }
}
