/*
 * Appends INDENT once per level to the given buffer and returns that same buffer, so calls can be
 * chained; zero or negative levels append nothing.
 */
package com.calsator.catapp.nfc.signature.m2m;

public class FormattingUtils {

	private static final String INDENT = "  ";

	public static StringBuffer indent(StringBuffer buffer, int indentLevel) {
		for (int i = 0; i < indentLevel; i++)
			buffer.append(INDENT);
		return buffer;
	}
}
