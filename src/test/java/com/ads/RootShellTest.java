/*
 * Checks that runCommands feeds each command to the same su shell in order: a cd into a temporary
 * folder followed by touch must create the file there.
 */
package com.ads;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RootShellTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsTheCommandsThroughSu() {
        File made = new File(folder.getRoot(), "made");
        RootShell.SU.runCommands(new String[]{"cd " + folder.getRoot(), "touch made"});
        assertTrue(made.exists());
    }
}
