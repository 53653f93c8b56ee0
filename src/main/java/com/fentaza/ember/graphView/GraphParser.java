/*
 * Turns React Native bridge maps from JavaScript into graph data. A filter map yields the left and
 * right GraphBiomarker descriptions, the graph type and a unit flag, and a measurements map yields
 * point lists for one or two series. Each entry point wraps an "Uncaught" variant and catches
 * IllegalArgumentException, so a malformed payload returns a fallback value instead of crashing. A
 * failure sets mDataError, which stays set across later calls until clearDataError runs, so
 * callers can check it after a batch of parses.
 */
package com.fentaza.ember.graphView;

import android.graphics.PointF;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

class GraphParser {
  /**
   * Sticky failure flag: the parse methods only ever set it to true, and only clearDataError
   * resets it.
   */
  private boolean mDataError;
  /**
   * Expects UTC timestamps with milliseconds. The trailing Z is a quoted literal, so the pattern
   * itself reads no zone.
   */
  private SimpleDateFormat mMeasurementFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  GraphParser() {
    // The Z is matched only as text, so the zone must be fixed here. Without this, times would be
    // read in the device's local zone and shift by its offset.
    mMeasurementFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
  }

  boolean dataError() {
    return mDataError;
  }

  void clearDataError() {
    mDataError = false;
  }

  /**
   * Accepts a JSON number or a numeric string, so both 3.5 and "3.5" give 3.5. A non-numeric
   * string makes Double.parseDouble throw NumberFormatException, which is a subclass of
   * IllegalArgumentException, so the callers' catch blocks handle it too.
   */
  private double parseNumber(ReadableMap map, String key) {
    ReadableType type = map.getType(key);

    switch (type) {
      case Number:
        return map.getDouble(key);

      case String:
        return Double.parseDouble(map.getString(key));

      default:
        throw new IllegalArgumentException("Could not convert key value to number with key: " + key + ".");
    }
  }

  private String parseString(ReadableMap map, String key) {
    ReadableType type = map.getType(key);

    switch (type) {
      case String:
        return map.getString(key);

      default:
        throw new IllegalArgumentException("Could not convert key value to string with key: " + key + ".");
    }
  }

  private boolean parseBoolean(ReadableMap map, String key) {
    ReadableType type = map.getType(key);

    switch (type) {
      case Boolean:
        return map.getBoolean(key);

      default:
        throw new IllegalArgumentException("Could not convert key value to string with key: " + key + ".");
    }
  }

  /**
   * Appends to the caller's list rather than replacing it. On a non-string element it throws, and
   * the earlier elements stay in the list.
   */
  private void parseStringArray(ReadableArray array, ArrayList<String> strings) {
    for (int i = 0; i < array.size(); i ++) {
      ReadableType type = array.getType(i);

      switch (type) {
        case String:
          strings.add(array.getString(i));
          break;

        default:
          throw new IllegalArgumentException("Could not convert string array value to string");
      }
    }
  }

