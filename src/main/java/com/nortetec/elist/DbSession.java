/*
 * Shares one DatabaseHelper among users through a reference count, and uploads a table as an XML
 * report. acquire creates the helper on the first call, and release closes it when the last holder
 * releases, so each acquire must be paired with one release; finalize also calls release.
 * sendXmlReport does not use the counted helper and opens its own. It dumps the named table to
 * XML, gzips and Base64-encodes it when the platform allows, and posts it with device and app
 * fields. It deletes the table's rows only after an HTTP 200 reply.
 */
package com.nortetec.elist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DbSession {
	/**
	 * Counts acquire calls not yet released; the helper exists while this is above zero.
	 */
	int refCount = 0;	
	DatabaseHelper db;

	DbSession() {}
	
	public void release() {
		// Only the release that brings the count to zero closes the helper; earlier calls just
		// decrement it.
		if(--refCount == 0) {			
			db.close();
			db = null;
		}
	}
	
	public final void acquire(Context context) {
		if(refCount == 0)
			db = new DatabaseHelper(context);
		++refCount;
	}

	static boolean sendXmlReport(Context context, String url, String databaseName, String tableName) {

	    	DatabaseHelper dbHelper = null;
    		SQLiteDatabase db = null;
    		boolean success = false;
    		try {

    			dbHelper = new DatabaseHelper(context);
    			db  = dbHelper.getWritableDatabase();
    			
    			DatabaseXmlExporter exporter = new DatabaseXmlExporter(db);
    			exporter.writer = new XmlBuilder(exporter);
    			
    			XmlBuilder writer = exporter.writer;
    			// With tag names on, the database wrapper element is not written, so the document
    			// holds only the XML declaration and the table dump.
    			writer.useTagNames = true;

    			{				
    				writer.output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");	};

    				if(!writer.useTagNames)
    					writer.output.append("<database name='"+ databaseName + "'>");					

    				exporter.dumpTable(tableName);					

    				writer = exporter.writer;
    				if(!writer.useTagNames)
    					writer.output.append("</database>");
    					
			String xmlData = writer.output.toString();
			
			String compression = "";
			try {
				// Below API level 8 the compression step is skipped by throwing into the catch,
				// which leaves compression empty and xmlData as plain XML.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
					throw new ClassNotFoundException("Not supported");

				ByteArrayOutputStream compressed = null;
				compressed = new ByteArrayOutputStream(xmlData.length());
				GZIPOutputStream compressedStream = new GZIPOutputStream(compressed);			
				compressedStream.write(xmlData.getBytes());
				compressedStream.close();

				byte[] bytes = compressed.toByteArray();
				compressed.close();
				// The compression field tells the receiver the encoding: "gzip-base64" here, or
				// empty when plain XML is sent.
				xmlData = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
				compression = "gzip-base64";
			} catch (Exception e) {

				// send the data uncompressed
			}
					
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting waits up to 7 seconds and reading up to 14 seconds; a timeout falls into
			// the outer catch and the method returns false.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
			HttpConnectionParams.setSoTimeout(httpParameters, 14000);
						
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
			        				
			nameValuePairs.add(new BasicNameValuePair("uuid", smartlist.getUuid(context)));
			nameValuePairs.add(new BasicNameValuePair("app_name", smartlist.getAppName()));
			nameValuePairs.add(new BasicNameValuePair("app_year", smartlist.getAppYear()));
			nameValuePairs.add(new BasicNameValuePair("app_version", smartlist.getVersionName()));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("osversion", Integer.toString(android.os.Build.VERSION.SDK_INT)));
			nameValuePairs.add(new BasicNameValuePair("compression", compression));
			nameValuePairs.add(new BasicNameValuePair("xml", xmlData));
			nameValuePairs.add(new BasicNameValuePair("nothing", "0"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode() == 200){
				success = true;

				// Rows are deleted only after a 200 reply, so a failed upload keeps them for the
				// next report.
				db.delete(tableName, null, null);
			} else 
				success = false;
			httpclient.getConnectionManager().shutdown();

		} catch (Exception e) {
		} 
		// Any exception leaves success false; the database and the helper are closed whether or
		// not the upload ran.
		if (db != null) {
			db.close();
		}

		if (dbHelper != null) {
			dbHelper.close();
		}

		return success;
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
