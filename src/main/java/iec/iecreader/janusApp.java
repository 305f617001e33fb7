/*
 * Acts as the MIDlet entry point. constructorMainApp creates the display and canvas and publishes
 * the instance that PuzzleGame uses to leave the puzzle. The first startApp builds a config table
 * and hands it to a new manager's showAtStart, and every later startApp goes to startMainApp.
 * pauseApp and startMainApp stop and restart the puzzle clock around a pause.
 */
package iec.iecreader;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class janusApp extends MIDlet {

    Display display;
	protected void destroyApp(boolean arg0) {
	}

	protected void pauseApp() {
		if (canvas!=null && canvas.puzzleGame!=null) {
			PuzzleGame.markPaused();
		}
	}
	
	static janusApp instance;

	ReaderCanvas canvas;

	/**
	 * The canvas is shown and its thread started only when unnamed.d.a returns 0; any other value
	 * ends the MIDlet.
	 */
	protected void startMainApp() {
		// display and canvas must already exist, since the 0 branch shows the canvas and starts a
		// new thread on it.
		if (canvas!=null && canvas.puzzleGame!=null) {
			canvas.puzzleGame.resumeTimer();
		} 
		try{
     		byte retVal = unnamed.d.a(this);
     		System.out.println("retVal = "+retVal);
     		if (retVal!=0) {
     			destroyApp(true);
				notifyDestroyed();
				return;
				} else {
	     		unnamed.d.b();
	 			display.setCurrent(canvas);
	 			new Thread(canvas).start();
	     		return;
	     		}
		}
		
		catch (Throwable t) {
			// Any failure is only printed, so the MIDlet stays in its current state.
			System.out.println("Error in IASDK.start "+t);
		}
	}
	
    public void constructorMainApp() {
    	instance = this;
		display = Display.getDisplay(this);

		canvas = new ReaderCanvas();
	}
	
	static Hashtable configHashTable;
    static boolean isStartInstanceRunning=false;
	
    protected void startApp()
    {
       // The static flag lets only the first call run the setup below.
       if(isStartInstanceRunning){
         startMainApp();
         return;
       }
       else
       {
         isStartInstanceRunning=true;
       }
       configHashTable = new Hashtable();
     			configHashTable.put("showAt", "start");
     			configHashTable.put("appId_start", "YOUR_APP_ID");
     			configHashTable.put("viewMandatory_start", "false");
     			
     			VservManager vservManager = new VservManager(this, configHashTable); 	
     			vservManager.showAtStart();
   	}
}
