/*
 * Parses KML with SAX into a Road, gathering the text inside each coordinates element and
 * splitting it into points as that element closes.
 */
package com.miretra.geo;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a route from KML: the tuples of every coordinates element ("lon,lat[,alt]", separated by
 * white space), in file order, as "lon,lat".
 */
public class RoadProvider {

	public static Road getRoute(InputSource kml) throws Exception {
		final Road road = new Road();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX fill localName, which both checks below compare; without
		// it localName can be empty.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(kml, new DefaultHandler() {
			// Non-null only between a coordinates start and end tag; text can arrive in several
			// chunks, so it is appended.
			private StringBuilder coords;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				if ("coordinates".equals(localName))
					coords = new StringBuilder();
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (coords != null)
					coords.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (coords == null || !"coordinates".equals(localName))
					return;
				// Example: "1.5,2.5,0  3,4" gives "1.5,2.5" and "3,4"; a blank element splits into
				// one empty tuple, which the length check drops.
				for (String tuple : coords.toString().trim().split("\\s+")) {
					String[] lonLat = tuple.split(",");
					if (lonLat.length >= 2)
						road.mCoordList.add(lonLat[0] + "," + lonLat[1]);
				}
				// Cleared so that text outside coordinates is not gathered.
				coords = null;
			}
		});
		return road;
	}
}
