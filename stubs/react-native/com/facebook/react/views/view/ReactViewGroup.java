/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

/** A view that holds views; the host lays its children out itself. */
public class ReactViewGroup extends ViewGroup {
    public ReactViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
