/*
 * Collects what the searches for one element found: a found flag, count and region for each search
 * method, plus the screen and offsets used to place text hits. getRegion picks one region by a
 * fixed priority order.
 */
package com.torlelin.image;

public class SearchOutcome {
	public com.torlelin.device.screen.Screen screen = null;
	public int xOffset = 0;
	public int yOffset = 0;
	// first what type of search was done to find this
	public boolean ocrFound = false;
	public boolean imageFound = false;
	public boolean webFound = false;
	public boolean nativeFound = false;

	/**
	 * -1 marks an index or count that no search has set.
	 */
	public int nativeIndex = -1;
	public int webIndex = -1;

	public int nativeCount = -1;
	public int webCount = -1;
	public int imageCount = -1;
	public int textCount = -1;

	public com.torlelin.image.ocr.OcrWord ocrWord = null;

	public ImageRegion imageRegion = null;
	public ImageRegion webRegion = null;
	public ImageRegion nativeRegion = null;

	public String errorMessage = null;
	
	/**
	 * Priority is image, then text recognition, then web, then native. A text hit builds its
	 * region from the OCR word, the screen and the offsets, or gives null if no word was stored.
	 */
	public ImageRegion getRegion()
	{
		if (imageFound)
		{
			return imageRegion;
		}
		else if (ocrFound)
		{
			return ocrWord==null?null:ocrWord.toImageRegion(screen, xOffset, yOffset);
		}
		else if (webFound)
		{
			return webRegion;
		}
		else if (nativeFound)
		{
			return nativeRegion;
		}
		
		return null;
	}

}
