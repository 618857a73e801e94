/*
 * Accumulates statistics about a TMX body while it is read: total TU and TUV counts, per-value
 * tallies of source languages, TUV languages, props and users held in maps, and distinct lists of
 * encodings, tools, data types, segment types and original formats, plus messages and an
 * irrecoverable-error flag. Each nested tally class starts its counter at one when created for a
 * first sighting, and an increment method bumps it on every later sighting. Callers fill the maps
 * and lists through the getters and add methods. The map getters return the stored maps
 * themselves, so changes made through them land in this object.
 */
package org.brarimex.tm3.tmx.importexport.importtmx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 *  Statistics gathered from the body section of a TMX document
 */

public class TmxBody
{
	// define statistics class for source locale
	public static class TuSrcLang
	{
		private String value = null;
		private int count = 0;
		
		/**
		 * Created on the first sighting of a value, so the count begins at one rather than zero;
		 * later sightings call increment.
		 */
		public TuSrcLang(String _value)
		{
			value = _value;
			count = 1;
		}
		
		public void increment()
		{
			count++;
		}
		
		public int getCount()
		{
			return count;
		}
		public String getValue()
		{
			return value;
		}
	}
		
	// define statistics class for target locale
	public static class TuvLang
	{
		private String value = null;
		private int count = 0;
		
		/**
		 * Same first-sighting rule as TuSrcLang: the count starts at one and each later sighting
		 * calls increment.
		 */
		public TuvLang(String _value)
		{
			value = _value;
			count = 1;
		}
		
		public void increment()
		{
			count++;
		}
		
		public int getCount()
		{
			return count;
		}
		public String getValue()
		{
			return value;
		}
	}

	// define statistics class for prop
	public static class Prop
	{
		private String name = null;
		private String key = null;
		private String value = null;
		private int tuCount = 0;
		
		/**
		 * The value-only form counts the creating TU, so tuCount starts at one. The name/key/value
		 * form below leaves tuCount at zero, so callers using it must also call incrementTu for
		 * the first TU.
		 */
		public Prop(String _value)
		{
			value = _value;
			tuCount = 1;
		}
		
		public Prop(String _name, String _key, String _value)
		{
			name = _name;
			key = _key;
			value = _value;
		}	
			
		public void incrementTu()
		{
			tuCount++;
		}
		
		public int getTuCount()
		{
			return tuCount;
		}
		public String getValue()
		{
			return value;
		}
		public String getName()
		{
			return name;
		}
		public String getKey()
		{
			return key;
		}

	}

	
	// define statistics class for user-properties
	public static class User
	{
		private String key = null;
		private String value = null;
		private int tuCount = 0;
		private int tuvCount = 0;
		private int creationCount = 0;
		private int modificationCount = 0;
		
		/**
		 * counterType picks which of the four counters starts at one: 0 for TU, 1 for TUV, 2 for
		 * creation, 3 for modification. Any other value leaves all four at zero. Example: new
		 * User(v, 2) gives creationCount 1 and the other three 0.
		 */
		public User(String _value, int counterType)
		{
			value = _value;
			if (counterType == 0)	tuCount = 1;
			if (counterType == 1)	tuvCount = 1;
			if (counterType == 2)	creationCount = 1;
			if (counterType == 3)	modificationCount = 1;
		}
		
		/**
		 * Same counter selection as the value-only constructor, with a key stored as well; the
		 * value-only form leaves key null.
		 */
		public User(String _key, String _value, int counterType)
		{
			key = _key;
			value = _value;
			if (counterType == 0)	tuCount = 1;
			if (counterType == 1)	tuvCount = 1;
			if (counterType == 2)	creationCount = 1;
			if (counterType == 3)	modificationCount = 1;
		}
			
		
		public void incrementTu()
		{
			tuCount++;
		}
		
		public void incrementTuv()
		{
			tuvCount++;
		}
		
		public void incrementCreation()
		{
			creationCount++;
		}
		
		public void incrementModification()
		{
			modificationCount++;
		}
		
		public int getCreationCount()
		{
			return creationCount;
		}
		
		public int getModificationCount()
		{
			return modificationCount;
		}
		
		public int getTuCount()
		{
			return tuCount;
		}
		
		public int getTuvCount()
		{
			return tuvCount;
		}
		
		public String getValue()
		{
			return value;
		}
		public String getKey()
		{
			return key;
		}
	}
	
	
	/**
	 * Totals for the whole body; incrementTu and incrementTuv bump them, and the setters overwrite
	 * them.
	 */
	private int tuCount = 0;
	private int tuvCount = 0;
	private HashMap<String, TuSrcLang> tuSrcLangs = new HashMap<String, TuSrcLang>();
	private HashMap<String, TuvLang> tuvLangs = new HashMap<String, TuvLang>();
	private HashMap<String, Prop> props = new HashMap<String, Prop>();
	private HashMap<String, User> users = new HashMap<String, User>();
	
