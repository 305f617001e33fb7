/*
 * Holds shared system fonts and integer settings as package-visible static fields. The fonts are
 * created once when the class loads, and largeFont and largeFontAlt request the same face, style
 * and size.
 */
package iec.iecreader;

import javax.microedition.lcdui.Font;

public final class Fonts {
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font largeFontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    static int barSlideStep = 8;
    static int medium = 200;
    static int gridColumns = 19;

    static int gridRows = 15;
    static int sleepStep = 10;
   
}
