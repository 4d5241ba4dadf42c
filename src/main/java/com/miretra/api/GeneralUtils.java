package com.miretra.api;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class GeneralUtils {

	/**
	 * Reads the text of the tag the parser stands on, e.g. "true" for
	 * <disableTwitter>true</disableTwitter>. A tag without text gives "".
	 */
	public static String processTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		String text = "";
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText().trim();
		}
		return text;
	}
}
