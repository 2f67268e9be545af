/*
 * Adds two int values.
 */
package com.mirotia;

public class CalService {
    public int add(int x, int y){
        // Overflow wraps silently: Integer.MAX_VALUE + 1 yields Integer.MIN_VALUE.
        return x+y;
    }
}
