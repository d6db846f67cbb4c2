/*
 * Plain int codes, 1 to 4, for the stages of an interstitial ad; the private constructor keeps the
 * class from being instantiated.
 */
package com.obratix.sirinebulanramadhan;

/**
 * States of an interstitial ad.
 */
final class AdState {
    static final int LOADING = 1;
    static final int LOADED = 2;
    static final int SHOWING = 3;
    static final int CLOSED = 4;

    private AdState() {
    }
}
