// Stand-in for org.google.translate.api.v2.core.Translator of the Google Translate V2 client
// library, which no repository serves. It calls the V2 REST API (GET .../language/translate/v2
// and .../languages with key, q, source, target) on the host of system property tm3.mt.host, by
// default the Google API host; the MT stand-in server (org.brarimex.stubs.mt.MtStubServer)
// serves it here.
package org.google.translate.api.v2.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.google.translate.api.v2.core.model.Language;
import org.google.translate.api.v2.core.model.Translation;

public class Translator {
	private static final ObjectMapper JSON = new ObjectMapper();

	private final String _apiKey;

	public Translator(String apiKey) {
		_apiKey = apiKey;
	}

	/** The languages the API translates; target (may be null) only asks for localized names. */
	public Language[] languages(String target) throws URISyntaxException, IOException, TranslatorException {
		JsonNode list = call("/languages", target == null ? "" : "&target=" + enc(target)).path("languages");
		Language[] result = new Language[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Language(list.get(i).path("language").asText());
		}
		return result;
	}

	public Translation translate(String text, String source, String target)
			throws URISyntaxException, IOException, TranslatorException {
		return translate(new String[] { text }, source, target)[0];
	}

	public Translation[] translate(String[] texts, String source, String target)
			throws URISyntaxException, IOException, TranslatorException {
		StringBuilder query = new StringBuilder("&source=").append(enc(source)).append("&target=").append(enc(target));
		for (String text : texts) {
			query.append("&q=").append(enc(text));
		}
		JsonNode list = call("", query.toString()).path("translations");
		Translation[] result = new Translation[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Translation(list.get(i).path("translatedText").asText());
		}
		return result;
	}

	/** Nothing is held open between calls. */
	public void close() {
	}

	private JsonNode call(String path, String query) throws URISyntaxException, IOException, TranslatorException {
		String host = System.getProperty("tm3.mt.host", "https://translation.googleapis.com");
		URL url = new java.net.URI(host + "/language/translate/v2" + path + "?key=" + enc(_apiKey) + query).toURL();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			int status = connection.getResponseCode();
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				JsonNode reply = in == null ? JSON.createObjectNode() : JSON.readTree(in);
				if (status >= 400 || reply.has("error")) {
					throw new TranslatorException(status + " " + reply.path("error").path("message").asText());
				}
				return reply.path("data");
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String enc(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
