/*
 * Loads and holds a code table, which is a named list of integer keys with text values read from a
 * binary file. load checks the header (magic, version, codepage) through readHeader, then reads
 * the name, a count and that many key/string pairs, adding each pair to the target instance it is
 * given. add keeps three structures in step: ordered key and value lists used for filtering, and a
 * map used by getValue. filter builds display lines of a padded key followed by its value, with
 * optional sorting by key or by text.
 */
package quanolin.sure.data;

import android.annotation.SuppressLint;

import quanolin.sure.utils.ByteDataFormatHelper;
import quanolin.sure.utils.FileLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ClsData implements Serializable {
	private static final long serialVersionUID = -2140230362444807511L;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> clsMap = new HashMap<>();
	private ArrayList<Integer> clsKeys = new ArrayList<>();
	private ArrayList<String> clsValues = new ArrayList<>();
	private String name;
	private short count;
	private int version;

	/**
	 * Appends a space and pads to 10 characters, so 42 becomes "42" plus 8 spaces. A 9-digit key
	 * already makes 10 characters with its space and gets no extra padding.
	 */
	private String formatKey (Integer i) {
		String s = i+" ";
		int pad_len = 10-s.length();
		if(pad_len>0)
			s = padRight(s, 10);
		return s; 
	}

	public static String padRight(String s, int n) {
	    // "%1$-Ns" left-justifies the first argument in a field N characters wide, padding with
	    // spaces on the right.
	    return String.format("%1$-"+n+"s", s);  
	  }

	/**
	 * A duplicate key is appended again to both lists, while the map keeps only the last value for
	 * it.
	 */
	public void add(int key, String value) {
		clsKeys.add(key);
		clsValues.add(value);
		clsMap.put(key, value);
	}

	@SuppressLint("DefaultLocale")
	public Integer findKeyByValue(String str)
	{
		// Case-insensitive exact match that returns the first key in insertion order whose value
		// matches, or null if none does.
		for(int i=0; i<clsValues.size(); i ++) {
			if(clsValues.get(i).toLowerCase().equals(str.toLowerCase()))
				return clsKeys.get(i);
		}
		return null;
	}

	public String getName() {
		return name;
	}

	@SuppressLint("DefaultLocale")
	public ArrayList<String> filter(String codeFilter, String keyFilter, ArrayList<Integer> values, int sort_mode) {
		ArrayList<String> list = new ArrayList<>();
		ArrayList<String> sortlist_after = new ArrayList<>();

		if(values==null)
			values = new ArrayList<>();
		else
			values.clear();

        for(int i=0; i<clsKeys.size(); i++) {
			String value = clsValues.get(i);
			Integer key = clsKeys.get(i);
			if((codeFilter.equals("") || String.valueOf(key).contains(codeFilter)) &&
			   (keyFilter.equals("") || value.toLowerCase().contains(keyFilter.toLowerCase()))) {
				list.add(formatKey(key)+value);
				values.add(key);
				sortlist_after.add(value);
			}
		}

		if(sort_mode==1) {
			Collections.sort(values);
			list.clear();
			for(int i=0; i<values.size(); i++) {
				Integer key = values.get(i);
				// Lines are rebuilt from the map, so every copy of a duplicated key shows that
				// key's last value.
				list.add(formatKey(key)+getValue(key));
			}
		}
		else if(sort_mode==2) {
			// Uses natural String order, which is case-sensitive.
			Collections.sort(sortlist_after);
			list.clear();
			values.clear();
			for(int i=0; i<sortlist_after.size(); i++) {
				String element = sortlist_after.get(i);
				try {
					// The key is recovered from the text, so two keys whose values are equal
					// ignoring case both come out as the first of them.
					Integer key = findKeyByValue(element);
					list.add(formatKey(key)+element);
					values.add(key);
				}
				catch(NullPointerException e) {
					FileLogger.logWarn("Get kodetable key failure. Bad str:", element);
				}
			}
		}

		return list;		
	}

	public String getValue(int key) {
		return clsMap.get(key);
	}

	public boolean readHeader(ByteDataFormatHelper data) {
		try {
			final int MAGIC_CODE = 35143;
			// magic is stored as two bytes, low byte first
			int magic = data.readByte()&0xff | data.readByte()<<8&0xff00;
			if(magic!=MAGIC_CODE)
				return false;
			// Versions above 2 are rejected; only version 2 and later carry a codepage field, and
			// earlier versions use codepage 0.
			version = data.readShort();
			if(version>2) {
				FileLogger.logError("ClsData", String.format("wrong version of file: %d\n", version));
				return false;
			}
			int codepage = 0;
			if(version>=2)
				codepage = data.readShort()&0xffff;
			// The codepage is set before any string is read from the helper.
			if(!data.setCodepage(codepage))
				return false;
		} catch (EOFException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The header and name go into this instance, while the count and entries go into tabninfo,
	 * which may be this same object. Returns false for an empty path, a bad header or an
	 * IOException.
	 */
	public boolean load(String filepath, ClsData tabninfo) {
		DataInputStream is = null;
		if(filepath==null || filepath.equals(""))
			return false;
		FileLogger.logInfo("ClsData", "Reading cls file: "+filepath);
		try {
			is = new DataInputStream(new BufferedInputStream(
				new FileInputStream(filepath)));
			ByteDataFormatHelper data = new ByteDataFormatHelper(is);
			if(!readHeader(data)) {
				FileLogger.logError("ClsData", "Invalid CLS header");
				is.close();
				return false;
			}
			name = data.readString();
			// var is both stored as the count and used as the bound of the entry loop.
			int var = data.readShort();
			tabninfo.setCount((short)var);

			
			for(int i=0; i<var; i++) {
				int key = data.readInt();
				String value = data.readString(); 
				tabninfo.add(key, value);
			}
			is.close();
			return true;
		} catch (IOException e) {
			FileLogger.logErrorWithError("ClsData", "parseClsFile", e);
		}	
		
		// After an IOException the stream is closed here; on success it was already closed before
		// the return.
		if(is!=null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void setCount(short count) {
		this.count = count;
	}

}
