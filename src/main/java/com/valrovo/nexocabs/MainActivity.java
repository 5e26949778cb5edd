/*
 * Launches the Capacitor web bridge; BridgeActivity supplies all behavior.
 */
package com.valrovo.nexocabs;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
