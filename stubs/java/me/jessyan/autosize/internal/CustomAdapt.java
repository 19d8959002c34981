/*
 * Stand-in for AndroidAutoSize's me.jessyan.autosize.internal.CustomAdapt (the library is not
 * served by Maven Central): an activity implementing it gets its own design size.
 */
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    /**
     * @return true to scale from the screen width, false from the screen height
     */
    boolean isBaseOnWidth();

    /**
     * @return the design size in dp of the side chosen by isBaseOnWidth; 0 or less uses the
     * global design size
     */
    float getSizeInDp();
}
