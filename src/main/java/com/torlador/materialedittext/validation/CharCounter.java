package com.torlador.materialedittext.validation;

/**
 * Represents object that counts chars
 */

public abstract class CharCounter {

    /**
     * Returns the current number of counted characters.
     */
    public abstract int count();
}
