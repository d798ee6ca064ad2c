/*
 * Declares an empty class with no fields, methods or explicit superclass.
 */
package com.cyromex.ct.util;

public class ProgressBarActivity {
}
