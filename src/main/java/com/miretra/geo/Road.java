package com.miretra.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * A route read from a KML file: its points in file order, each "longitude,latitude".
 */
public class Road {
	public List<String> mCoordList = new ArrayList<String>();
}
