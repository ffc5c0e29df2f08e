/*
 * Declares the custom permission name constant used by the push service.
 */
package com.raltenia.order;

public final class Manifest {

    public static final class permission {
        public static final String order="getui.permission.GetuiService.com.hua.order";
    }
}
