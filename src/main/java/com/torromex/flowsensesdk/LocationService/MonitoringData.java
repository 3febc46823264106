package com.torromex.flowsensesdk.LocationService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds point and group data with a minimum duration. The collections are kept as the references passed in,
 * not copies.
 */
public class MonitoringData {

    private ArrayList<double[]> points;
    private HashMap<String, ArrayList<String>> groups;
    private int minDuration;

    public MonitoringData(ArrayList<double[]> points, HashMap<String, ArrayList<String>> groups, int minDuration) {
        this.points = points;
        this.groups = groups;
        this.minDuration = minDuration;
    }

    public HashMap<String, ArrayList<String>> getGroups() {
        return groups;
    }

    public int getMinDuration() {
        return minDuration;
    }

    public ArrayList<double[]> getPoints() {
        return points;
    }
}
