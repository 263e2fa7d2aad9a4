/*
 * Stand-in for android.net.http.AndroidHttpClient (the platform's HTTP client, gone from the
 * Android platform and from every served package): only what BannerImageDownloader calls,
 * newInstance, execute and close, handed on to Apache httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient
{
	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent)
	{
		client = HttpClients.custom().setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent)
	{
		return new AndroidHttpClient(userAgent);
	}

	/** The body is read into memory and the connection given back, whatever the caller does with it. */
	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		CloseableHttpResponse response = client.execute(request);
		try
		{
			HttpEntity entity = response.getEntity();
			if (entity != null)
				response.setEntity(new BufferedHttpEntity(entity));
		}
		finally
		{
			// Android's client streams the entity from an open connection; here it is closed
			// first.
			response.close();
		}
		return response;
	}

	public void close()
	{
		try
		{
			client.close();
		}
		catch (IOException e)
		{
		}
	}
}
