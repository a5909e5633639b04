/*
 * Keeps game saves in three RMS record stores, one per slot 0 to 2, each holding a single record
 * that saveRecord overwrites and loadRecord reads back. Every method opens its store with create
 * set to true, so even counting or loading creates an empty store for a slot that was never saved.
 */
package rpg.extend.gameUtils;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveRecords {
	public int countAllRecords()
	{
		int totalRecords = 0;
		
		try{
			// An exception at any of the three stores returns 0 rather than the partial sum.
			RecordStore store = RecordStore.openRecordStore("Legend",true);
			int len = store.getNumRecords();
			totalRecords += len;
			store.closeRecordStore();
			store = null;
			
			store = RecordStore.openRecordStore("Legend1",true);
			len = store.getNumRecords();
			totalRecords += len;
			store.closeRecordStore();
			store = null;
			
			store = RecordStore.openRecordStore("Legend2",true);
			len = store.getNumRecords();
			totalRecords += len;
			store.closeRecordStore();
			store = null;
			return totalRecords;
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	public int countRecords(int index)
	{
		String RecordName = null;
		switch(index) {
			case 0:
				RecordName = "Legend";
				break;
			case 1:
				RecordName = "Legend1";
				break;
			case 2:
				RecordName = "Legend2";
				break;
		}
		
		RecordStore record = null;
		// Any exception is caught and gives 0, so a result of 0 can mean either an empty store or
		// a failure.
		try{
			record = RecordStore.openRecordStore(RecordName,true);
			int len = record.getNumRecords();
			record.closeRecordStore();
			record = null;
			return len;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
   
	/**
	 * Overwrites the first record if one exists, otherwise adds one. A failure closes the store
	 * and reaches the caller.
	 */
	public final void saveRecord(byte[] buf,int slot) throws RecordStoreException {
		String name = null;
		switch(slot) {
			case 0:
				name = "Legend";
				break;
			case 1:
				name = "Legend1";
				break;
			case 2:
				name = "Legend2";
				break;
		}
		
		RecordStore rs = RecordStore.openRecordStore(name, true);
		// With no filter or comparator, the enumeration order is unspecified; with one record per
		// store, the first element is the save itself.
		RecordEnumeration re = rs.enumerateRecords(null,null,false);
		try{
			if(re.hasNextElement())
			{
				rs.setRecord(re.nextRecordId(),buf,0,buf.length);
			}
			else
			{
				rs.addRecord(buf, 0, buf.length);
			}
        } 
        finally {
			re.destroy();
			re = null;
			rs.closeRecordStore();
			rs = null;
			buf = null;
        }
    }
	
    public byte[] loadRecord(int slot){
    	byte[] buf = null;
    	String name = null;
		switch(slot) {
			case 0:
				name = "Legend";
				break;
			case 1:
				name = "Legend1";
				break;
			case 2:
				name = "Legend2";
				break;
		}
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            // Returns null both when the slot has no record and when any step throws.
            if(re.hasNextElement())
            {
            	buf = re.nextRecord();
            }
            re.destroy();
            re = null;
            rs.closeRecordStore();
            rs = null;
        } 
        catch (Exception e) {
            return null;
        }
        
        return buf;
    }


}
