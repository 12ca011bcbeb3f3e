/*
 * Maps an iOS element to one of these types by trying three inputs in turn: an exact constant
 * name, an exact superclass name, then a quoted text token found in the lower-cased element name.
 * Each constant carries its token list and an optional superclass list, ties go to declaration
 * order, and UIAView is returned when nothing matches.
 */
package com.torlelin.image.agent.appiphone.uinative;

/**
 * Contains all known iOS UIA element types + iOS superClass types
 */
public enum UiaElementType {
    UIASwitch(new String[] {"switch"}, new String[] {"UISwitch"}),
    UIAStaticText(new String[] {"statictext"}, null),
    UIANavigationBar(new String[] {"navigationbar"}, null),
    UIATableCell(new String[] {"cell"}, null),
    UIATable(new String[] {"table"}, null),
    UIAImage(new String[] {"image"}, new String[]{"UIImageView"}),
    UIAWindow(new String[] {"window"}, null),
    UIAToolbar(new String[] {"toolbar"}, null),
    UIASlider(new String[] {"slider"}, null),
    UIASearchBar(new String[] {"searchfield"}, null),
    UIAScrollView(new String[] {"scrollview"}, null),
    UIAPageIndicator(new String[] {"pageindicator"}, null),
    UIAStatusBar(new String[] {"statusbar"}, null),
    UIATextField(new String[] {"textfield"}, null),
    UIACollectionView(new String[] {"collectionview"}, null),
    UIAKey(new String[] {"key"}, null),
    UIAKeyboard(new String[] {}, new String[] {"UIKeyboardAutomatic"}),
    UIAPickerWheel(new String[] {"pickerwheel"}, null),
    UIAPicker(new String[] {"datepicker"}, null),
    UIAMapView(new String[] {"map"}, null),
    UIAWebView(new String[]{}, new String[]{"UIWebView"}),
    UIASegment(new String[]{}, new String[]{"UISegment"}),
    UIATabBar(new String[]{"tabbar"}, null),
    UIASegmentedControl(new String[]{"segmentedcontrol"}, null),
    UIAButton(new String[]{"button", "icon"}, new String[]{"UINavigationItemButtonView"}),

    // Default view should remain last in this enum
    UIAView(new String[] {"uiaview"}, null);
	
	/**
	 * Tokens looked for right after a double quote in the lower-cased element name; empty for
	 * types reachable only by superclass or constant name.
	 */
	private String[] texts;
	private String[] superClass;
	
	private UiaElementType(String[] texts, String[] superClass) 
	{
		this.texts = texts;
		this.superClass = superClass;
	}
	
	public String[] getText() { return texts; }
	public String[] getSuperClass() { return superClass; }
	
	public static UiaElementType findClass(String elName, String superClass, String elementType) {
	    // A null name returns the default before elementType or superClass is examined.
	    if (elName == null) {
	        return UiaElementType.UIAView;
	    }
	    try {
            // valueOf needs the exact constant name; a null or unknown elementType throws, the
            // exception is swallowed and matching continues, and a UIAView result also falls
            // through.
            UiaElementType elObj = UiaElementType.valueOf(elementType);
            if (elObj != null && elObj != UiaElementType.UIAView) {
                // We have type, but is it a type we support
                return elObj;               
            }        
        } catch(Exception e) {
            
        }
        for (UiaElementType cls: UiaElementType.values()) {
            if (cls.getSuperClass() != null) {
                for (String elem: cls.getSuperClass()) {
                    if (elem.equals(superClass)) {
                        return cls;
                    }
                }
            }
        }	    
	    String lwElName = elName.toLowerCase();
		for (UiaElementType cls: UiaElementType.values()) 
		{
			for (String elem: cls.getText())
			{
		        // The quote prefix restricts matches to tokens that directly follow a double
		        // quote, e.g. a name containing "button gives UIAButton; the first hit in
		        // declaration order wins, so UIAView's token is tried last.
		        if (lwElName.indexOf("\"" + elem) >= 0)
		        {
		            return cls;
		        }				
			}
		}
		return UiaElementType.UIAView; // Return default element
	}
}
