/*
 * Stand-in for the ad SDK's start-up manager, which cannot be had. It shows no ad and hands over
 * as the SDK does: the MIDlet's constructorMainApp(), then startMainApp().
 */
package iec.iecreader;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

	private janusApp app;

	public VservManager(MIDlet midlet, Hashtable config) {
		app = (janusApp) midlet;
	}

	public void showAtStart() {
		app.constructorMainApp();
		app.startMainApp();
	}
}
