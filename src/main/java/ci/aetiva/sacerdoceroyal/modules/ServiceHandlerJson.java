/*
 * Performs one blocking HTTP request: opens the connection, checks the status, then reads the
 * whole body into memory and decodes it as UTF-8. Android refuses network calls on the main
 * thread, so callers run it in the background.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an HTTP request and gives back the response body.
 */
public class ServiceHandlerJson {

	/**
	 * Returns the body of the answer to url, or null when the request fails or the server answers
	 * with an error status. The app makes only method 1, GET, the connection's default.
	 */
	public String makeServiceCall(String url, int method) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Integer division keeps the hundreds digit: 200 or 204 give 2 and go on, while 404
			// gives 4 and 500 gives 5, both returning null.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at the end of the stream, copying only the n bytes each
			// read filled.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.e("ServiceHandlerJson", "Request failed: " + url, e);
			return null;
		}
	}
}
