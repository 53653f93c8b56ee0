/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.uimanager;

import android.view.ViewGroup;

/** The manager of a view that holds children. */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
}
