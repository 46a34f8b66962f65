/*
 * Registers the update plugin before the bridge starts, so web code can call it from the first
 * page.
 */
package com.solvivo.nimbo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NimboUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
