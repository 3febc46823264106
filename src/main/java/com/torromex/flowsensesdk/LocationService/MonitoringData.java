package com.torromex.flowsensesdk.LocationService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds point and group data with a count. The collections are kept as the references passed in,
 * not copies.
 */
public class MonitoringData {

    private ArrayList<double[]> points;
    private HashMap<String, ArrayList<String>> groups;
    private int count;

    public MonitoringData(ArrayList<double[]> points, HashMap<String, ArrayList<String>> groups, int count) {
        this.points = points;
        this.groups = groups;
        this.count = count;
    }

    public HashMap<String, ArrayList<String>> getGroups() {
        return groups;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<double[]> getPoints() {
        return points;
    }
}
