/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

/** Creates the views of one JavaScript component, sets their props and runs their commands. */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** The host's side: a new view under JavaScript's tag. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** The host's side: hands each prop to the setter whose @ReactProp names it. */
    public void updateProperties(T view, ReadableMap props) {
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            String name = keys.nextKey();
            Method setter = findSetter(name);
            if (setter == null) {
                continue;
            }
            try {
                setter.setAccessible(true);
                setter.invoke(this, view, propValue(setter, props, name));
            } catch (ReflectiveOperationException e) {
                IllegalViewOperationException error = new IllegalViewOperationException("Error while updating prop " + name);
                error.initCause(e);
                throw error;
            }
        }
    }

    private Method findSetter(String name) {
        // Only @ReactProp setters are found; React Native also matches @ReactPropGroup setters,
        // which this stub ignores.
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                return method;
            }
        }
        return null;
    }

    private static Object propValue(Method setter, ReadableMap props, String name) {
        ReactProp prop = setter.getAnnotation(ReactProp.class);
        Class<?> type = setter.getParameterTypes()[1];
        boolean isNull = props.getType(name) == ReadableType.Null;
        if (type == boolean.class) {
            return isNull ? prop.defaultBoolean() : props.getBoolean(name);
        }
        if (type == float.class) {
            return isNull ? prop.defaultFloat() : (float) props.getDouble(name);
        }
        if (isNull) {
            return null;
        }
        if (type == String.class) {
            return props.getString(name);
        }
        if (type == ReadableArray.class) {
            return props.getArray(name);
        }
        // Any parameter type other than boolean, float, String or ReadableArray is read as a map
        // here, whereas React Native also converts int, double, boxed numbers and Dynamic values.
        return props.getMap(name);
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
