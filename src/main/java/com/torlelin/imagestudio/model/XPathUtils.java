package com.torlelin.imagestudio.model;

public class XPathUtils
{

	/**
	 * Returns where a quote is found, trying the chars in the given order; -1 if neither occurs.
	 */
	private static int indexOfAny(String text, char[] chars)
	{
		int result = -1; // Nothing found
		for (int i = 0; i < chars.length; i++)
		{
			int index = text.indexOf(chars[i]);
			if (index != -1)
			{
				// Found a char, return immediatley
				return index;
			}
			else
			{
				// Char wasn't found, try the next one.
				continue;
			}
		}
		return result;
	}

	/**
	 * Builds an XPath string literal for text that may hold both quote kinds, which a single XPath
	 * literal cannot. For example, it's becomes concat('it', "'", 's'), and abc becomes 'abc'.
	 */
	public static String generateConcatForXPath(String input)
	{
		String quotesEscapeString = "";
		String currentText = input;

		final char[] quoteChars = new char[2];
		quoteChars[0] = '\'';
		quoteChars[1] = '"';

		int quoteIndex = indexOfAny(currentText, quoteChars);
		String quoteSubString = null;

		String toReturn = "";
		if (quoteIndex == -1)
		{
			// No quotes (' or ") included in the xpath
			toReturn = "'" + currentText + "'";
			return toReturn;
		}
		else
		{
			// Quotes (' or ") are included in the xpath
			toReturn += "concat(";
		}

		while (quoteIndex != -1)
		{
			// Add current text before the quote
			quoteSubString = currentText.substring(0, quoteIndex);
			toReturn += "'" + quoteSubString + "', ";

			// Add the quote char with either ' or "
			quoteSubString = currentText.substring(quoteIndex, quoteIndex + 1);
			if (quoteSubString.equals("'"))
			{
				// A single quote can only appear inside a double-quoted literal.
				toReturn += "\"" + quoteSubString + "\", ";
			}
			else
			{
				toReturn += "'" + quoteSubString + "', ";
			}

			// For next iteration
			currentText = currentText.substring(quoteIndex + 1, currentText.length());
			quoteIndex = indexOfAny(currentText, quoteChars);
		}

		// Append the remaining of the text
		toReturn += "'" + currentText + "')";

		return toReturn;
	}

}
