/*
 * Pairs an integer category code with the label shown when it is displayed as text.
 */
package com.nortetec.elist;

final class Category {

	protected int code;
	String label;

	Category(int key, String text) {
		code = key;
		label = text;
	}

	final int getCode() {
		return code;
	}

	public final String toString() {
		return label;
	}

}