  /**
   * Each element must be a map, and keys other than date, value and elevation are ignored.
   * hasActivities picks the point type: an ElevationPoint needs date, value and elevation, and a
   * PointF needs date and value. An element missing a required key is skipped silently. x is the
   * date as epoch milliseconds.
   */
  private void parseMeasurementsSingleParameter(GraphBiomarker property, ReadableArray array, ArrayList landmarks, boolean hasActivities) throws IllegalArgumentException {
    if (array == null) {
      return;
    }

    for (int j = 0; j < array.size(); j ++) {
      ReadableType type = array.getType(j);

      switch (type) {
        case Map:
          ReadableMap measurementObject = array.getMap(j);
          ReadableMapKeySetIterator iterator = measurementObject.keySetIterator();

          Number activityValue = null;
          Number value = null;
          Date date = null;

          while (iterator.hasNextKey()) {
            String key = iterator.nextKey();

            if (key.equals("date")) {
              ReadableType dateType = measurementObject.getType(key);

              switch (dateType) {
                case String:
                  try {
                    // A bad date string only flags the error and leaves date null. That element is
                    // then dropped, while the rest of the array still parses.
                    date = mMeasurementFormat.parse(measurementObject.getString(key));
                  } catch (Exception e) {
                    e.printStackTrace();
                    mDataError = true;
                  }

                  break;

                default:
                  throw new IllegalArgumentException("Could not convert measurement object with key: " + key + ".");
              }
            } else if (key.equals("value")) {
              // Scales the value by the biomarker's multiplier, so a value of 2.5 with a
              // multiplier of 1000 stores 2500.
              value = parseNumber(measurementObject, key) * property.multiplier().doubleValue();
            } else if (key.equals("elevation")) {
              activityValue = parseNumber(measurementObject, key);
            }
          }

          if (hasActivities && activityValue != null && value != null && date != null) {
            landmarks.add(new ElevationPoint(date.getTime(), value.floatValue(), activityValue.floatValue()));
          }

          if (!hasActivities && value != null && date != null) {
            landmarks.add(new PointF(date.getTime(), value.floatValue()));
          }

          break;

        default:
          // A non-map element aborts the remaining elements, and points added before it stay in
          // the list.
          throw new IllegalArgumentException("Could not convert measurement object with index: " + j + ".");
      }
    }
  }

