/*
 * Checks that ConnectionString factories for TM, glossary ("tmgr") and local strings parse
 * connection text, expose its parts, and rebuild text and per-context base URLs. Malformed text,
 * or a bad builder chain, must end in TmURIParseException.
 */
package org.brarimex.tm3.commonlayer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.commonlayer.util.ConnectionString.ConnectionStringContext;
import org.junit.jupiter.api.Test;

/** TM, glossary and local connection strings as the HTTP and Solr connection infos read them. */
class ConnectionStringTest {

	@Test
	void securedTmStringGivesBaseUrlsAndHidesThePassword() throws Exception {
		// The "tms" scheme marks the string as secured, which is why the base URLs below use
		// https.
		ConnectionString cs = ConnectionString.newTmsInstance().fromText("tms://host:8443/tm?pwd=secret&usr=ann&tm=main&src=en-US");
		assertTrue(cs.isSecured());
		assertEquals("en-US", cs.getSource().getCode());
		// With false the TM context appends "/v2/tm" to the path; with true it appends "/service".
		assertEquals("https://host:8443/tm/v2/tm", cs.toBaseUrl(false, ConnectionStringContext.TM));
		assertEquals("https://host:8443/tm/service", cs.toBaseUrl(true, ConnectionStringContext.TM));
		// required keys first, then optional ones, in their fixed order
		assertEquals("tms://host:8443/tm?tm=main&usr=ann&pwd=*****&src=en-US", cs.toHiddenPasswordText());
		// an http URL is read as the TM schema
		assertEquals("tm://h/p?tm=a&usr=u&pwd=p", ConnectionString.newTmsInstance().fromText("http://h/p?tm=a&usr=u&pwd=p").toText());
	}

	@Test
	void legacyKeysAreRenamedAndDecodedOnlyForGlossaries() throws Exception {
		// The glossary instance accepts the keys project, user and pass, and it percent-decodes
		// values: "P%20Q" becomes "P Q" and "a%26b" becomes "a&b".
		ConnectionString glossary = ConnectionString.newTmgrInstance().fromText("tmgr://h/g?project=P%20Q&user=ann&pass=a%26b");
		assertEquals("P Q", glossary.getProject());
		assertEquals("a&b", glossary.getPassword());
		assertEquals("http://h/g/glossary", glossary.toBaseUrl(true, ConnectionStringContext.GLOSSARY));
		// each context gets its own path from the same instance
		assertEquals("http://h/g/service", glossary.toBaseUrl(true, ConnectionStringContext.TM));
		assertEquals("http://h/g/v2/glossary", glossary.toBaseUrl(false, ConnectionStringContext.GLOSSARY));
		assertEquals("http://h/g/v2/blacklist", glossary.toBaseUrl(false, ConnectionStringContext.BLACKLIST));
		// The TM instance also accepts user and pass in place of usr and pwd, but it keeps "a%20b"
		// undecoded.
		ConnectionString tm = ConnectionString.newTmsInstance().fromText("tm://h/t?tm=a%20b&user=ann&pass=p");
		assertEquals("a%20b", tm.getTm());
		assertEquals("ann", tm.getUser());
	}

	@Test
	void malformedStringsAreRejected() throws Exception {
		// The cases are: empty text, a foreign scheme, a single slash, a scheme alone, a port
		// above 65535, a non-numeric port, no path, no query, a missing pwd, an unknown key, usr
		// given twice through its legacy name, a key without a value, and the glossary scheme
		// given to a TM instance.
		for (String text : new String[] { "", "ftp://h/p?tm=a&usr=u&pwd=p", "tm:/h/p?tm=a&usr=u&pwd=p", "tm:",
				"tm://h:99999/p?tm=a&usr=u&pwd=p", "tm://h:x/p?tm=a&usr=u&pwd=p", "tm://h?tm=a&usr=u&pwd=p", "tm://h/p",
				"tm://h/p?tm=a&usr=u", "tm://h/p?tm=a&usr=u&pwd=p&x=1", "tm://h/p?tm=a&usr=u&user=v&pwd=p",
				"tm://h/p?tm&usr=u&pwd=p", "tmgr://h/p?tm=a&usr=u&pwd=p" }) {
			// The text is the assertion message, so a failure names the case that parsed.
			assertThrows(TmURIParseException.class, () -> ConnectionString.newTmsInstance().fromText(text), text);
		}
		// Builder chains must fail as well, somewhere before or at toText: a port inside the host,
		// a missing password, and a password holding "&".
		assertThrows(TmURIParseException.class, () -> ConnectionString.newTmsInstance().setHost("h:1").setPath("/p")
				.setTm("a").setUser("u").setPassword("p").toText());
		assertThrows(TmURIParseException.class,
				() -> ConnectionString.newTmsInstance().setHost("h").setPath("/p").setTm("a").setUser("u").toText());
		assertThrows(TmURIParseException.class, () -> ConnectionString.newTmsInstance().setHost("h").setPath("/p")
				.setTm("a").setUser("u").setPassword("p&q").toText());
	}

	@Test
	void localStringsHoldAnAbsolutePath() throws Exception {
		String path = new File("repo/tm").getAbsolutePath();
		assertEquals(path, ConnectionString.newLocalInstance().fromText("file://repo/tm").getPath());
		assertEquals("file://" + path, ConnectionString.newLocalInstance().fromText("file://repo/tm").toText());
		// A local instance refuses the TM scheme.
		assertThrows(TmURIParseException.class, () -> ConnectionString.newLocalInstance().fromText("tm://h/p?tm=a&usr=u&pwd=p"));
	}
}
