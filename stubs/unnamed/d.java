/*
 * Stand-in for the ad SDK's start check, which cannot be had: a() answers 0 (no ad, go on) and
 * b() does nothing.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class d {

	public static byte a(MIDlet midlet) {
		return 0;
	}

	public static void b() {
	}
}
