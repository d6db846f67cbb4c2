/*
 * Binds the generic AudioScreenTest to Audio315765 and hands that class to the base constructor.
 */
package com.obratix.sirinebulanramadhan;

public class Audio315765Test extends AudioScreenTest<Audio315765> {
    public Audio315765Test() {
        super(Audio315765.class);
    }
}
