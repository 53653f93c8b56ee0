/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view manager's setter of the prop `name`; the defaults apply when JavaScript sends null. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    String customType() default "__default_type__";

    boolean defaultBoolean() default false;

    /**
     * Unlike React Native, this stub has no defaultInt or defaultDouble.
     */
    float defaultFloat() default 0.0f;
}
