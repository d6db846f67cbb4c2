/*
 * Runs the shared AudioScreenTest suite against the Audio315763 screen unchanged.
 */
package com.obratix.sirinebulanramadhan;

public class Audio315763Test extends AudioScreenTest<Audio315763> {
    public Audio315763Test() {
        super(Audio315763.class);
    }
}
