/*
 * Fetches a URL and parses its whole body as one JSON object.
 */
package com.valdavio.minutocero;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	//Devuelve el objeto JSON que responde la URL
	public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
		try (InputStream in = new URL(url).openStream()) {
			// The \A delimiter makes next() return the entire stream as one token; an empty body
			// throws NoSuchElementException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
