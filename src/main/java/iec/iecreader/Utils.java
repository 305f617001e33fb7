/*
 * Static helpers: a bounded random number, a polling sleep, image loading from a folder chosen by
 * screen width, and two greedy word-wrappers that split text into lines no wider than a pixel
 * width under a given Font. The wrappers differ only in whether a line ended by a newline keeps
 * that newline.
 */
package iec.iecreader;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Utils {
	
	/**
	 * Rises by 3 per randomUpTo call, so two calls in the same millisecond get seeds 6 apart.
	 */
	private static int seed = 0;
	
	public static int randomUpTo(int seed, int max) {
        // the argument is not used; the static counter varies the seed between calls
        int rand = 0;
        Utils.seed += 2;
        Random randomSeed = new Random(System.currentTimeMillis() + (Utils.seed << 1));
        if (max >= 0) {
            rand = randomSeed.nextInt();
        
            // Remainder, then absolute value, gives 0..max: for max 5, nextInt -13 gives -13 % 6 =
            // -1, then 1. A negative max returns 0.
            rand = rand % (max + 1);
            if (rand < 0) {
                rand = -rand;
            }
        }
        Utils.seed++;
    	return rand;
    }
	
	/**
	 * Waits in steps of Fonts.sleepStep milliseconds until duration has passed, so it can overshoot
	 * by up to one step. An interrupt ends the wait early and silently.
	 */
	public static void sleep(long duration) {
        try {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < duration) {
                Thread.sleep(Fonts.sleepStep);
            }
        }
        catch (InterruptedException e) {
            
        }
    }
	
	public static Image loadScaledImage(String filename) {
        Image img = null;
        try {
        	
        	// ScreenSize.WIDTH must be set first, as the ReaderCanvas constructor does. Under 240
        	// pixels wide the name is used unprefixed, and filename must begin with "/":
        	// "/logo.png" at width 360 loads "/mdpi/logo.png". Returns null when loading fails.
        	if (ScreenSize.WIDTH >= 480) {
        		filename = "/hdpi" + filename;
        	}
        	else if (ScreenSize.WIDTH >= 360) {
        		filename = "/mdpi" + filename;
        	}
        	else if (ScreenSize.WIDTH >= 240) {
        		filename = "/ldpi" + filename;
        	}
        	
            img = Image.createImage(filename);
        
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
	}
	
	/**
	 * Cuts message into lines whose width in f fits w, honouring newlines. Each pass takes the
	 * longest fitting prefix, pulls the cut back to just after the last break character, and
	 * strips one leading newline from the rest. With room for 4 chars and breakString " ", "ab cd"
	 * becomes "ab " and "cd", the space staying on the first line. On any exception the lines
	 * found so far are returned.
	 */
	public static Vector wrapText(String message, Font f, int w, String breakString) {
        Vector retval = new Vector();
        // i carries over between lines, so each search starts from the previous line's length
        // rather than from 1.
        int i = 1; // i is a pointer
        int j = 0; // j holds the position of the next newline
        boolean isTooBig = false;
        boolean whiteSpaceFound = false;
        String temp;
        
        try {
            
            // i is pointer
            while (!message.equals("")) {
                
                isTooBig = false;
                whiteSpaceFound = false;
                j = message.indexOf("\n");
                // A newline at index 0 is never too big and yields an empty line.
                if (j > 0 && f.stringWidth(message.substring(0, j)) > w) {
                    isTooBig = true;
                }
                
                if (j == -1 || isTooBig) {
                    // A remainder with fewer chars than the previous line is taken whole.
                    if (i > message.length()) {
                        i = message.length();
                    } 
                    else {
                        isTooBig = false;
                        
                        int inc = 1;
                        // Walks down from an overlong guess, or up from a fitting one, until
                        // prefix(i) fits and prefix(i+1) does not; reaching the end of message
                        // means the rest fits.
                        if (f.stringWidth(message.substring(0, i)) > w) {
                            inc = -1;
                        }
                        
                        if (i < message.length()) {
                            for ( ; 
                                    f.stringWidth(message.substring(0, i)) > w ||
                                    f.stringWidth(message.substring(0, i+1 )) <= w;
                            ) {
                                i += inc;                                
                                if ( i == message.length() ) {
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (!breakString.equals("") ) {
                        // if there's no immediate whitespace at the end of the line,
                        // go up to the last whitespace found within the cutoff width
                        temp = message.substring(i-1, i);
                        whiteSpaceFound = (temp.indexOf(breakString) != -1);
                        if (!whiteSpaceFound) {
                            // locate the most recent whitespace
                            int i2 = i;
                            if (i2 < message.length()) {
                                do {
                                    temp = message.substring(i2 - 1, i2);
                                    if (breakString.indexOf(temp) != -1) {
                                        whiteSpaceFound = true;
                                        i = i2;
                                    }
                                    i2 -= 1;
                                } while ( !whiteSpaceFound && i2 != 0 );
                            } // end if
                        } // end if
                    }
                }
                else {
                    // the text up to the newline fits: break there
                    i = j;
                }
                
                // A break character stays at the end of its line; only a newline is removed from
                // the start of the next line.
                retval.addElement(message.substring(0, i));                                   
                if (i == message.length()) {
                    message = "";
                } 
                else {
                    message = message.substring(i);
                    if (message.substring(0,1).equals("\n")) {
                        message = message.substring(1);
                    }
                }
            } // end while
        } 
        catch (Exception x) {
            System.out.println("getSubsection:" + x);
        }
        
        return retval;
    }
	
	/**
	 * Same as wrapText except that a line ended at a newline keeps it, so "hi\nyo" gives "hi\n"
	 * and "yo", letting callers tell hard breaks from wraps.
	 */
	public static Vector wrapTextKeepNewlines(String message, Font f, int w, String breakString) {
        Vector retval = new Vector();
        int i = 1; // i is a pointer
        int j = 0; // j holds the position of the next newline
        boolean isTooBig = false;
        boolean whiteSpaceFound = false;
        String temp;
        
        try {
            
            // i is pointer
            while (!message.equals("")) {
                
                isTooBig = false;
                whiteSpaceFound = false;
                j = message.indexOf("\n");
                if (j > 0 && f.stringWidth(message.substring(0, j)) > w) {
                    isTooBig = true;
                }
                
                if (j == -1 || isTooBig) {
                    if (i > message.length()) {
                        i = message.length();
                    } 
                    else {
                        isTooBig = false;
                        
                        int inc = 1;
                        if (f.stringWidth(message.substring(0, i)) > w) {
                            inc = -1;
                        }
                        
                        if (i < message.length()) {
                            for ( ; 
                                    f.stringWidth(message.substring(0, i)) > w ||
                                    f.stringWidth(message.substring(0, i+1 )) <= w;
                            ) {
                                i += inc;                                
                                if ( i == message.length() ) {
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (!breakString.equals("") ) {
                        // if there's no immediate whitespace at the end of the line,
                        // go up to the last whitespace found within the cutoff width
                        temp = message.substring(i-1, i);
                        whiteSpaceFound = (temp.indexOf(breakString) != -1);
                        if (!whiteSpaceFound) {
                            // locate the most recent whitespace
                            int i2 = i;
                            if (i2 < message.length()) {
                                do {
                                    temp = message.substring(i2 - 1, i2);
                                    if (breakString.indexOf(temp) != -1) {
                                        whiteSpaceFound = true;
                                        i = i2;
                                    }
                                    i2 -= 1;
                                } while ( !whiteSpaceFound && i2 != 0 );
                            } // end if
                        } // end if
                    }
                }
                else {
                    // the text up to the newline fits: break there
                    i = j;
                }
                
                // When i equals message.length() there is no char at i, so that case is checked
                // first to keep substring in range.
                if (i != message.length() && (message.substring(i, i + 1)).equals("\n")) {
                	retval.addElement(message.substring(0, i) + "\n");
                }
                else {
                	retval.addElement(message.substring(0, i)); 
                }
                
                if (i == message.length()) {
                    message = "";
                } 
                else {
                    message = message.substring(i);
                    if (message.substring(0,1).equals("\n")) {
                        message = message.substring(1);
                    }
                }
            } // end while
        } 
        catch (Exception x) {
            System.out.println("getSubsection:" + x);
        }
        
        return retval;
    }
	
}
