/*
 * Holds the largest bitmap size the canvas takes as two static fields, 2048 by 2048 to start. They
 * are not final, so any code can change them.
 */
package com.obratix.sirinebulanramadhan;

/**
 * The largest bitmap the canvas takes, as MaxTextureSizeLinearLayout reads it.
 */
final class TextureLimits {
    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private TextureLimits() {
    }
}
