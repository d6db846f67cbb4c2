/*
 * Runs the shared AudioScreenTest suite against the Audio315768 screen unchanged.
 */
package com.obratix.sirinebulanramadhan;

public class Audio315768Test extends AudioScreenTest<Audio315768> {
    public Audio315768Test() {
        super(Audio315768.class);
    }
}
