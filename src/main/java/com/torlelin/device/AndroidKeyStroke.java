package com.torlelin.device;

/**
 * Maps a single character or a braced key name to an Android key code plus meta state; metaState 1
 * means shift held.
 */
public class AndroidKeyStroke
{
	public int	  keyCode	= -1;
	public int	  metaState	= 0;
	public String text		= null;
	public boolean hasText	= false;

	public AndroidKeyStroke(int keyCode, int metaState)
	{
		this.keyCode = keyCode;
		this.metaState = metaState;
	}
	
	public AndroidKeyStroke(int keyCode, int metaState, String text)
	{
		this(keyCode, metaState);
		this.text = text;
		hasText = true;
	}
	
	
	/**
	 * Lists only part of the names parse accepts; the volume keys are parsed but not listed here.
	 */
	public static String[] getSpecialKeyNames()
	{
		return new String[] { "{escape}", "{enter}", "{home}", "{insert}", "{menu}", "{f2}", "{switch}", "{zoom_in}", "{zoom_out}", "{paste}" };
	}
	
	public static AndroidKeyStroke parse(String str)
	{
		
		// Any input longer than one character is treated as a braced key name; an empty string
		// fails on charAt(0) below.
		if(str.length() > 1)
		{
			String original = str;
			// Names match case-insensitively, but the error message shows the caller's spelling.
			str = str.toLowerCase();
			
			if ("{escape}".equals(str))// KeyEvent.KEYCODE_ESCAPE
				  return new AndroidKeyStroke(111,0);
			  if ("{enter}".equals(str))// KeyEvent.KEYCODE_ENTER
				  return new AndroidKeyStroke(66,0);
			  if ("{home}".equals(str))// KeyEvent.KEYCODE_HOME
				  return new AndroidKeyStroke(3,0);
			  if ("{insert}".equals(str))// KeyEvent.KEYCODE_INSERT
				  return new AndroidKeyStroke(124,0);
			  if ("{menu}".equals(str))// KeyEvent.KEYCODE_MENU
				  return new AndroidKeyStroke(82,0);
			  // {f2} deliberately yields the same code as {menu}.
			  if ("{f2}".equals(str))// KeyEvent.KEYCODE_MENU
				  return new AndroidKeyStroke(82,0);
			  if ("{switch}".equals(str))// KeyEvent.KEYCODE_SWITCH_CHARSET
				  return new AndroidKeyStroke(95,0);
			  if ("{zoom_in}".equals(str))// KeyEvent.KEYCODE_ZOOM_IN
				  return new AndroidKeyStroke(168,0);
			  if ("{zoom_out}".equals(str))// KeyEvent.KEYCODE_ZOOM_OUT
				  return new AndroidKeyStroke(169,0);
			  if ("{volume_up}".equals(str))// KeyEvent.KEYCODE_VOLUME_UP
				  return new AndroidKeyStroke(24,0);
			  if ("{volume_down}".equals(str))// KeyEvent.KEYCODE_VOLUME_DOWN
				  return new AndroidKeyStroke(25,0);
			  // 28672 is the ctrl meta mask, so this sends ctrl+V.
			  if ("{paste}".equals(str))// KeyEvent.KEYCODE_V with ctrl held
				  return new AndroidKeyStroke(50,28672);
			
			
			throw new RuntimeException("Unknow char number: " + original);
			
		}
		
		char ch = str.charAt(0);
		
		if (Character.isDigit(ch))
		{
		      // Digits map to consecutive codes starting at 7: '5' gives 5 + 7 = 12.
		      return new AndroidKeyStroke((ch - '0') + 7,0, str);//KeyEvent.KEYCODE_0
		}
		
		if ((ch >= 'a') && (ch <= 'z'))
		{
		    // Letters map to consecutive codes starting at 29: 'c' gives 2 + 29 = 31.
		    return new AndroidKeyStroke((ch - 'a') + 29,0, str);//KeyEvent.KEYCODE_A
		}
		  
		if ((ch >= 'A') && (ch <= 'Z'))
		{
		      // Uppercase reuses the lowercase code with shift set: 'C' gives 31 with metaState 1.
		      return new AndroidKeyStroke((ch - 'A') + 29,1, str);//KeyEvent.KEYCODE_A
		}
		
		switch(ch)
		{
			case '@':  return new AndroidKeyStroke(77    ,0        , str);// KeyEvent.KEYCODE_AT 
			case '+':  return new AndroidKeyStroke(81    ,0        , str);// KeyEvent.KEYCODE_PLUS
			case ',':  return new AndroidKeyStroke(55    ,0        , str);// KeyEvent.KEYCODE_COMMA  
			case '-':  return new AndroidKeyStroke(69    ,0        , str);// KeyEvent.KEYCODE_MINUS
			case '.':  return new AndroidKeyStroke(56    ,0        , str);// KeyEvent.KEYCODE_PERIOD 
			case '/':  return new AndroidKeyStroke(76    ,0        , str);// KeyEvent.KEYCODE_SLASH 
			// Shifted punctuation shares the unshifted key's code and differs only by metaState 1.
			case '<':  return new AndroidKeyStroke(55    ,1, str);// KeyEvent.KEYCODE_COMMA  
			case '>':  return new AndroidKeyStroke(56    ,1, str);// KeyEvent.KEYCODE_PERIOD  
			case '"':  return new AndroidKeyStroke(75    ,1, str);// KeyEvent.KEYCODE_APOSTROPHE  
			case '\'':  return new AndroidKeyStroke(75    ,0        , str);// KeyEvent.KEYCODE_APOSTROPHE  
			case '\b' :return new AndroidKeyStroke(67    ,0        , str);// KeyEvent.KEYCODE_DEL  
			case ' ' : return new AndroidKeyStroke(62    ,0        , str);// KeyEvent.KEYCODE_SPACE
			case '\t': return new AndroidKeyStroke(61    ,0        , str);// KeyEvent.KEYCODE_TAB    
			// Newline carries no text, so hasText stays false, matching {enter}.
			case '\n':  return new AndroidKeyStroke(66   ,0);// KeyEvent.KEYCODE_ENTER

			//shift+
			case '!':  return new AndroidKeyStroke(8     ,1, str);//KeyEvent.KEYCODE_1
			case '$':  return new AndroidKeyStroke(11    ,1, str);//KeyEvent.KEYCODE_4
			case '%':  return new AndroidKeyStroke(12    ,1, str);//KeyEvent.KEYCODE_5
			case '^':  return new AndroidKeyStroke(13     ,1, str);//KeyEvent.KEYCODE_6
			case '&':  return new AndroidKeyStroke(14    ,1, str);//KeyEvent.KEYCODE_7
			case '(':  return new AndroidKeyStroke(16    ,1, str);//KeyEvent.KEYCODE_9
			case ')':  return new AndroidKeyStroke(7    ,1, str);//KeyEvent.KEYCODE_0
			case ':':  return new AndroidKeyStroke(74    ,1, str);//KeyEvent.KEYCODE_SEMICOLON
			case '?':  return new AndroidKeyStroke(76    ,1, str);//KeyEvent.KEYCODE_SLASH
			case '|':  return new AndroidKeyStroke(73    ,1, str);//KeyEvent.KEYCODE_BACKSLASH
			case '*':  return new AndroidKeyStroke(17     ,0, str);//KeyEvent.KEYCODE_STAR
			case ';':  return new AndroidKeyStroke(74    ,0, str);//KeyEvent.KEYCODE_SEMICOLON
			case '=':  return new AndroidKeyStroke(70     ,0, str);//KeyEvent.KEYCODE_EQUALS
			case '`':  return new AndroidKeyStroke(68     ,0, str);//KeyEvent.KEYCODE_GRAVE
			case '[':  return new AndroidKeyStroke(71     ,0, str);//KeyEvent.KEYCODE_LEFT_BRACKET
			case ']':  return new AndroidKeyStroke(72     ,0, str);//KeyEvent.KEYCODE_RIGHT_BRACKET
			case '\\': return new AndroidKeyStroke(73     ,0, str);//KeyEvent.KEYCODE_BACKSLASH
			case '#':  return new AndroidKeyStroke(18    ,0, str);//KeyEvent.KEYCODE_POUND
			
			case '~':  return new AndroidKeyStroke(68    ,1, str);//KeyEvent.KEYCODE_GRAVE
			case '_':  return new AndroidKeyStroke(69    ,1, str);//KeyEvent.KEYCODE_MINUS
			case '{' :  return new AndroidKeyStroke(71    ,1, str);//KeyEvent.KEYCODE_LEFT_BRACKET
			case '}' :  return new AndroidKeyStroke(72    ,1, str);//KeyEvent.KEYCODE_RIGHT_BRACKET
		   
		}
		
		// Reports the numeric char value, since the character itself may be unprintable.
		throw new RuntimeException("Unknow char number: " + (int)ch);
	}
	
}
