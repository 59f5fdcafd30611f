package p11cat.model;

import p11cat.P11;

/********************************************************************************************************************
 * P11Object holds the basic information (class, type, label, id) of a token object.
 *******************************************************************************************************************/
public class P11Object
{
	/**
	 * Marked objects are removed only by ObjectTableModel.removeMarkedObjects.
	 */
	private long hObject = 0;
	private String objClass = "";
	private String objType = "";
	private String label = "";
	private String id = "";
	private boolean isMarked = false;
		
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////////////////////////////
	public P11Object(long hObject) throws Exception
	{
		this.hObject = hObject;
		// The constructor reads from the token right away, so it throws if the native read fails.
		this.update();
	}
	
	public void update() throws Exception
	{
		// Defaults are empty strings, so a null reply or a short reply still gives four non-null
		// fields.
		String[] basicAttributes = new String[]{"","","",""};
		
		// call the native function to get the basic attributes
		String basicAttrsString = P11.getObjectBasicInfo(this.hObject);
		if(basicAttrsString != null)
		{			
			// create a basicAttributes array from the basicAttrsString by splitting the elements by ",-,"
			String[] basicAttrStrings = basicAttrsString.split(",-,");
			
			// A reply with more than four parts matches neither branch and leaves all fields
			// empty.
			if(basicAttrStrings.length == basicAttributes.length)
			{
				basicAttributes = basicAttrStrings;
			}
			else if(basicAttrStrings.length < basicAttributes.length)
			{
				// copy the available elements to the basicAttributes array
				for(int i=0; i<basicAttrStrings.length; i++) 
					basicAttributes[i] = basicAttrStrings[i]; 
			}
		}
		
		this.objClass = basicAttributes[0];
		this.objType = basicAttributes[1];
		this.label = basicAttributes[2];
		this.id = basicAttributes[3];
	}
	
	public long getObjectHandle() {return this.hObject;}
	public String getObjectClass() {return this.objClass;}
	public String getObjectType() {return this.objType;}
	public String getLabel() {return this.label;}
	public String getID() {return this.id;}
	public boolean isMarked() {return this.isMarked;}
	public void setMarked(boolean isMarked) {this.isMarked = isMarked;}
	
}
