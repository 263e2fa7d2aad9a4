/*
 * Serializes SQLite tables to XML text appended to an XmlBuilder's StringBuilder. The writer field
 * must be assigned before dumpTable is called. The writer's useTagNames flag picks the element
 * style: either table and column names are used as the tags, or generic table and col elements
 * carry a name attribute.
 */
package com.nortetec.elist;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseXmlExporter {

	private SQLiteDatabase database;
	XmlBuilder writer;

	public DatabaseXmlExporter(SQLiteDatabase db) {
		database = db;
	}

	// writes every row of the table as XML into the writer's output
	final void dumpTable(String tableName) {

		if (writer.useTagNames) {
			writer.output.append("<" + tableName + ">");
		} else {
			// For example, a table named contacts is written as <table name='contacts'> here,
			// versus <contacts> in the tag-name style.
			writer.output.append("<table name='" + tableName + "'>");
		}

		String query = "select * from " + tableName;
		Cursor cur = database.rawQuery(query, new String[0]);
		// An empty table still gets its opening and closing elements, with no row elements between
		// them.
		if (cur.moveToFirst()) {
			int cols = cur.getColumnCount();
			do {
				writer.output.append("<row>");
				for (int i = 0; i < cols; i++) {
					String name = cur.getColumnName(i);
					// XML's special characters are escaped; a NULL is written as null
					String dataVal = String.valueOf(cur.getString(i)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					if (writer.useTagNames) {
						writer.output.append("<" + name + ">" + dataVal + "</" + name + ">");
					} else {
						writer.output.append("<col name='" + name + "'>" + dataVal + "</col>");
					}
				}
				writer.output.append("</row>");
			} while (cur.moveToNext());
		}
		cur.close();

		if (writer.useTagNames) {
			writer.output.append("</" + tableName + ">");
		} else {
			writer.output.append("</table>");
		}

	}
}
