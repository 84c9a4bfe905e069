/*
 * Declares an empty class that has no fields or methods of its own.
 */
package com.alneza.smartliving.classes;

public class DateTimeSchedule {
}
