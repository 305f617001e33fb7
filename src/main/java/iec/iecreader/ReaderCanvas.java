package iec.iecreader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * state picks which screen gets updates, painting and pointer events: 0 is game, 1 is listScreen,
 * 2 is menuScreen.
 */
public final class ReaderCanvas extends GameCanvas implements Runnable {
	
	int state = 0;
	
	ReaderView listScreen;
	PuzzleGame menuScreen;
	ReaderScreen game;
	
    public ReaderCanvas() {
        super(false);
        setFullScreenMode(true);
        
        // The screen size is stored before the screen and layout steps below run.
        ScreenSize.HEIGHT = getHeight();
    	ScreenSize.WIDTH = getWidth();
        game = new ReaderScreen(this);
        
        PuzzleGame.preloadImages();
        ReaderScreen.layoutForScreen();
        ReaderView.computeLayout();
        
        state = 0;
        game.screenState = game.LOADING_LIST;
    }

    public final void paint(Graphics g) {
    	
    	if (state == 0) {
    		ReaderScreen.clearScreen(g);
        	game.paint(g);
    	}
    	else if (state == 1) {
    		if (listScreen != null) {
    			listScreen.paintBackground(g);
    			listScreen.paint(g);
    		}
    	}
    	else if (state == 2) {
    		if (menuScreen != null) {
    			PuzzleGame.paintFrame(g);
    			menuScreen.paint(g);
    		}
    	}
    	
    }
    
    /**
     * Never returns. Each frame updates the active screen, maybe repaints, then waits about 20 ms.
     */
    public final void run() {
        
        while (true) {
        	
        	if (state == 0) {
        		game.update();
        	}
        	else if (state == 1) {
        		if (listScreen != null) {
        			listScreen.animate();
        		}
        	}
        	else if (state == 2) {
        		if (menuScreen != null) {
        			menuScreen.tick();
        		}
        	}
            
        	// in the list state, repaint only while the list is scrolled or a line is pending
            if (state != 1 || listScreen.scrollDelta != ScreenSize.WIDTH || listScreen.pendingLine >= 0) {
            	repaint();
	        }
        	
            Utils.sleep(20);
        }
    }

    protected final void pointerPressed(int x, int y) {
    	switch (state) {
    		case 0:
    			game.pressed(x,y);
    			break;
    		case 1:
    			listScreen.onPointerPressed(x, y);
    			break;
    		case 2:
    			menuScreen.setTouchStart(x, y);
    			break;
    	}
    }
    
    protected final void pointerReleased(int x, int y) {
    	switch (state) {
    		case 0:
    			game.released(x,y);
    			break;
    		case 1:
    			listScreen.onPointerReleased(x, y);
    			break;
    		case 2:
    			menuScreen.handleRelease(x, y);
    			break;
    	}
    }
    
    protected final void pointerDragged(int x, int y) {
    	switch (state) {
    		case 0:
    			game.dragged(x,y);
    			break;
    		case 1:
    			listScreen.onPointerDragged(x, y);
    			break;
    		case 2:
    			menuScreen.trackDrag(x, y);
    			break;
    	}
    }
  
}
