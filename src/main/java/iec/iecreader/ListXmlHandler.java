/*
 * Turns the callbacks from Fetcher.parseXml into book rows. Text inside Author, Title and Url
 * accumulates in the inherited table, and each closing List element snapshots those three values
 * as a String[] into results, then resets the table for the next entry. Status and
 * Status-Description text are gathered separately into strings.
 */
package iec.iecreader;

import java.util.Vector;

public final class ListXmlHandler extends BaseXmlHandler {
    
    /**
     * Column order here fixes the index order of each row in results: 0 Author, 1 Title, 2 Url.
     */
    private String[][] headerTemplate = new String[][] { 
        {"Author", "Title", "Url" },
        {"",      "",      ""      }
    };
    
    String status = "";
    private String statusDescription = "";
    public Vector results = new Vector();
   
    public ListXmlHandler() {
        super();
        defaults = headerTemplate;
        initTable();
        rootName = altRootName = "Project-Response";
        
    }

    public final void endElement(String namespaceURI, String localName, String qName) {
        
        super.endElement(namespaceURI, localName, qName);
        
        // Names compare case-insensitively, so </list> also closes an entry, and fields absent
        // from an entry stay "" after the reset.
        if (localName.equalsIgnoreCase("List")) {
            
            String[] book = new String[] {
                    table[1][0],
                    table[1][1],
                    table[1][2]
                };
            
            for (int i=0; i < 3; i++) {
                
                System.out.println(table[0][i] + " = " + table[1][i]);
            
            }
            results.addElement(book);
            // Resetting here keeps one entry's text from being appended onto the next.
            initTable();
            
        }
        
    }
    
    public final void characters(char[] ch, int start, int length) {
        // The base call fills table columns. Status and Status-Description have no column there,
        // so only the branches below catch their text, using the same whitespace rule as
        // appendText.
        super.characters(ch, start, length);
        
        if (length == 0) {
            return;
        }
        
        if (currentElement.equalsIgnoreCase("Status")) {
             char[] temp = new char[length];
             int trueSize=0;
             for (int i=0; i < length; i++) {
                 
                 if (i < length -1) {
             		if ((ch[start+i] == ' ' && ch[start+i+1] == ' ') || ch[start+i] == '\t') {
             			
             		}
             		else {
             			temp[trueSize] = ch[start+i];
             	        trueSize++;
             		}
                 }
                 else {
              			temp[trueSize] = ch[start+i];
              	        trueSize++;
                 }
             }
             
             status += new String(temp, 0, trueSize);
             return;
        }
        
        if (currentElement.equalsIgnoreCase("Status-Description")) {
             char[] temp = new char[length];
             int trueSize=0;
             for (int i=0; i < length; i++) {
                 
                 if (i < length -1) {
             		if ((ch[start+i] == ' ' && ch[start+i+1] == ' ') || ch[start+i] == '\t') {
             			
             		}
             		else {
             			temp[trueSize] = ch[start+i];
             	        trueSize++;
             		}
                 }
                 else {
              			temp[trueSize] = ch[start+i];
              	        trueSize++;
                 }
             }
             
             statusDescription += new String(temp, 0, trueSize);
             return;
        }
        
    }
    
    public final void appendText(char[] ch, int start, int length) {
        super.appendText(ch, start, length);
    }

}