	/**
	 * Distinct trimmed values in first-seen order, filled by the add methods and read back
	 * space-joined by the matching getters.
	 */
	private List<String> encodings = new ArrayList<String>();
	private List<String> tools = new ArrayList<String>();
	private List<String> dataTypes = new ArrayList<String>();
	private List<String> segTypes = new ArrayList<String>();
	private List<String> oTmFs = new ArrayList<String>();

	/**
	 * Protected, so subclasses can append to the list directly as well as through setMessages.
	 */
	protected List<String> messages = new ArrayList<String>();
	private boolean irrecoverableError = false;	
	

	public int getTuCount()
	{
		return tuCount;
	}
	
	public void setTuCount(int tuCount)
	{
		this.tuCount = tuCount;
	}
	
	public int getTuvCount()
	{
		return tuvCount;
	}
	
	public void setTuvCount(int tuvCount)
	{
		this.tuvCount = tuvCount;
	}
	
	public HashMap<String, Prop> getProps()
	{
		return props;
	}
	
	/**
	 * Replaces the whole map; references obtained earlier from getProps keep pointing at the old
	 * map.
	 */
	public void setProps(HashMap<String, Prop> props)
	{
		this.props = props;
	}

	public HashMap<String, TuSrcLang> getTuSrcLangs()
	{
		return tuSrcLangs;
	}
	
	public void setTuSrcLangs(HashMap<String, TuSrcLang> tuSrcLangs)
	{
		this.tuSrcLangs = tuSrcLangs;
	}
	
	public HashMap<String, TuvLang> getTuvLangs()
	{
		return tuvLangs;
	}
	
	public void setTuvLangs(HashMap<String, TuvLang> tuvLangs)
	{
		this.tuvLangs = tuvLangs;
	}
	
	public HashMap<String, User> getUsers()
	{
		return users;
	}
	
	public void setUsers(HashMap<String, User> users)
	{
		this.users = users;
	}
	
	public void incrementTu()
	{
		tuCount++;
	}
	
	public void incrementTuv()
	{
		tuvCount++;
	}
	
	public List<String> getMessages()
	{
		return messages;
	}
	
	public void setMessages(List<String> messages)
	{
		this.messages = messages;
	}
	
	public boolean isIrrecoverableError()
	{
		return irrecoverableError;
	}
	
	public void setIrrecoverableError(boolean irrecoverableError)
	{
		this.irrecoverableError = irrecoverableError;
	}
	
	/**
	 * Joins the values with single spaces and trims the trailing one, so ["A","B"] gives "A B" and
	 * an empty list gives an empty string.
	 */
	public String getDataTypes()
	{
		StringBuffer sb = new StringBuffer();
		for(String value : dataTypes)
		{
			sb.append(value +" ");
		}
		return sb.toString().trim();
	}
	
	public String getEncodings()
	{
		StringBuffer sb = new StringBuffer();
		for(String value : encodings)
		{
			sb.append(value +" ");
		}
		return sb.toString().trim();
	}
	
	public String getOTmFs()
	{
		StringBuffer sb = new StringBuffer();
		for(String value : oTmFs)
		{
			sb.append(value +" ");
		}
		return sb.toString().trim();
	}

	public String getSegTypes()
	{
		StringBuffer sb = new StringBuffer();
		for(String value : segTypes)
		{
			sb.append(value +" ");
		}
		return sb.toString().trim();
	}

	public String getTools()
	{
		StringBuffer sb = new StringBuffer();
		for(String value : tools)
		{
			sb.append(value +" ");
		}
		return sb.toString().trim();
	}

	public void addDataType(String dataType)
	{
		// Trims before both the duplicate check and the add, so " x " and "x" count as the same
		// entry; the same holds for the other add methods.
		if (!dataTypes.contains(dataType.trim()))
			dataTypes.add(dataType.trim());
	}
	
	public void addEncoding(String encoding)
	{
		if (!encodings.contains(encoding.trim()))
			encodings.add(encoding.trim());
	}
	
	public void addOTmFs(String oTmF)
	{
		if (!oTmFs.contains(oTmF.trim()))
			oTmFs.add(oTmF.trim());
	}
	
	public void addSegTypes(String segType)
	{
		if (!segTypes.contains(segType.trim()))
			segTypes.add(segType.trim());	
	}
	
	public void addTools(String tool)
	{
		if (!tools.contains(tool.trim()))
			tools.add(tool.trim());
	}
}
