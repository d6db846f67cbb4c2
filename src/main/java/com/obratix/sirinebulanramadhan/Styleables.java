package com.obratix.sirinebulanramadhan;

final class Styleables {
    private Styleables() {
    }

    static final class Attributes {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attributes() {
        }
    }
}
