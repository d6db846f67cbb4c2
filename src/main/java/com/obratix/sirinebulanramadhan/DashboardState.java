/*
 * Static, package-visible fields shared across dashboard screens; the class cannot be
 * instantiated.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Transition state of the dashboard, reset after each launch.
 */
public final class DashboardState {
    static boolean skipTransition;
    static int transitionCount;

    private DashboardState() {
    }
}
