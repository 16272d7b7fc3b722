package com.welravan.suipai;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command (`mvn -q test-compile exec:java`): runs {@link AppHost}, which hosts the app
 * under Robolectric against the stub API server, from a plain main().
 */
public final class RunApp {
    public static void main(String[] args) throws Exception {
        // A value set by the caller, for example with -D, is kept; only a missing one defaults to
        // false.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        // AppHost runs as a JUnit class, and its report goes to stdout.
        Result r = core.run(AppHost.class);
        // Robolectric leaves a non-daemon thread running, so exec:java would wait forever
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
