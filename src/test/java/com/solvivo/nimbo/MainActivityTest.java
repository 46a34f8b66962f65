/*
 * Robolectric tests that a freshly started MainActivity has the NimboUpdates plugin registered in
 * its Capacitor bridge, and that a getInfo call through the bridge answers success with the
 * installed version name 1.3.0 and build number 1003000.
 */
package com.solvivo.nimbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithNimboUpdatesInItsBridge() {
        assertNotNull(Nimbo.start().getBridge().getPlugin("NimboUpdates"));
    }

    @Test
    public void getInfoAnswersTheInstalledVersion() throws Exception {
        JSONObject answer = Nimbo.call(Nimbo.start(), "getInfo", new JSONObject());
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("1.3.0", answer.getJSONObject("data").getString("version"));
        assertEquals(1003000, answer.getJSONObject("data").getLong("build"));
    }
}
