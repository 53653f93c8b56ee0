/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.uimanager;

import android.view.View;

/** The manager of a view without children. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
