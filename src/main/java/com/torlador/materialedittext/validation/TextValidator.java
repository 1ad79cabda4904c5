/*
 * Base for validators: subclasses fill text and decide validity in isValid.
 */
package com.torlador.materialedittext.validation;

public abstract class TextValidator {

    protected String text;

    public abstract boolean isValid();

    public final String getText() {
        return text;
    }
}
