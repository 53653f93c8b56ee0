/*
 * Describes one biomarker for a graph: a short type code, display name, units, a multiplier, an
 * hdkType number and a list of activities. Equality and hashing use only the type code, so two
 * biomarkers with the same code but other names or units are equal and merge in hash sets. Axis
 * defaults and the pain and emotion checks switch on that code. Label lists for pain and emotion
 * scales are built on first use and shared by all callers.
 */
package com.fentaza.ember.graphView;

import java.util.ArrayList;

public class GraphBiomarker {

    private String mType;
    private String mName;
    private Number mHdkType;
    private String mUnits;
    private Number mMultiplier;
    private ArrayList<String> mActivities;

    /**
     * Defaults to hemoglobin ("Hgb") in g/dl with multiplier 1 and no activities.
     */
    GraphBiomarker() {
        mType = "Hgb";
        mName = "Hemoglobin";
        mHdkType = 0;
        mUnits = "g/dl";
        mMultiplier = 1;
        mActivities = new ArrayList<String>();
    }

    /**
     * The activities list is stored by reference, so later changes by the caller show up here.
     */
    GraphBiomarker(String type, String name, Number hdkType, String units, ArrayList<String> activities, Number multiplier) {
        mType = type;
        mName = name;
        mUnits = units;
        mHdkType = hdkType;
        mActivities = activities;
        mMultiplier = multiplier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        GraphBiomarker other = (GraphBiomarker) o;
        return mType.equals(other.mType);
    }

    @Override
    public int hashCode() {
        return mType.hashCode();
    }

    /**
     * Fills two builders supplied by the caller so that one call yields both legend parts; the
     * name part gets the type code, not mName.
     */
    void legendStringsWithUnits(StringBuilder name, StringBuilder units) {
        name.append(mType);
        units.append(mUnits);
    }

    boolean isSubjectiveEmotional() {
        return mType.equals("Emo");
    }

    static private ArrayList<String> painArray;

    /**
     * Built on the first call and then reused; six labels, index 0 "No Pain" up to index 5
     * "Worst", and every caller gets the same mutable list.
     */
    static ArrayList<String> painNames() {
        if (painArray == null) {
            painArray = new ArrayList<>();
            painArray.add("No Pain");
            painArray.add("Light");
            painArray.add("Moderate");
            painArray.add("Heavy");
            painArray.add("Severe");
            painArray.add("Worst");
        }
        return painArray;
    }

    static private ArrayList<String> emotionArray;

    /**
     * Same lazy, shared pattern as painNames, with six emotion labels from "Powerful" at index 0
     * to "Sad" at index 5.
     */
    static ArrayList<String> emotionNames() {
        if (emotionArray == null) {
            emotionArray = new ArrayList<>();
            emotionArray.add("Powerful");
            emotionArray.add("Joyful");
            emotionArray.add("Peaceful");
            emotionArray.add("Scared");
            emotionArray.add("Mad");
            emotionArray.add("Sad");
        }
        return emotionArray;
    }

    String type() {
        return mType;
    }

    String name() {
        return mName;
    }

    String units() {
        return mUnits;
    }

    ArrayList<String> activities() {
        return mActivities;
    }

    Number multiplier() {
        return mMultiplier;
    }

    Number hdkType() {
        return mHdkType;
    }

    double defaultVerticalAxisStart() {
        return 0;
    }

    double defaultVerticalAxisEnd() {
        // A "PR" axis runs from 0 to 140; every other type runs from 0 to 10.
        if (mType.equals("PR")) {
            return 140;
        }
        return 10;
    }

    boolean isSubjectivePain() {
        return mType.equals("Pain");
    }
}
