/*
 * Runs the shared AudioScreenTest suite against the Audio315767 screen unchanged.
 */
package com.obratix.sirinebulanramadhan;

public class Audio315767Test extends AudioScreenTest<Audio315767> {
    public Audio315767Test() {
        super(Audio315767.class);
    }
}
