/*
 * Runs a sliding-tile picture puzzle on a 3x3 or 4x4 board whose cells hold tile numbers 1..n,
 * with 0 as the blank. A constructor sizes the board and loads the shared tile image and a
 * preview, and resetTiles lays the tiles in order with a deadline five seconds ahead. The owner
 * must call tick repeatedly: it reshuffles on every call in the last two seconds before the
 * deadline, then makes the board solvable and starts the clock. Touches must arrive as
 * setTouchStart, trackDrag and then handleRelease, which turns a swipe or tap into moveBlank;
 * paint draws the board, preview, clock and buttons.
 */
package iec.iecreader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {

    private Image previewImage;
    private int level = 1;
    private int rows = 3;
    private int columns = 3;
    private int[] tiles;
    /**
     * Expected value of (blank column + blank row + inversions) % 2 for a solvable board;
     * initBoard sets it.
     */
    private int parity = 1;
    /**
     * Index of the 0 cell; it is meaningful only after tick finishes a shuffle.
     */
    private int blankIndex = 0;
    
    private boolean solved = false;
    
    /**
     * Time in ms when shuffling ends; it is 0 once the board is live, and moveBlank refuses moves
     * while it is positive.
     */
    private long deadline = 0;
    
    /**
     * Clock origin in ms; 0 means the clock is not running, and resumeTimer shifts it forward
     * after a pause.
     */
    private long startTime = 0;
    private int elapsedSeconds = 0;

    /**
     * Static, so a pause stamped by markPaused applies to whichever game calls resumeTimer next.
     */
    private static  long pauseStart = 0;
    
    private Font timeFont = Fonts.smallFont;
    private Font font = Fonts.largeFontAlt;
    
    /**
     * -1 marks that no touch is in progress; handleRelease restores these values.
     */
    private int touchStartX = -1, touchStartY = -1;
    private int lastX = -1, lastY = -1;

    /**
     * At most one of these is set per touch, because the first axis to pass the threshold in
     * trackDrag blocks the other.
     */
    private boolean horizontalSwipe = false, verticalSwipe = false;
    
    /**
     * level is set to 1 just before the test, so this constructor always builds the 3x3 board with
     * the level-1 images.
     */
    public PuzzleGame() {
    	level = 1;
		
		if(level == 1) {
			initBoard(3,3);
			// puzzleImage is a shared static on ReaderScreen, so every new game replaces it; any
			// level other than 1 uses a 4x4 board.
			ReaderScreen.puzzleImage = Utils.loadScaledImage("/puzzle11.png");
			previewImage = Utils.loadScaledImage("/puzzle12.png");
		} else {
			initBoard(4,4);
			ReaderScreen.puzzleImage = Utils.loadScaledImage("/puzzle21.png");
			previewImage = Utils.loadScaledImage("/puzzle22.png");
		}
    }
	
    public PuzzleGame(int level) {
       this.level = level;
	
		if(level == 1) {
			initBoard(3,3);
			ReaderScreen.puzzleImage = Utils.loadScaledImage("/puzzle11.png");
			previewImage = Utils.loadScaledImage("/puzzle12.png");
		} else {
			initBoard(4,4);
			ReaderScreen.puzzleImage = Utils.loadScaledImage("/puzzle21.png");
			previewImage = Utils.loadScaledImage("/puzzle22.png");
		}
    }

    
    private void initBoard(int rows, int columns) {
    	this.rows = rows;
    	this.columns = columns;
        
		tiles = new int[rows*columns];
		// For example, 3x3 gives (8+3+3)%2 = 0 and 4x4 gives (15+4+4)%2 = 1; tick compares the
		// shuffled board against this value.
		parity = (rows*columns-1 + rows + columns) % 2; // parity of start board depends also on board size
		resetTiles();
	}
    
	private void resetTiles() {
		
		// Cells get 1..n with no 0, so the whole picture shows and there is no blank until tick
		// shuffles. Clearing startTime holds the clock at 0, and the new deadline restarts the
		// five-second countdown.
		tiles = new int[rows*columns];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = i + 1;
		}
		startTime = 0;
		
		solved = false;
		
		deadline  = System.currentTimeMillis() + 5000;
		elapsedSeconds = 0;
	}

    /**
     * Loads both level-2 images and reads their sizes, discarding the results; nothing is stored.
     */
    public  static void preloadImages() {
    	
	     Image img = Utils.loadScaledImage("/puzzle21.png");
		 Image img2 = Utils.loadScaledImage("/puzzle22.png");
		 	    	
    	img.getWidth();
    	img.getHeight();
		
    	img2.getWidth();
    	img2.getHeight();
    }
    
    final void tick() {
    	// The first three seconds show the ordered board. Every tick within the final 2000 ms
    	// before the deadline then deals a new random layout, so the board visibly scrambles.
    	if (deadline > 0 && deadline - System.currentTimeMillis() <= 2000) {
    		if(deadline > System.currentTimeMillis()) {
				// Clearing to 0 lets the loop below find free cells. It places 1..n-1 in distinct
				// cells, so one cell keeps 0 and becomes the blank.
				for(int i=0;i<tiles.length;i++)
					tiles[i] = 0;

				for(int i=1;i<tiles.length;i++) {
					int pos = Utils.randomUpTo(0, tiles.length - 1);
					while(tiles[pos] != 0)
						pos = Utils.randomUpTo(0, tiles.length - 1);

					tiles[pos] = i;
				}
    		} else {
				// Once the deadline has passed, this branch runs once: it counts inversions over
				// all cell pairs, the 0 included, and records the blank's column x and row y.
				int x = 0, y = 0, inversions = 0;
				for(int i=0;i<tiles.length;i++) {
					if(tiles[i] == 0) {
						y = i / columns;
						x = i % columns;
						blankIndex = i;
					}

					for(int j=i+1;j<tiles.length;j++) {
						if(tiles[i] > tiles[j])
							++inversions;
					}
				}

				// fix an unsolvable shuffle by swapping two tiles
				if ((x + y + inversions) % 2 != parity) {
					// Swapping two non-blank tiles flips the inversion parity without moving the
					// blank. For example, on 3x3 with the blank at index 4 (x=1, y=1) and 9
					// inversions, (1+1+9)%2 = 1 differs from parity 0, so tiles 0 and 8 are
					// swapped.
					if(blankIndex == 0 || blankIndex == tiles.length-1)
						swapTiles(1,2); // swap the second and third tiles
					else
						swapTiles(0, tiles.length-1); // swap the first and last tiles
				}

				for(int i=0;i<tiles.length;i++)
					if(tiles[i] == 0)
						blankIndex = i;
			
				// Clearing the deadline ends shuffling for good and unlocks moveBlank; the clock
				// starts counting from now.
				deadline = 0;
				startTime = System.currentTimeMillis();
    		}
		}
		
		// The clock stays frozen before the shuffle ends and once the puzzle is solved.
		if (solved || startTime <= 0) return;
		elapsedSeconds = (int)((System.currentTimeMillis()-startTime) / 1000);
    }
    
    
   /**
    * Only stamps the pause time; janusApp.pauseApp calls it, and resumeTimer later subtracts the
    * gap.
    */
   public static void markPaused() {
		pauseStart = System.currentTimeMillis();
	}
	
	public final void resumeTimer() {
		// Moving startTime forward by the pause length keeps paused time out of elapsedSeconds;
		// before the clock starts there is nothing to shift.
		if (startTime>0) startTime += (System.currentTimeMillis()-pauseStart);
		pauseStart = 0;
	}
    
   public static void paintFrame(Graphics g) {
	   // The clip is widened to the full screen first, so the frame drawing is not cut by an
	   // earlier clip.
	   g.setClip(0, 0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
	   ReaderScreen.drawFrame(g, 0, 0, 0);
	}
	
	public final void paint(Graphics g) 
	{
    	// Tile size is the shared image divided by the board size, using integer division. For
    	// example, a 300x300 image on 3x3 gives 100x100 tiles, startX (320-300)/2 = 10 and startY
    	// (480-450)/3 = 10.
    	int dx = ReaderScreen.puzzleImage.getWidth() / columns;
        int dy = ReaderScreen.puzzleImage.getHeight() / rows;
       	
        int startX = (ScreenSize.WIDTH - dx * columns) / 2;
        int startY = (ScreenSize.HEIGHT - (dy*rows*3/2))/3;
    	
        for(int i=0;i<tiles.length;i++)
    	{
    		if(tiles[i] >0)
    		{  
    			// Clipping to one cell and offsetting the whole image by the tile's home cell
    			// shows only that tile's piece. Tile 5 on 3x3 has home row 1, column 1, so the
    			// image is drawn at (startX-dx, startY-dy).
    			g.setClip(startX, startY, dx, dy);
    		
    			int row = (tiles[i]-1) / columns ;
        		int col = (tiles[i]-1) % columns;
        		
    			g.drawImage(ReaderScreen.puzzleImage, startX - col*dx, startY - row*dy, 0);
    		}
 
    		startX += dx;
    		
    		// After each full row the cursor wraps, so when the loop ends startY sits just below
    		// the board, where the preview goes.
    		if((i+1) % columns ==0)
    		{
    			startX = (ScreenSize.WIDTH - dx * columns) / 2;
    			startY += dy;
    		}
		}
        
        // Each clock digit takes a cell as wide as "0" in font, so the clock spans five cells with
        // the colon included.
        int w = font.stringWidth("0");
        int h = startY +  (ScreenSize.HEIGHT - (startY+previewImage.getHeight()))/2;
    	   	
    	int previewWidth = previewImage.getWidth();
    	int hp = previewImage.getHeight();
    	
    	int x = (ScreenSize.WIDTH - (previewWidth) -5*w) / 2;
    	
    	g.setClip(0,0, ScreenSize.WIDTH, ScreenSize.HEIGHT);
    	
    	g.drawImage(previewImage, x*2/3, h, 0);
    	
    	int y = h + ((hp - (font.getHeight() * 2)) /2);
    	x = previewWidth + x;
    	
    	x = x + ( (ScreenSize.WIDTH - x - 5*w)/4);
    	
    	g.setColor(0);
    	g.setFont(timeFont);
   		g.drawString("Time", x + (w*5 - timeFont.stringWidth("Time"))/2,  y, 0);
    	    	
		g.setFont(font);
		y = y + font.getHeight();

		// Digits come from elapsedSeconds: 754 s gives 754/600%10 = 1, 754/60%10 = 2, 754/10%6 = 3
		// and 754%10 = 4, shown as 12:34. From 6000 s on, the hundreds of minutes are drawn in
		// front.
		if(elapsedSeconds >= 6000) {
			x = x - font.stringWidth(Integer.toString(elapsedSeconds/6000))/2;
			g.drawString(Integer.toString(elapsedSeconds/6000), x, y, 0);
			x += font.stringWidth(Integer.toString(elapsedSeconds/6000));
		}
		
		g.drawString(Integer.toString(elapsedSeconds/600%10), x, y, 0);
		x += w;
		g.drawString(Integer.toString(elapsedSeconds/60%10), x, y, 0);
		x += w;
		g.drawString(":", x + (w-ReaderScreen.bodyFont.stringWidth(":"))/2, y, 0);  
		x += w;
		g.drawString(Integer.toString(elapsedSeconds/10%6), x, y, 0);
		x += w;
		g.drawString(Integer.toString( elapsedSeconds%10), x, y, 0);
		
        // The overlay and restart icon appear only when solved; the exit icon is drawn in every
        // state.
        if (solved) {
            
        	w = ReaderScreen.puzzleImage.getWidth()*2/3;
        	h = ReaderScreen.puzzleImage.getHeight() / 2;

        	x = y = (ScreenSize.WIDTH - w)/2;
        	
        	g.setColor(0xA0FFFFFF);
        	
        	g.fillRoundRect(x,y,w,h, 10, 10);
           
        	
            g.setColor(0);
            y += h/3 - ReaderScreen.bodyFont.getHeight()/2;
            
            g.setFont(ReaderScreen.bodyFont);
            g.drawString("Good job!",x + (w-ReaderScreen.bodyFont.stringWidth("Good job!"))/2,y,0);
            y += h/3;

            g.setFont(ReaderScreen.bodyFont);
            g.drawString("Try again?",x + (w-ReaderScreen.bodyFont.stringWidth("Try again?"))/2,y,0);
            
   			// handleRelease tests taps on a square twice the icon's width in this bottom-left
   			// corner.
   			x = ReaderScreen.againIcon.getWidth() / 2;
            y = ScreenSize.HEIGHT - ReaderScreen.againIcon.getHeight()* 3/2;
            
	    	g.drawImage(ReaderScreen.againIcon, x, y, 0);
        }
		
        x = ScreenSize.WIDTH - ReaderScreen.exitIcon.getWidth() * 3/2;
        y = ScreenSize.HEIGHT - ReaderScreen.exitIcon.getHeight() * 3/2;
	    	
	    g.drawImage(ReaderScreen.exitIcon, x, y, 0);
    }
    
	private boolean swapTiles(int i, int j) {
		
		if (i < 0 || i > tiles.length || j < 0 || j > tiles.length) return false;
		
		int temp = tiles[i];
		tiles[i] = tiles[j];
		tiles[j] = temp;
		
		return true;
	}

	private void moveBlank(int i) {
		
		// Moves are refused after solving and while the shuffle countdown runs.
		if (solved) return;
		if (deadline > 0) return;
		
		// Direction codes move the blank: 0 up, 1 down, 2 left, 3 right. Each case first checks
		// that the blank is not already on that edge.
		switch (i) {
			case 0: if (blankIndex/columns > 0) {
				if (swapTiles(blankIndex, blankIndex - columns)) 
					blankIndex -= columns;
			} break;
			case 1: if (blankIndex/columns < rows-1) {
				if (swapTiles(blankIndex, blankIndex + columns))
					blankIndex += columns;
			} break;
			case 2: if (blankIndex%columns > 0) {
				if (swapTiles(blankIndex, blankIndex - 1))
					blankIndex -= 1;
			} break;
			case 3: if (blankIndex%columns < columns-1) {
				if (swapTiles(blankIndex, blankIndex + 1))
					blankIndex += 1;
			} break;

		}
		
		// This check runs after every call, even when no move happened, and it looks only at cells
		// 0..n-2, since the last cell holds the blank when solved.
		boolean inOrder = true;
		for (int j = 0; j < tiles.length-1; j++) {
			if (j + 1 != tiles[j]) {
				inOrder = false;
				break;
			}
		}
		
		if (inOrder) {
			solved = true;
			// Filling the blank with n makes paint draw the last piece, so the finished picture
			// shows whole; on 3x3, tiles[8] becomes 9.
			tiles[rows*columns-1] = rows*columns;
		}
		
	}
		
	public final void setTouchStart(int x, int y) {
		touchStartX = x;
		touchStartY = y;
		// Both swipe flags are cleared so each touch decides its own axis.
		horizontalSwipe = false; 
		verticalSwipe = false;
	}
	
	public final void trackDrag(int x, int y) {
		
		// A negative last position means a new touch, so tracking starts from the touch-down
		// point.
		if (lastX < 0 || lastY < 0) {
			lastX = touchStartX;
			lastY = touchStartY;
		}
		// The threshold is a fifteenth of the screen width on both axes, 21 px at 320 wide. A drag
		// of 30 px sideways and 25 px down sets only horizontalSwipe, because it is tested first.
		if (!horizontalSwipe && !verticalSwipe && Math.abs(x - touchStartX) > ScreenSize.WIDTH/15)
			horizontalSwipe = true;
		if (!verticalSwipe && !horizontalSwipe && Math.abs(y - touchStartY) > ScreenSize.WIDTH/15)
			verticalSwipe = true;

		lastX = x;
		lastY = y;
	}

	public final void handleRelease(int x, int y) {
		// A swipe moves the blank opposite to the finger, so the neighbouring tile follows the
		// finger: swiping right moves the blank left.
		if (horizontalSwipe) {
			if (x > touchStartX)
				moveBlank(2);
			else
				moveBlank(3);
		}

		if (verticalSwipe) {
			if (y > touchStartY)
				moveBlank(0);
			else
				moveBlank(1);
		}
	
		// Only a plain tap reaches the board and the buttons, so a swipe that ends on a button
		// does nothing there.
		if (!horizontalSwipe && !verticalSwipe) {
	    	int dx = ReaderScreen.puzzleImage.getWidth() / columns;
	        int dy = ReaderScreen.puzzleImage.getHeight() / rows;
	       	
	        int startX = (ScreenSize.WIDTH - dx * columns) / 2;
	        int startY = (ScreenSize.HEIGHT - (dy*rows*3/2))/3;
	    	
	        // move the tile around that was tapped
	    	if(x > startX && x < startX+dx*columns && y > startY && y < startY+dy*rows) {
				// A tapped tile next to the blank moves the blank into its cell.
				int tappedRow = (y - startY) / dy;
				int tappedColumn = (x - startX) / dx;


				if (tappedRow > 0 && tiles[(tappedRow-1)*columns+tappedColumn] == 0) // can move up
					moveBlank(1);
				else if (tappedRow < rows-1 && tiles[(tappedRow+1)*columns+tappedColumn] == 0)
					moveBlank(0);
				else if (tappedColumn > 0 && tiles[tappedRow*columns+tappedColumn-1] == 0)
					moveBlank(3);
				else if (tappedColumn < columns-1 && tiles[tappedRow*columns+tappedColumn+1] == 0)
					moveBlank(2);
			}
			
	        // Both buttons use a square twice the restart icon's width, resting on the bottom
	        // screen edge; all bounds are exclusive.
	        int width = ReaderScreen.againIcon.getWidth()<<1;
	        int height = ScreenSize.HEIGHT - width;
	        
	        // restart button, only while the puzzle is solved
	        if (x > 0 && x < (0 + width) && y > height && y < (height + width) && solved) {
	        	// Restarting reorders the tiles and reopens the five-second countdown, so tick
	        	// shuffles again.
	        	resetTiles();
	        }
	        
	        int exitX = ScreenSize.WIDTH - width;
	        
	        // exit button
	        if (x > exitX && x < (exitX + width) && y > height && y < (height + width)) {
	        	// Sets the canvas state to 0 through janusApp.instance, which constructorMainApp
	        	// must already have set.
	        	janusApp.instance.canvas.state = 0;
	        }
		}
		
		// Resetting to -1 makes the next trackDrag start from a fresh touch point.
		touchStartX = -1; 
		touchStartY = -1;
		lastX = -1;
		lastY = -1;
		
	}
}
