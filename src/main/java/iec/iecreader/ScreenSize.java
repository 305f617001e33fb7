/*
 * Fixes the layout size at 320 by 480 pixels when the class loads.
 */
package iec.iecreader;

public final class ScreenSize {

	static int WIDTH, HEIGHT;
	
	static {
			ScreenSize.WIDTH =  320;
			ScreenSize.HEIGHT =  480; 
	}
}
