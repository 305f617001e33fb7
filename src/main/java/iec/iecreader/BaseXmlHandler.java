/*
 * Gathers SAX text into a two-row table, with row 0 holding element names and row 1 the text
 * collected for each. startElement records the current element and endElement clears it, so text
 * counts toward a column only between that element's start tag and the next end tag of any
 * element. Subclasses set defaults and call initTable before parsing.
 */
package iec.iecreader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXmlHandler extends DefaultHandler {

    String[][] table;
    String[][] defaults;
    /**
     * Empty between elements, so text outside a tracked element matches no column and is ignored.
     */
    String currentElement = "";
   
    String rootName = "";
    String altRootName = "";
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        currentElement = localName;
    }
    
    public void characters(char[] ch, int start, int length) {
        
        if (length == 0) return;
        
        appendText(ch, start, length);
        
    }
    
    public void appendText(char[] ch, int start, int length) {
        
        // Uses the first column whose name matches case-insensitively and appends to it. A tab, or
        // a space followed by another space, is dropped, but the last char is always kept; for
        // example "a  b\t" appends "a b\t".
        for (int i=0; i < table[0].length; i++) {
            
            if (currentElement.equalsIgnoreCase(table[0][i]) ) {
                char[] temp = new char[length];
                int trueSize=0;
                for (int j=0; j < length; j++) {
                    
                    if (j < length -1) {
                		if ((ch[start+j] == ' ' && ch[start+j+1] == ' ') || ch[start+j] == '\t') {
                			
                		}
                		else {
                			temp[trueSize] = ch[start+j];
                	        trueSize++;
                		}
                    }
                    else {
                 			temp[trueSize] = ch[start+j];
                 	        trueSize++;
                    }
                }
                
                table[1][i] += new String(temp, 0, trueSize);
                return;
            }
        
        }
        
    }
    
    protected final void initTable() {
        table = new String[2][defaults[0].length];
        for (int i=0; i < defaults[0].length; i++) {
            table[0][i] = defaults[0][i];
            table[1][i] = defaults[1][i];
        }
    }
    
    public void endElement(String namespaceURI, String localName, String qName) {
        
        if (rootName.length() <= 0 || !localName.equalsIgnoreCase(rootName)) {
            localName.equalsIgnoreCase(altRootName);
        }
        
        currentElement = "";
        
    }
}
