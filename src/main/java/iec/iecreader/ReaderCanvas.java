/*
 * Hosts the full-screen canvas and its frame loop. run updates whichever screen state selects,
 * requests a repaint and waits about 20 ms, forever, so it needs a thread of its own. paint and
 * the pointer callbacks dispatch on the same state value, so switching state redirects drawing,
 * updates and input together. readerView and puzzleGame are drawn and updated only once assigned.
 */
package iec.iecreader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * state picks which screen gets updates, painting and pointer events: 0 is readerScreen, 1 is
 * readerView, 2 is puzzleGame.
 */
public final class ReaderCanvas extends GameCanvas implements Runnable {
	
	int state = 0;
	
	ReaderView readerView;
	PuzzleGame puzzleGame;
	ReaderScreen readerScreen;
	
    public ReaderCanvas() {
        super(false);
        setFullScreenMode(true);
        
        // Screen size is stored before the screens and layouts below are built.
        ScreenSize.HEIGHT = getHeight();
    	ScreenSize.WIDTH = getWidth();
        readerScreen = new ReaderScreen(this);
        
        PuzzleGame.preloadImages();
        ReaderScreen.layoutForScreen();
        ReaderView.computeLayout();
        
        state = 0;
        readerScreen.screenState = ReaderScreen.FIRST_LOGO;
    }

    public final void paint(Graphics g) {
    	
    	// Only the reader screen gets cleared here; the other states paint their own backgrounds
    	// first.
    	if (state == 0) {
    		ReaderScreen.clearScreen(g);
        	readerScreen.paint(g);
    	}
    	else if (state == 1) {
    		if (readerView != null) {
    			readerView.paintBackground(g);
    			readerView.paint(g);
    		}
    	}
    	else if (state == 2) {
    		if (puzzleGame != null) {
    			PuzzleGame.paintFrame(g);
    			puzzleGame.paint(g);
    		}
    	}
    	
    }
    
    public final void run() {
        
        while (true) {
        	
        	if (state == 0) {
        		readerScreen.update();
        	}
        	else if (state == 1) {
        		if (readerView != null) {
        			readerView.animate();
        		}
        	}
        	else if (state == 2) {
        		if (puzzleGame != null) {
        			puzzleGame.tick();
        		}
        	}
            
        	// in the reader state, repaint only while the page is scrolled or a line is pending
            if (state != 1 || readerView.scrollDelta != ScreenSize.WIDTH || readerView.pendingLine >= 0) {
            	repaint();
	        }
        	
            // Each frame waits at least 20 ms on top of its work, so the loop runs at most about
            // 50 frames a second.
            Utils.sleep(20);
        }
    }

    protected final void pointerPressed(int x, int y) {
    	// A state outside 0–2 ignores the event.
    	switch (state) {
    		case 0:
    			readerScreen.pressed(x,y);
    			break;
    		case 1:
    			readerView.onPointerPressed(x, y);
    			break;
    		case 2:
    			puzzleGame.setTouchStart(x, y);
    			break;
    	}
    }
    
    protected final void pointerReleased(int x, int y) {
    	switch (state) {
    		case 0:
    			readerScreen.released(x,y);
    			break;
    		case 1:
    			readerView.onPointerReleased(x, y);
    			break;
    		case 2:
    			puzzleGame.handleRelease(x, y);
    			break;
    	}
    }
    
    protected final void pointerDragged(int x, int y) {
    	switch (state) {
    		case 0:
    			readerScreen.dragged(x,y);
    			break;
    		case 1:
    			readerView.onPointerDragged(x, y);
    			break;
    		case 2:
    			puzzleGame.trackDrag(x, y);
    			break;
    	}
    }
  
}
