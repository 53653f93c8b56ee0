/*
 * Exposes PlethView to React Native as the native component "PlethView" and routes its four named
 * commands to the view's methods. sendData passes each array element to addData as a double, and
 * every command ends with invalidate() so the view redraws, which restarts its draw loop if it had
 * stopped.
 */
package com.fentaza.ember.plethView;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class PlethViewManager extends SimpleViewManager<PlethView> {

    public static final int COMMAND_SEND_DATA = 1;
    public static final int COMMAND_START = 2;
    public static final int COMMAND_STOP = 3;
    public static final int COMMAND_PULSE_FOUND = 4;

    @Override
    public Map<String, Integer> getCommandsMap() {
        Log.d("React", " View manager getCommandsMap:");
        // These names are what JavaScript dispatches, and the numbers must match the branches in
        // receiveCommand.
        return MapBuilder.of(
                "sendData",
                COMMAND_SEND_DATA,
                "start",
                COMMAND_START,
                "stop",
                COMMAND_STOP,
                "pulseFound",
                COMMAND_PULSE_FOUND
        );
    }

    /**
     * Numbers pass straight through and strings go through Double.parseDouble, which throws
     * NumberFormatException on non-numeric text; any other type throws, leaving earlier elements
     * of the array already added.
     */
    private void parseValueArray(ReadableArray array, PlethView plethView) {
        if (plethView == null) return;
        for(int i=0;i<array.size(); i++) {
            ReadableType type = array.getType(i);
            switch (type) {
                case Number:
                    plethView.addData(array.getDouble(i));
                    break;
                case String:
                    plethView.addData(Double.parseDouble(array.getString(i)));
                    break;
                case Boolean:
                case Map:
                case Null:
                case Array:
                default:
                    throw new IllegalArgumentException("Could not convert data value to number.");
            }
        }
    }

    @Override
    public void receiveCommand(PlethView plethView, int commandType, @Nullable ReadableArray args) {
        super.receiveCommand(plethView, commandType, args);

        if (commandType == COMMAND_SEND_DATA) {
             parseValueArray(args, plethView);
        } else if (commandType == COMMAND_START) {
            plethView.start();
        } else if (commandType == COMMAND_STOP) {
            plethView.stop();
        } else if (commandType == COMMAND_PULSE_FOUND) {
            plethView.pulseFound();
        }

        // Runs for unknown command numbers too, so even an unmatched command forces a redraw.
        plethView.invalidate();
    }

    @Override
    public PlethView createViewInstance(ThemedReactContext reactContext) {
        return new PlethView(reactContext);
    }

    @Override
    public String getName() {
        return "PlethView";
    }
}
