/*
 * Mutable holder for two ints, both starting at zero.
 */
package com.nortetec.elist;

final class IntPair {
	int first  = 0;
    int second = 0;
}