  /**
   * Passing null for rightLandmarks selects activity mode. The right key is then ignored, and left
   * points become ElevationPoints.
   */
  private void parseMeasurementsUncaught(GraphBiomarker leftProperty, GraphBiomarker rightProperty, ReadableMap measurements, ArrayList leftLandmarks, ArrayList rightLandmarks) throws IllegalArgumentException {
    boolean hasActivities = rightLandmarks == null;

    if (measurements == null) {
      return;
    }

    ReadableMapKeySetIterator iterator = measurements.keySetIterator();

    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();

      if (key.equals("left")) {
        ReadableType type = measurements.getType(key);

        switch (type) {
          case Array:
            // Errors inside one side's array are caught here so the other side still parses. Only
            // IllegalArgumentException sets the flag; other exceptions are just printed.
            try {
              ReadableArray array = measurements.getArray(key);

              // leftLandmarks must be non-null whenever the map has a left key.
              leftLandmarks.ensureCapacity(array.size());

              parseMeasurementsSingleParameter(leftProperty, array, leftLandmarks, hasActivities);
            } catch (Exception e) {
              e.printStackTrace();
              if (e instanceof IllegalArgumentException) {
                mDataError = true;
              }
            }

            break;

          default:
            // A left value that is not an array escapes to parseMeasurements and stops the loop
            // before any later keys are read.
            throw new IllegalArgumentException("Could not convert left measurement object with key: " + key + ".");
        }
      } else if (key.equals("right") && !hasActivities) {
        ReadableType type = measurements.getType(key);

        switch (type) {
          case Array:
            try {
              ReadableArray array = measurements.getArray(key);

              rightLandmarks.ensureCapacity(array.size());

              parseMeasurementsSingleParameter(rightProperty, array, rightLandmarks, hasActivities);
            } catch (Exception e) {
              e.printStackTrace();
              if (e instanceof IllegalArgumentException) {
                mDataError = true;
              }
            }

            break;

          default:
            throw new IllegalArgumentException("Could not convert right measurement object with key: " + key + ".");
        }
      }
    }
  }

  /**
   * Points are reversed after appending, so each list ends in the opposite order from the input
   * array. The whole list is reversed, including anything it held before the call, so callers are
   * expected to pass empty lists.
   */
  void parseMeasurements(GraphBiomarker leftProperty, GraphBiomarker rightProperty, ReadableMap measurements, ArrayList leftLandmarks, ArrayList rightLandmarks) {
    try {
      parseMeasurementsUncaught(leftProperty, rightProperty, measurements, leftLandmarks, rightLandmarks);

      Collections.reverse(leftLandmarks);

      if (rightLandmarks != null) {
         Collections.reverse(rightLandmarks);
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();

      mDataError = true;
    }
  }

  /**
   * Unknown keys are ignored and missing keys keep the defaults below, but a known key with the
   * wrong type throws. hdkType and multiplier come back as Double through parseNumber.
   */
  private GraphBiomarker parseProperty(ReadableMap propertyObject) {
    ReadableMapKeySetIterator iterator = propertyObject.keySetIterator();

    // Assign default values
    String parameterType = "";
    String name = "";
    String units = "";
    ArrayList<String> activities = new ArrayList<>();
    Number hdkType = 0;
    // A multiplier of 1 leaves measurement values unscaled.
    Number multiplier = 1;

    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();

      if (key.equals("parameterType")) {
        parameterType = parseString(propertyObject, key);
      } else if (key.equals("name")) {
        name = parseString(propertyObject, key);
      } else if (key.equals("hdkType")) {
        hdkType = parseNumber(propertyObject, key);
      } else if (key.equals("units")) {
        units = parseString(propertyObject, key);
      } else if (key.equals("multiplier")) {
        multiplier = parseNumber(propertyObject, key);
      } else if (key.equals("activities")) {
        ReadableType type = propertyObject.getType(key);

        switch (type) {
          case Array:
            parseStringArray(propertyObject.getArray(key), activities);
            break;

          default:
            throw new IllegalArgumentException("Could not convert activities array with key: " + key + ".");
        }
      }
    }

    return new GraphBiomarker(parameterType, name, hdkType, units, activities, multiplier);
  }

  /**
   * Left is added before right, so index 0 is the left property when present. If left is missing
   * or is not a map, a right property becomes index 0.
   */
  private ArrayList<GraphBiomarker> parsePropertiesUncaught(ReadableMap filterObject) throws IllegalArgumentException {
    ArrayList<GraphBiomarker> properties = new ArrayList<>();

    if (filterObject == null) {
      return properties;
    }

    ReadableType type = filterObject.getType("filter");

    switch (type) {
      case Map:
        ReadableMap filter = filterObject.getMap("filter");

        if (filter.getType("left") == ReadableType.Map) {
          properties.add(parseProperty(filter.getMap("left")));
        }

        if (filter.getType("right") == ReadableType.Map) {
          properties.add(parseProperty(filter.getMap("right")));
        }

        break;

      default:
        throw new IllegalArgumentException("Could not convert graph properties object");
    }

    return properties;
  }

  /**
   * Returns an empty list for null input but null on failure, so callers must handle both.
   */
  public ArrayList<GraphBiomarker> parseProperties(ReadableMap filterObject) {
    try {
      return parsePropertiesUncaught(filterObject);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();

      mDataError = true;

      return null;
    }
  }

  /**
   * Null input gives an empty string, and graphType must be a string inside the filter map.
   */
  private String parseGraphTypeUncaught(ReadableMap rawProperties) throws IllegalArgumentException {
    if (rawProperties == null) {
      return "";
    }

    ReadableType type = rawProperties.getType("filter");

    switch (type) {
      case Map:
        ReadableMap properties = rawProperties.getMap("filter");
        return parseString(properties, "graphType");

      default:
        throw new IllegalArgumentException("Could not convert filter object");
    }
  }

  /**
   * Returns null on failure, unlike the empty string returned for null input.
   */
  public String parseGraphType(ReadableMap filterObject) {
    try {
      return parseGraphTypeUncaught(filterObject);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();

      mDataError = true;

      return null;
    }
  }

  private boolean parseGlobalUnitImperialUncaught(ReadableMap rawProperties) throws IllegalArgumentException {
    if (rawProperties == null) {
      return false;
    }

    ReadableType type = rawProperties.getType("filter");

    switch (type) {
      case Map:
        ReadableMap properties = rawProperties.getMap("filter");
        return parseBoolean(properties, "globalUnitImperial");

      default:
        throw new IllegalArgumentException("Could not convert filter object");
    }
  }

  /**
   * Null input gives false, while a failure gives true.
   */
  public boolean parseGlobalUnitImperial(ReadableMap filterObject) {
    try {
      return parseGlobalUnitImperialUncaught(filterObject);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();

      mDataError = true;

      return true;
    }
  }
}
