package com.ralsator.sourateyasinsudais;

/**
 * The styleable attribute array that the three scrim layouts read, as declared in res/values/attrs.xml.
 * Index 0 of each is the scrim drawable (insetForeground).
 */
final class LayoutResources {

    private LayoutResources() {
    }

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
