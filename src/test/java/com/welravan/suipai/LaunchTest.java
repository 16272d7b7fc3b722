package com.welravan.suipai;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** Launch: splash, first-open guide, and where the splash goes afterwards. */
public class LaunchTest extends AppTestBase {

    @Test
    public void firstOpenShowsGuide() throws Exception {
        final WelcomeActivity welcome = open(WelcomeActivity.class, null);
        waitUntil("the splash timer", welcome::isFinishing);
        Intent next = started(welcome);
        assertEquals(DescActivity.class.getName(), next.getComponent().getClassName());
    }
}
