/*
 * Declares a single open call that returns an int result.
 */
package com.pax.dal;

public interface ICashDrawer {
    int open();
}
