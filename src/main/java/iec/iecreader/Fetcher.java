/*
 * Fetches HTTP response bodies as strings and replays XML text as SAX-style callbacks on a
 * ListXmlHandler through a small hand-written tag scanner. It also moves the rows that handler
 * collected into the screen's book table. copyEntries reads screen.feedParser, so it belongs after
 * a parse has filled that handler's results, as LoaderThread does by calling it once its target
 * has run.
 */
package iec.iecreader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xml.sax.SAXException;

public class Fetcher {
    
    ReaderScreen screen;
    
    /**
     * Replaces screen.books only when the parser produced rows; an empty result leaves the previous
     * list in place.
     */
    public void copyEntries() {
        if (screen.feedParser.results.size() > 0) {
            // The row arrays allocated here are replaced by the handler's own String[] entries, in
            // Author, Title, Url order.
            String[][] books = new String[screen.feedParser.results.size()][3];
            for (int i = 0; i < books.length; i++) {
                books[i] = (String[])screen.feedParser.results.elementAt(i); 
            }
            screen.books = books;
        }
    }
    
    Fetcher(ReaderScreen screen) {
        this.screen = screen;
    }
    
    public Fetcher() {
        
    }

    public static String  httpGet(String url) {
        String res = "";
        HttpConnection conn = null;
        InputStream is = null;

        try {
            conn =  (HttpConnection)Connector.open(url, Connector.READ);
            is = conn.openDataInputStream();
            
            // read from the stream  
            int ch;  
            // Each byte 0–255 becomes the char with that same code, with no charset decoding. An
            // IOException leaves the text read so far as the result, or "" if it came before any
            // byte.
            while ((ch = is.read()) != -1) {  
               res += (char)ch;
            }
        }
        catch (IOException x) {
            x.printStackTrace();   
        }
        finally {
            close(is, null, conn);
        }
        return res;
    }
    
    public static String  httpPost(String url, String data) {
        String res = "";
        HttpConnection conn = null;
        DataOutputStream os = null;
        InputStream is = null;

        try {
            
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "text/html" );
            conn.setRequestProperty("encoding", "utf-8" );
            
            os = conn.openDataOutputStream ();
            // The body is encoded with the platform default charset.
            byte[] bytes = data.getBytes();
            for (int i=0; i < bytes.length; i++) os.write (bytes[i]);
            os.flush ();
            // The output stream is closed before the response is opened, which finishes the
            // request body first.
            os.close ();
            
            // now read the response body
            is = conn.openDataInputStream();
            // read from the stream  
            int ch;  
            while ((ch = is.read()) != -1) {  
               res += (char)ch;
            }
        }
        catch (IOException x) {
            x.printStackTrace();   
        }
        finally {
            close(is, os, conn);
        }
        return res;
    }
    
    /** Closes whichever of the streams and the connection were opened. */
    private static void close(InputStream is, OutputStream os, HttpConnection conn) {
        try {
            if (is != null) is.close();
            if (os != null) os.close();
            if (conn != null) conn.close();
        }
        catch (IOException x) {
            x.printStackTrace();
        }
    }
    
    public static void parseXml(String xml, ListXmlHandler handler) throws SAXException {
        
        int start;
        int end;
        handler.startDocument();
        
        String element;
        
        // Each pass consumes one tag from the front of xml. Text after a tag is delivered only
        // when another '<' follows it, so trailing text is dropped; for example "<a>x</a>" gives
        // startElement(a), characters(x), endElement(a).
        while ( (xml.indexOf("<") >= 0) && (xml.indexOf(">") >= 0) ) {
            
            start = xml.indexOf("<");
            end = xml.indexOf(">");
            
            if (start > end) {
                // a '>' comes before the next '<': skip past it
                if (end >= xml.length()) {
                    break;
                }
                xml = xml.substring(end+1);
                continue;
            }
            
            if (xml.charAt(start + 1) == '/') {
                // this is an end tag
                element = xml.substring(start + 2, end);
                handler.endElement("", element, "");
                xml = xml.substring(end + 1);
            } 
            else if (xml.charAt(end-1) == '/') {
                // this is a tag with immediate end 
                element = xml.substring(start + 1, end-1);
                handler.startElement("", element, "", null);
                xml = xml.substring(end + 1);
                
                if (xml.indexOf("<") > 0) {
                    char text[] = xml.substring(0, xml.indexOf("<")).toCharArray();
                    handler.characters(text, 0, text.length);
                }
                handler.endElement("", element, "");
            }
            else {
                // this is a regular start tag
                element = xml.substring(start + 1, end);
                handler.startElement("", element, "", null);
                xml = xml.substring(end + 1);
                if (xml.indexOf("<") > 0) {
                    char text[] = xml.substring(0, xml.indexOf("<")).toCharArray();
                    handler.characters(text, 0, text.length);
                }
            }
            
        
        }
    }


}
