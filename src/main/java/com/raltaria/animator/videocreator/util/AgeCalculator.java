package com.raltaria.animator.videocreator.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Computes the amount of time (years) passed since the given point in time.
 */
public final class AgeCalculator {

    public static int yearsSince(Date anyDate) {
        Calendar birthDate = Calendar.getInstance(), today = Calendar.getInstance();
        birthDate.setTime(anyDate);

        // Compares day-of-year, which may shift by a day around leap years, so results near a
        // birthday can differ by one.
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // Subtracts a year when this year's matching day has not yet been reached.
        if (today.get(Calendar.DAY_OF_YEAR) < birthDate.get(Calendar.DAY_OF_YEAR)) {
            age -= 1;
        }

        return age;
    }

}
