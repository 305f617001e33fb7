/*
 * Wraps one MIDP RecordStore, opened by name and created if absent, and stores ints in it as
 * 4-byte big-endian values written with DataOutputStream. A record can hold an array of ints, the
 * one at arrayIndex starting at byte arrayIndex*4, and record 1 serves as a header for the header
 * methods. Record-store and I/O failures are printed and swallowed, leaving defaults such as 0 or
 * false, so a stored 0 and a failed read look the same. readAsset separately loads a bundled
 * resource file as text.
 */
package iec.iecreader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class PersistentStore {

    /**
     * Null when opening failed or after the no-argument constructor.
     */
    public RecordStore store;
    private String storeName;
    
    public PersistentStore(String recordStoreName) {
        storeName = recordStoreName;
        store = openStore();
    }   
    
    /** 
     * Opens the RecordStore.
     */
    
    private RecordStore openStore() {
        RecordStore rs = null;
        // Both specific exceptions extend RecordStoreException, so their catches must come before
        // it; any of them leaves rs null.
        try {            
            // The second parameter indicates that the record store
            // should be created if it does not exist
            rs = RecordStore.openRecordStore(storeName, true);
        } 
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }   
        return rs;
    }

    public final int recordCount() {
        
        // 0 covers both an empty store and one that is not open.
        int numRecords = 0;
        
        try {
            
            numRecords = store.getNumRecords();
        
        } 
        catch (RecordStoreNotOpenException e) {
            
            e.printStackTrace();
        
        }
        
        return numRecords;
    }
    
    /**
     * Adds value as a new 4-byte record and returns its ID, or 0 when adding failed.
     */
    public final int appendInt(int value) {
        
        int resRecID = 0;
        byte[] resRecord;
        
        // Used to write the record        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            // Write the value
            dos.writeInt(value);
            resRecord = baos.toByteArray();
            // RMS gives the first record of a store ID 1 and counts up, so the 0 returned on
            // failure is never a valid ID.
            resRecID = store.addRecord(resRecord, 0, resRecord.length);
            
            // Finally, close the streams
            dos.close();
            baos.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        
        return resRecID;
    }
    
    /**
     * Reads recordID, keeps its first arrayIndex ints and writes value after them, so the record
     * ends at the new value; for example, arrayIndex 2 copies bytes 0–7 and gives a 12-byte
     * record. With arrayIndex 0 the value goes into a new record instead. Either way recordID must
     * exist, and the method returns recordID in every case, not the new record's ID.
     */
    public final int updateRecord(int value, int recordID, int arrayIndex) {
        
        byte[] resRecord;
        
        // Used to write the record        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            
            resRecord = store.getRecord(recordID);
            
            // The record must already hold arrayIndex ints; a shorter one makes this copy throw
            // IndexOutOfBoundsException, which none of the catches here handles.
            if (arrayIndex != 0) {
                // Copy the values before the index first
                dos.write(resRecord, 0, arrayIndex<<2);
            }
            
            // Now write the new value
            dos.writeInt(value);
            resRecord = baos.toByteArray();
            if (arrayIndex == 0) {
                store.addRecord(resRecord, 0, resRecord.length);
            }
            else {
                store.setRecord(recordID, resRecord, 0, resRecord.length);
            }
            
            // Finally, close the streams
            dos.close();
            baos.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        
        return recordID;
    }
    
    public final void setHeaderInt(int value, int arrayIndex) {
        
        byte[] resRecord;
        
        // Used to write the record        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            
            // Now write the new value
            dos.writeInt(value);
            resRecord = baos.toByteArray();

            // Record 1 must already exist, and its whole content becomes this single 4-byte value.
            store.setRecord(1, resRecord, 0, resRecord.length);
            
            // Finally, close the streams
            dos.close();
            baos.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Same as updateRecord except that arrayIndex 0 rewrites recordID in place as a one-int record
     * rather than adding a new one.
     */
    public final void overwriteRecord  (int value, int recordID, int arrayIndex) {
        
        byte[] resRecord;
        
        // Used to write the record        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            
            resRecord = store.getRecord(recordID);
            
            if (arrayIndex != 0) {
                // Copy the values before the index first
                dos.write(resRecord, 0, arrayIndex<<2);
            }
            
            // Now write the new value
            dos.writeInt(value);
            resRecord = baos.toByteArray();

            store.setRecord(recordID, resRecord, 0, resRecord.length);
            
            // Finally, close the streams
            dos.close();
            baos.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }
    
    public final boolean hasRecords() {
        boolean res;
        
        try {
            // False both for an empty store and when the store is not open.
            res = (store.getNumRecords() > 0);
        } 
        catch (RecordStoreNotOpenException e) {
            res = false;
            e.printStackTrace();
        }
        
        return res;
    }
    
    public final int readHeaderInt(int arrayIndex) {
        
        int res = 0;
        byte[] buf;
        
        try {
            // Only the first 4 bytes of record 1 are read.
            buf = store.getRecord(1); 
            
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            res = dis.readInt();

        } 
        catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } 
        catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } 
        catch (RecordStoreException e) {
            e.printStackTrace();
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return res;
    }
    
    public final int readRecordInt(int recordID, int arrayIndex) {
        
        int res = 0;
        byte[] buf;
        
        try {
            buf = store.getRecord(recordID); 
                
            // Reads the 4 bytes at offset arrayIndex*4, e.g. bytes 12–15 for index 3. An index
            // past the end of the record hits end of stream, and 0 is returned.
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, arrayIndex<<2, 4);
            DataInputStream dis = new DataInputStream(bais);
            res = dis.readInt();

        } 
        catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } 
        catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } 
        catch (RecordStoreException e) {
            e.printStackTrace();
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return res;
    }
    
    /**
     * Leaves store null, so only the static readAsset is usable on an instance made this way.
     */
    public PersistentStore() {
        
    }
    
    public static String readAsset(String filename) {

    	String retVal = "";
    	InputStream is = null;
    	
    	// The leading "/" makes the path absolute in the JAR, so names resolve under /assets/. A
    	// missing file gives a null stream whose read throws, the exception is caught below, and
    	// "" is returned.
    	try {
    		
	    	is = "".getClass().getResourceAsStream("/assets/" + filename);
	    	
	    	// available() and one read() may stop short of the end, so read until the end
	    	ByteArrayOutputStream all = new ByteArrayOutputStream();
	    	byte[] b = new byte[1024];
	    	int n;
	    	while ((n = is.read(b)) != -1) all.write(b, 0, n);
	    	// Bytes are decoded with the platform default charset.
	    	retVal = new String(all.toByteArray());
	    	
    	} catch (Exception e) {
    		
    		e.printStackTrace();
    		
    	} finally {
    		try {
    			if (is != null) is.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return retVal;
    	
    }
}
