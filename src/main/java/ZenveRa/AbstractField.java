/*
 * Base class for one field: it holds names, levels, a mode, a priority and version limits, and
 * decides from these whether and how the field appears in output for a given mode. An optional
 * ServerInfo drives the feature flags, the version checks and the name chosen. The path for a mode
 * runs through formatValue: computeExclusion first, then isIncluded, then buildValueFor, which
 * calls the subclass's buildValue. getRequiredValue puts a presence check in front of that path.
 */
package ZenveRa;

abstract class AbstractField extends BaseField
{
	private ServerInfo serverInfo = null;
	public ServerInfo getServerInfo() {return serverInfo;}
	/**
	 * Anything that is not a ServerInfo, null included, is ignored and the current serverInfo is
	 * kept.
	 */
	protected void setServerInfo(Object info)
	{
		if (info instanceof ServerInfo)
		{
			this.serverInfo = (ServerInfo)info;
		}
	}
	
	/**
	 * With no ServerInfo attached, this and the two queries after it report false.
	 */
	public boolean usesAlternateNames() 
	{
        if (serverInfo == null)
        {
        	return false;
        }
        
        return serverInfo.usesAlternateNames();
    }
	
	public boolean usesExclusionKeys() 
	{
        if (serverInfo == null)
        {
        	return false;
        }
        
        return serverInfo.usesExclusionKeys();
    }
	
	public boolean hasOptionalFeature() 
	{
        if (serverInfo == null)
        {
        	return false;
        }
        
        return serverInfo.hasOptionalFeature();
    }
    
    /**
     * Unlike the other feature queries, this one defaults to true when no ServerInfo is attached.
     */
    public boolean hasStandardFeature() 
    {
        if (serverInfo == null)
        {
        	return true;
        }
        
        return serverInfo.hasStandardFeature();
    }
    
	private String displayName;
	protected String excludeKey;
	protected String alternateName;
	protected String columnName;
	protected int clientLevel;
	protected int serverLevel;
	protected int mode;
	protected int priority;
	/**
	 * Holds -1 except while buildValueFor is running, when buildValue can read the index it was
	 * given.
	 */
	protected int index = -1;
	protected boolean flag;
	String minVersion;
	String maxVersion = "";
	String requiredVersion = "";
	
    void setClientLevel(int level)
    {
    	this.clientLevel = level;
    }
    
    int getClientLevel()
    {
    	return this.clientLevel;
    }
    
    int getServerLevel()
    {
    	return this.serverLevel;
    }

	AbstractField(){};

	AbstractField(Object info, String columnName, String displayName, int clientLevel, int serverLevel, int mode)
	{
		this.serverInfo = null;
		
		if (info instanceof ServerInfo)
		{
			this.serverInfo = (ServerInfo)info;
		}
		
	    this.priority = 1;
	    this.excludeKey = "";
	    this.alternateName = "";
	    this.minVersion = "";
	    this.maxVersion = "";
	    this.displayName = displayName;
		this.columnName = columnName;
		this.clientLevel = clientLevel;
		this.serverLevel = serverLevel;
		this.mode = mode;
		this.flag = false;
	}
	
	int getMode()
	{
		return this.mode;
	}

	boolean getFlag()
	{
		return this.flag;
	}
	
	void setFlag(boolean flag)
	{
		this.flag = flag;
	}
	
	public void setExcludeKey(String name)
	{
		this.excludeKey = name;  
	}

	public void setAlternateName(String name)
	{
		this.alternateName = name;  
	}
	
	private boolean skipped = false;
	public void markSkipped()
	{
		this.skipped = true;
	}
	
	public boolean isSkipped()
	{
		return skipped;
	}
	
	private boolean required = false;
	public void markRequired()
	{
		this.required = true;
	}
	
	public boolean isRequired()
	{
		return required;
	}
	
	public void clearRequired()
	{
	    required = false;
	}
	
	private boolean special = false;
	public void markSpecial()
	{
	    special = true;
	}
	
	public boolean isSpecial()
	{
	    return special;
	}
	
	int getPriority()
	{
		return this.priority;
	}
	
