package com.zaldania.matatu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the script named by the system property `script` on a Phone (run.sh starts it); with no
 * script it starts the app and prints the first screen. Not a test: surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunner {
    @Test
    public void run() throws IOException {
        String file = System.getProperty("script");
        new Phone(null).script(file == null || file.isEmpty() ? "launch\nscreen"
                : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }
}
