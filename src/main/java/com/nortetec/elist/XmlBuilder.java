/*
 * Holds the XML text buffer and the tag-style flag that DatabaseXmlExporter.dumpTable appends to.
 */
package com.nortetec.elist;

final class XmlBuilder {

	final StringBuilder output;
	final DatabaseXmlExporter exporter;
	boolean useTagNames;

	public XmlBuilder(DatabaseXmlExporter parent) {
		exporter = parent;
		output = new StringBuilder();
	}
}
