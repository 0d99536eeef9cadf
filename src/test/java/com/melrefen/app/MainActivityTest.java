/*
 * Starts the app through Page and checks that MainActivity's bridge registered the "Intent" and
 * "VideoPlayer" plugins, each backed by the expected class.
 */
package com.melrefen.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCapacitorWithBothPlugins() {
        Page page = new Page();

        assertTrue(page.bridge.getPlugin("Intent").getInstance() instanceof IntentPlugin);
        assertTrue(page.bridge.getPlugin("VideoPlayer").getInstance() instanceof VideoPlayer);
    }
}
