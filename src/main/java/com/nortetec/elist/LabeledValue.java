/*
 * A label and value pair that prints as "label: value"; a null label prints as "null".
 */
package com.nortetec.elist;

final class LabeledValue  {
	public String label;
	public String value;

	public final String toString()
	{
		return new StringBuilder(String.valueOf(label)).append(": ").append(value).toString();
	}
}
