/*
 * Runs the shared AudioScreenTest suite against the Audio315761 screen unchanged.
 */
package com.obratix.sirinebulanramadhan;

public class Audio315761Test extends AudioScreenTest<Audio315761> {
    public Audio315761Test() {
        super(Audio315761.class);
    }
}
