/*
 * Provides two static test hooks: one runs an empty 500,000-iteration loop, the other does
 * nothing.
 */
package com.pridarix.logging.test;

public class MetricsTest
{
    public static void testHighWorkload()
    {
        for ( int i = 0; i < 500000; i++ ) {
        }
    }

    public static void testServerUpload()
    {
    }
}
