/*
 * Asks the update server for either the list of downloadable files or one download, and parses its
 * XML answer. request posts app and device details as form fields and reads FILE elements into
 * DownloadItem objects. It stores STATUS, STATUSCODE and MESSAGE text in fields and marks items
 * already present on the device. On success it replaces files with the parsed items, sorted. It
 * returns 0 on success and -1 on any failure.
 */
package com.nortetec.elist;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class UpdateFetcher {
    /**
     * The latest parsed file list. It starts empty and is replaced only by a request that parses
     * to the end of the document.
     */
    DownloadItem[] files = new DownloadItem[0];
    /**
     * Default error values, kept until a response supplies STATUSCODE, STATUS or MESSAGE text.
     * They persist across calls unless overwritten.
     */
    String statusCode = "-23", status = "-23", message = "An error has occured";

    /**
     * A null downloadItem asks for the list; otherwise the request asks to download that item. An
     * empty contact leaves out the email field.
     */
    final int request(DownloadItem downloadItem, String contact) {
        String m_url;
        
        // Only on a build whose product name contains sdk, and with a list font size of 15, is the
        // local host used instead of the main one.
        if ((Build.PRODUCT.contains("sdk")) && (smartlist.getListFontSize() == 15)) 
            m_url = "https://local.updates.example";
        else
            m_url = "https://www.updates.example";
        m_url += "/api/downloads/updatesxml";
        
        List<DownloadItem> list = new ArrayList<DownloadItem>();
        DownloadItem currentItem = null;
        InputStream is = null;
        String tagName = null;
        int downloadIndex = 0;
        int result = -1;

        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 7000);
            HttpConnectionParams.setSoTimeout(httpParams, 14000);
            HttpClient client = new DefaultHttpClient(httpParams);

            HttpPost request = new HttpPost(m_url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
            nameValuePairs.add(new BasicNameValuePair("app_name", smartlist.getAppName()));
            nameValuePairs.add(new BasicNameValuePair("app_year", smartlist.getAppYear()));
            nameValuePairs.add(new BasicNameValuePair("app_version", smartlist.getVersionName()));
            nameValuePairs.add(new BasicNameValuePair("os", "android"));
            nameValuePairs.add(new BasicNameValuePair("osversion", Integer.toString(Build.VERSION.SDK_INT)));
            if (downloadItem == null) {
                nameValuePairs.add(new BasicNameValuePair("action", "list"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("action", "download"));
                nameValuePairs.add(new BasicNameValuePair("name", downloadItem.name));
                nameValuePairs.add(new BasicNameValuePair("recordID", downloadItem.recordID));
                // The installed version is sent only when the item is marked installed; otherwise
                // 0 is sent.
                nameValuePairs.add(new BasicNameValuePair("installedVersion", downloadItem.installed ? downloadItem.installedVersion
                        : "0"));
            }

            if (contact.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("email", contact));
            }
            nameValuePairs.add(new BasicNameValuePair("nothing", "0"));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(request);
            // A non-200 status returns -1 at once. The finally block still runs, but the stream is
            // still null at this point.
            if (response.getStatusLine().getStatusCode() != 200) {
                return -1;
            }

            is = response.getEntity().getContent();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the parser detect the encoding from the stream itself.
            xpp.setInput(is, null);
            // The loop runs until END_DOCUMENT. tagName holds the most recently opened tag, so
            // TEXT events know which field they fill.
            eventLoop: for (int eventType = xpp.getEventType(); true; eventType = xpp.next()) {
                switch (eventType) {
                	case XmlPullParser.START_DOCUMENT:
                		break;
                    case XmlPullParser.END_DOCUMENT:
                        break eventLoop;
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        // Each FILE start creates an item, numbered in document order from 0, and
                        // adds it to the list at once. Later child text fills that same object.
                        if (tagName.equals("FILE")) {
                            currentItem = new DownloadItem();
                            currentItem.index = downloadIndex;
                            list.add(currentItem);
                            downloadIndex++;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text is trimmed. Whitespace between tags, read after a cleared tagName
                        // or under FILE itself, matches no branch.
                        String text = xpp.getText().trim();
                        if (tagName.equals("TYPE")) {
                            currentItem.type = text;
                        } else if (tagName.equals("NAME")) {
                            currentItem.name = text;
                        } else if (tagName.equals("DISPLAYNAME")) {
                            currentItem.displayName = text;
                        } else if (tagName.equals("YEAR")) {
                            currentItem.year = text;
                        } else if (tagName.equals("VERSION")) {
                            currentItem.version = text;
                        } else if (tagName.equals("MINVERSION")) {
                            currentItem.minVersion = text;
                        } else if (tagName.equals("MAXVERSION")) {
                            currentItem.maxVersion = text;
                        } else if (tagName.equals("OS")) {
                            currentItem.os = text;
                        } else if (tagName.equals("OSMINVERSION")) {
                            currentItem.osMinVersion = text;
                        } else if (tagName.equals("OSMAXVERSION")) {
                            currentItem.osMaxVersion = text;
                        } else if (tagName.equals("RECORDID")) {
                            currentItem.recordID = text;
                        } else if (tagName.equals("LINK")) {
                            currentItem.link = text;
                        } else if (tagName.equals("FILENAME")) {
                            currentItem.fileName = text;
                        } else if (tagName.equals("INFO")) {
                            currentItem.info = text;
                        } else if (tagName.equals("STATUS")) {
                            status = text;
                        } else if (tagName.equals("STATUSCODE")) {
                            statusCode = text;
                        } else if (tagName.equals("MESSAGE")) {
                            message = text;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTagName = xpp.getName();
                        if (endTagName.equals("FILE")) {
                        	// A FILE with a name and an Application type counts as installed at
                        	// the app's own version. Any other named FILE counts as installed only
                        	// when smartlist finds the name, and then takes that entry's subtitle
                        	// as its installed version.
                        	if (currentItem.name.length() > 0) {
                        		int currentItemIndex = smartlist.indexOf(currentItem.name);
	                        	if (currentItem.type.compareToIgnoreCase("Application") == 0) {
	                        		currentItem.installed = true;
	                        		currentItem.installedVersion = smartlist.getVersionName();
	                        	} else if (currentItemIndex >= 0) {
	                        		currentItem.installed = true;
	                        		currentItem.installedVersion = smartlist.getItemSubtitle(currentItemIndex);
	                        	}
                        	}
                        }
                        // Clearing tagName stops text that follows a closing tag from overwriting
                        // the last field.
                        tagName = "";
                        break;
                }
            }
            // This is reached only after END_DOCUMENT. An exception anywhere earlier leaves result
            // at -1.
            result = 0;
        } catch (Exception exception) {
            // network or parse failure: result stays -1 and the file list is left unchanged
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException exception1) {
                exception1.printStackTrace();
            }
        }

        // Items are sorted by ItemNameComparator. Their index fields keep document order, while
        // array position follows the comparator.
        if (result == 0) {
            files = list.toArray(new DownloadItem[list.size()]);
            Arrays.sort(files, new ItemNameComparator());
        }

        return result;
    }
}