	void setPriority(int priority)
	{
		this.priority = priority;
	}
	/**
	 * A result of 2 means the field is excluded, and formatValue then returns "". The excludeKey
	 * rules are checked first and override the mode-based level below.
	 */
	int computeExclusion(int mode)
	{
		if (this.excludeKey.equals("EXCLUDEALL") && usesExclusionKeys()) 
	    {
	    	return 2;
	    }
		
		// usesExclusionKeys returns false when serverInfo is null, so the && short-circuits before
		// serverInfo is dereferenced. Moving the version check ahead of it would throw for a field
		// without server info.
		if (this.excludeKey.equals("EXCLUDE") && usesExclusionKeys() && this.serverInfo.isVersionAtMost("6.0")) 
	    {
	    	return 2;
	    }
	    if (this.excludeKey.equals("EXCLUDEOLD") && usesExclusionKeys() && this.serverInfo.isVersionAtMost("6.0")) 
	    {
	    	return 2;
	    }
	    if (this.excludeKey.equals("EXCLUDEUNIFIED") && usesExclusionKeys() && this.serverInfo.isVersionAtLeast("7.0")) 
	    {
	    	return 2;
	    }

	    // Modes 7, 8 and 0 use clientLevel, modes 5 and 6 use fixed levels, mode 2 gives 1, and
	    // every other mode uses serverLevel.
	    if (mode == 7 || mode == 8)
			return this.clientLevel;
		else if ((mode == 5 || mode == 6))
	    {
			// In modes 5 and 6 only the "Id" column gets 0; for example, a "Name" column gets 2
			// and so drops out of formatValue.
			if (this.columnName.equals("Id")) return 0;
		    return 2;
	    }
		else if (mode == 2)
	    {
			return 1;
	    }
		else if(mode == 0)
		{
			return this.clientLevel;
		}
		else
			return this.serverLevel;
	}
	
	abstract void setValue(String value) throws KeyDataException;
	
	abstract String getValue();
	
    abstract boolean hasValue();
	
	/**
	 * Version limits are tested first, then priority: 0 always excludes and 2 always includes.
	 * Otherwise the field needs a value, or in modes 1 and 7 either a value or the flag.
	 */
	boolean isIncluded(int mode)
	{
		try
		{
			if (serverInfo != null)
			{
				if (!serverInfo.isVersionAtLeast(this.minVersion))
				{
					return false;
				}
			
				if (!serverInfo.isVersionAtMost(this.maxVersion))
				{
					return false;
				}
		
				// requiredVersion applies only in mode 1, and only when it is not empty.
				if (mode == 1 && !this.requiredVersion.equals("") && !serverInfo.isVersionAtLeast(this.requiredVersion))
				{
					return false;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from the version checks is treated as "not included" rather than
			// passed on.
			return false;
		}
			
		if (this.priority == 0)
		{
			return false;
		}
		
		if (this.priority == 2)
		{
			return true;
		}
		
		if (mode == 8)
		{
			return hasValue();
		} 
		else if (mode == 7)
		{
			return hasValue() || flag;
		}
		else if (mode != 1)
		{
			return hasValue();
		}
		
		return hasValue() || flag;
	}
	
    void setMinVersion(String version)
    {
    	this.minVersion = version;
    }
	
    void setMaxVersion(String version)
    {
    	this.maxVersion = version;
    }
    
    void setRequiredVersion(String version)
    {
    	this.requiredVersion = version;
    }
    
	abstract String buildValue() throws KeyDataException;
	
	/**
	 * buildValue reads this.index during the call, and the index is set back to -1 afterwards.
	 */
	String buildValueFor(int index) throws KeyDataException
	{
		this.index = index;	// temporarily set the index to the given index
		String ret = this.buildValue();		// build output with the index
		this.index = -1;
		return ret;
	}

	String formatValue(int mode) throws KeyDataException
	{
		// Exclusion is tested before inclusion, so an excluded field yields "" even when it holds
		// a value.
		if (this.computeExclusion(mode) == 2)	// excluded for this mode
		{
			return "";	// don't add this
		}
		else if (this.isIncluded(mode))	// if this is included...
		{
			return this.buildValueFor(mode);	// build and return the value
		}
		else
		{
			return "";
		}
	}
	/**
	 * The field is mandatory only when mode equals forMode: if it is not included then, error 201
	 * is thrown. In every other case this behaves like formatValue.
	 */
	String getRequiredValue(int mode, int forMode) throws KeyDataException
	{
		if (mode == forMode && !this.isIncluded(mode))
			throw new ValidationException(201, "Required field " + this.getColumnName() + " not specified.");
		else return formatValue(mode);
	}
	
	/**
	 * Names are chosen in this order: displayName with no server info or from version 7.0 on, then
	 * a non-empty alternateName when alternate names are used, then a non-empty excludeKey in
	 * exclusion-key mode. For example, on a 6.0 server that uses exclusion keys, an excludeKey of
	 * "EXCLUDE" is returned.
	 */
	public String getEffectiveName()
	{
		   if (this.getServerInfo() == null)
           {
               return this.displayName;
           }
		   
	       if (this.getServerInfo().isVersionAtLeast("7.0"))
	       {
	    	   return this.displayName;
	       }
           
	       if (this.usesAlternateNames() && !this.alternateName.equals(""))
	       {
	    	   return this.alternateName;
	       }
	       
	       if (this.usesExclusionKeys())
	       {
	    	   return this.excludeKey.equals("") ? this.displayName : this.excludeKey;
	       }

	       return this.displayName;
	}
	
    void setDisplayName(String name)
    {
    	this.displayName = name;
    }
    
	String getColumnName() { return this.columnName; }
	
}
