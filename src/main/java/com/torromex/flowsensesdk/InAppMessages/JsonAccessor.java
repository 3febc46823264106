package com.torromex.flowsensesdk.InAppMessages;

import f.g.d.n_2;

public class JsonAccessor {
    /**
     * Every accessor here swallows exceptions; the float, int, string, boolean and object getters
     * return the supplied or empty default.
     */
    static float getFloatOr(n_2 json, String key, float defaultValue) {
        try {
            return json.E(key).j();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static int getIntOr(n_2 json, String key, int defaultValue) {
        try {
            f.g.d.k_2 elem = json.E(key);
            return elem.k();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns a new empty instance rather than null, so callers can iterate without checks.
     */
    static f.g.d.h_2 getArrayOrEmpty(f.g.d.k_2 elem) {
        try {
            return elem.l();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new f.g.d.h_2();
    }

    /**
     * Same as getArrayOrEmpty but reads by key; never returns null.
     */
    static f.g.d.h_2 getArray(n_2 json, String key) {
        try {
            f.g.d.k_2 elem = json.E(key);
            return elem.l();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new f.g.d.h_2();
    }

    static String getStringOr(n_2 json, String key, String defaultValue) {
        try {
            return json.E(key).q();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static boolean getBooleanOr(n_2 payload, String key, boolean b) {
        try {
            return payload.E(key).h();
        } catch (Exception e) {
            return b;
        }
    }

    static n_2 getObjectOrEmpty(f.g.d.k_2 segmentationElem) {
        try {
            return segmentationElem.m();
        } catch (Exception e) {
            return new n_2();
        }
    }
}
