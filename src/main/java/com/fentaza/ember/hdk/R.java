package com.fentaza.ember.hdk;

/**
 * @exclude
 */
public final class R {
    // non-instantiable constructor
    private R()
    {

    }

    public static final class string
    {
        public static final int app_name = 2131492895;

        // non-instantiable constructor
        private string()
        {

        }
    }
}
