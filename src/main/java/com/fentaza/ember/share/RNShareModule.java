/*
 * Gives JavaScript a native "Share" module whose share method opens the Android share chooser for
 * either a CSV of cached measurements or a named PNG graph. share checks that cached measurements
 * exist, then either writes the CSV into the cache directory or locates a PNG in the files
 * directory, turns the file into a content URI through FileProvider, and hands it to
 * showShareDialog. The promise is rejected when there are no measurements, the URI is null or
 * launching fails, and resolved with true once the chooser starts.
 */
package com.fentaza.ember.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.fentaza.ember.couchbase.CBManager;
import com.fentaza.ember.hdk.Parameter;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class RNShareModule extends ReactContextBaseJavaModule {

    RNShareModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Content URIs for both share types are built with this authority, so it has to name the app's
     * FileProvider.
     */
    private static final String AUTHORITY = "com.fentaza.ember.provider";
    private static final String IMAGE_MIME = "image/png";
    private static final String CSV_MIME = "text/plain";

    /**
     * Column order that createStringRow must follow, one value per name.
     */
    private static final String CSV_HEADER = "date," +
            "activity," +
            "activityFluidOunces," +
            "activityRpe," +
            "activitySleepQuality," +
            "location," +
            "elevation," +
            "latitude," +
            "longitude," +
            "temperature," +
            "weather," +
            "sphb," +
            "pr," +
            "hrv," +
            "pi," +
            "spo2," +
            "oc," +
            "rr," +
            "pvi," +
            "co," +
            "met," +
            "painScale," +
            "emotionalState";

    @ReactMethod
    public void share(String shareProperties, Promise promise) {
        // Spaces are removed first, so "Results Table" also selects the CSV and a graph named
        // "Heart Rate" is looked up as HeartRate.png.
        String shareType = shareProperties.replace(" ", "");

        ArrayList<Map> measurements = CBManager.getCachedMeasurements();

        // The check applies to both share types, so a graph cannot be shared while the measurement
        // cache is empty.
        if (measurements.size() <= 0) {
            showErrorToast("No measurements found");
            promise.reject("NO_MEASUREMENTS", "No measurements found");
            return;
        }

        Uri sharableUri;

        if (shareType.equals("ResultsTable")) {
            sharableUri = generateCSV();
            showShareDialog(sharableUri, CSV_MIME, promise);
        } else {
            // Any other name is taken as a graph image already saved as that name plus ".png" in
            // the files directory.
            sharableUri = getUriForGraph(shareType);
            showShareDialog(sharableUri, IMAGE_MIME, promise);
        }
    }

    private Uri generateCSV() {
        // Reads the cache afresh, so rows reflect it at write time.
        ArrayList<Map> measurements = CBManager.getCachedMeasurements();
        File file = null;
        File root = getReactApplicationContext().getCacheDir();

        // The same name is used every time and FileOutputStream truncates it, so each export
        // replaces the previous file.
        String fileName = "data.csv";
        try {
            file = new File(root, fileName);
            file.deleteOnExit();

            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // getBytes uses the platform default charset; the header gets one line separator
                // here and each row supplies its own.
                outputStream.write(CSV_HEADER.getBytes());

                String lineSeparator = System.getProperty("line.separator");
                outputStream.write(lineSeparator.getBytes());

                for (Map measure : measurements) {
                    outputStream.write(createStringRow(measure).getBytes());
                }
            } finally {
                // Closing in finally releases the stream even if a write fails, and the
                // IOException then reaches the catch below.
                outputStream.close();
            }
        } catch (IOException e) {
            showErrorToast("An error occurred while generating file");
            e.printStackTrace();
            // A partial file is not shared
            return null;
        }
        // Reached only when every write and the close succeeded.
        return FileProvider.getUriForFile(getReactApplicationContext(), AUTHORITY, file);
    }

    private void showErrorToast(String message) {
        Toast.makeText(getReactApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one CSV line in CSV_HEADER order: each text field carries its trailing comma except
     * emotionalState, the last column, and the line ends with the platform separator.
     */
    private String createStringRow(Map measure) {
        String activityFluidOunces = measure.get("activityFluidOunces") + ",";
        String activityRPE = measure.get("activityRpe") + ",";
        String activitySleepQuality = measure.get("activitySleepQuality") + ",";
        String location = (String) measure.get("location");
        String activity = measure.get("activity") + ",";
        String painScale = measure.get("painScale") + ",";
        String emotionalState = measure.get("emotionalState") + "";
        String elevation = measure.get("elevation") + ",";
        String latitude = measure.get("latitude") + ",";
        String longitude = measure.get("longitude") + ",";
        String temperature = measure.get("temperature") + ",";
        String weather = measure.get("weather") + ",";
        String date = measure.get("date") + ",";
        String sphb = "";
        String pulseRate = "";
        String hrv = "";
        String perfusionIndex = "";
        String spo2 = "";
        String oc = "";
        String rr = "";
        String pvi = "";
        String co = "";
        String met = "";

        if (location == null) {
            location = "";
        }
        // Commas inside the location become spaces so it stays one column, and a missing location
        // becomes an empty cell.
        location = location.replaceAll(",", " ");
        location += ",";

        if (measure.get("parameters") != null) {
            ArrayList<Map> parameters = (ArrayList<Map>) measure.get("parameters");

            for (Map parameter : parameters) {
                // Entries without a numeric type are skipped, and a later entry of the same type
                // overwrites an earlier one.
                if (!(parameter.get("type") instanceof Number)) {
                    continue;
                }

                Parameter.Type parameterType = Parameter.Type.getParameterType(((Number) parameter.get("type")).byteValue());

                // A numeric value is written via toString, a string as it is, and a missing or
                // other-typed value as "0".
                String value = "";
                if (parameter.get("value") != null) {
                    if (parameter.get("value") instanceof Number) {
                        value = parameter.get("value").toString();
                    } else if (parameter.get("value") instanceof String) {
                        value = (String) parameter.get("value");
                    } else {
                        value = "0";
                    }
                } else {
                    value = "0";
                }

                switch (parameterType) {
                    case PULSE_RATE:
                        pulseRate = value;
                        break;
                    case PERFUSION_INDEX:
                        perfusionIndex = value;
                        break;
                    case SPHB:
                        sphb = value;
                        break;
                    case FUNCTIONAL_SPO2:
                        spo2 = value;
                        break;
                    case SP0C:
                        oc = value;
                        break;
                    case RESPIRATION_RATE:
                    // Both respiration types fill the single rr column, so whichever comes last in
                    // the list is kept.
                    case RRP:
                        rr = value;
                        break;
                    case PLETH_VARIABLITY_INDEX:
                        pvi = value;
                        break;
                    case SPC0:
                        co = value;
                        break;
                    case SPMET:
                        met = value;
                        break;
                    case HRV:
                        hrv = value;
                        break;
                }
            }
        }

        String row = date +
                activity +
                activityFluidOunces +
                activityRPE +
                activitySleepQuality +
                location +
                elevation +
                latitude +
                longitude +
                temperature +
                weather +
                sphb + "," +
                pulseRate + "," +
                hrv + "," +
                perfusionIndex + "," +
                spo2 + "," +
                oc + "," +
                rr + "," +
                pvi + "," +
                co + "," +
                met + "," +
                painScale +
                emotionalState +
                System.getProperty("line.separator");

        // Absent map entries concatenate as the text "null", so a missing weather gives "null,";
        // this replace turns them into empty cells.
        row = row.replace("null", "");

        return row;
    }

    private Uri getUriForGraph(String shareName) {
        String fileName =  shareName + ".png";
        // Graphs are read from the files directory, while the CSV goes to the cache directory.
        File file = new File(getReactApplicationContext().getFilesDir(), fileName);

        return FileProvider.getUriForFile(getReactApplicationContext(), AUTHORITY, file);
    }

    private void showShareDialog(Uri fileUri, String mimeType, Promise promise) {
        // A null URI comes from a failed CSV write, which has already shown its own toast.
        if (fileUri == null) {
            showErrorToast("Error while sharing content was empty");
            promise.reject("INVALID_CONTENT", "Content cannot be null");
            return;
        }

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setTypeAndNormalize(mimeType);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            Intent shareIntent = Intent.createChooser(share, "Share");
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Without a current activity the chooser starts from the application context, which
            // Android allows only with FLAG_ACTIVITY_NEW_TASK.
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.startActivity(shareIntent);
            } else {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(shareIntent);
            }
            // Resolves as soon as the chooser is launched, not when the user finishes sharing.
            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast("Failed to open share dialog");
            promise.reject("SHARE_ERROR", "Failed to open share dialog");
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the name "Share".
        return "Share";
    }
}
