/*
 * Checks the match ordering of XliffTmSegmentComparator through pairs of segments that differ in
 * one property. Other tests cover how RepositoriesProviderHelper sorts and trims matches using a
 * provider's own flags or its compare configuration, and how a batch search routes each query to
 * TM and MT connectors built as dynamic proxies. The rest covers TuScoreConsumer scores, the
 * levels of LocaleAcceptanceHelper and how ConnectorProvider picks a provider by the exact class
 * of a connection info. The `seg` helper builds each segment, and `before` asserts the order in
 * both directions.
 */
package org.brarimex.tm3.commonlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.leverage.compare.TuAttributeCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuDateCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuUserCompareConfiguration;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.commonlayer.util.TuScoreConsumer;
import org.brarimex.tm3.commonlayer.util.XliffTmSegmentComparator;
import org.brarimex.tm3.commonlayer.util.XliffTmSegmentComparator.Item;
import org.junit.jupiter.api.Test;

/** The order of TM matches, the locale acceptance levels and the routing of connection infos. */
class CommonLayerRulesTest {

	private static final Locale EN = Locale.makeLocale("en-US"), DE = Locale.makeLocale("de-DE");

	/**
	 * One shared empty query is used for all comparator items, so no query setting affects the
	 * order.
	 */
	private static final TmQuery QUERY = new TmQuery();

	@Test
	void matchesAreOrderedByTheRulesInTurn() {
		XliffTmSegmentComparator plain = new XliffTmSegmentComparator(new TuCompareConfiguration());
		XliffTmSegment mt = seg(100);
		// An MT result at 100 still ranks after a TM match at 70.
		mt.setMt(true);
		before(plain, seg(70), mt);
		before(plain, seg(90), seg(80));
		XliffTmSegment golden = seg(90);
		// `seg` gives every segment its own evaluation, so only this one is golden, and it beats
		// an equal-score plain match.
		golden.getEvaluation().setGoldenTu(true);
		before(plain, golden, seg(90));
		XliffTmSegment secondary = seg(95);
		secondary.setSecondary(true);
		// With default settings, the secondary 95 still ranks ahead of a plain 90, so the score
		// decides first.
		before(plain, secondary, seg(90));
		TuCompareConfiguration flags = new TuCompareConfiguration();
		flags.setCompareByPriorityFirst(true);
		flags.setPrivateMatchesFirst(true);
		flags.setNewerMatchesFirst(false);
		flags.setPreferCrc(false);
		XliffTmSegmentComparator flagged = new XliffTmSegmentComparator(flags);
		// With these four flags changed, the plain 90 ranks ahead of the secondary 95.
		before(flagged, seg(90), secondary);

		XliffTmSegment priv = seg(90), crc = seg(90), scored = seg(90), corrected = seg(90), replacer = seg(90), old = seg(90),
				recent = seg(90);
		// A remote match with a workgroup counts as private. By default it ranks after a public
		// match, and with privateMatchesFirst it ranks ahead.
		priv.setRemote(true);
		priv.setWorkgroup("team");
		before(plain, seg(90), priv);
		before(flagged, priv, seg(90));
		crc.setCrcMatch(1);
		before(plain, crc, seg(90));
		scored.setComparationScore(2);
		// With preferCrc off and priority first, a comparation score of 2 beats a CRC match.
		before(flagged, scored, crc);
		corrected.setAutoCorrectionTypes(List.of(XliffTargetReplacement.TAG));
		// A match with tag auto-correction ranks after an uncorrected one.
		before(plain, seg(90), corrected);
		replacer.setModificationUser("Replacer");
		XliffTmSegment editor = seg(90);
		editor.setModificationUser("ann");
		// A match last modified by "Replacer" ranks after one modified by another user.
		before(plain, editor, replacer);
		old.setCreationDate(new Date(1000));
		recent.setModificationDate(new Date(2000));
		// By default the newer date wins, so the modification at 2000 ranks ahead of the creation
		// at 1000. With newerMatchesFirst off the order flips, and the dated match even ranks
		// ahead of one with no dates.
		before(plain, recent, old);
		before(flagged, old, recent);
		before(flagged, old, seg(90));

		// attribute rules with a threshold weigh before the score, for scores that reach it
		TuAttributeCompareConfiguration rule = new TuAttributeCompareConfiguration();
		rule.setAttributeName("client");
		rule.setAttributeValues(List.of("A"));
		rule.setFuzzyThreshold(75);
		TuCompareConfiguration attributes = new TuCompareConfiguration();
		attributes.getAttributesConfiguration().add(rule);
		XliffTmSegmentComparator byAttribute = new XliffTmSegmentComparator(attributes);
		// Client A at 80 reaches the threshold of 75, so it beats client B at 90. At 70, A misses
		// the threshold, so the score decides and B at 90 wins.
		before(byAttribute, seg(80, "A"), seg(90, "B"));
		before(byAttribute, seg(90, "B"), seg(70, "A"));
	}

	@Test
	void providerSortsByItsOwnFlagsOrItsCompareSettingsAndKeepsTheBest() throws Exception {
		// Post-processing needs no connectors, so the provider gets a ConnectorProvider with no
		// providers and no TMs.
		TmRepositoriesProvider provider = new TmRepositoriesProvider(new ConnectorProvider(null), new ArrayList<>());
		XliffTmSegment priv = seg(90), pub = seg(90), ann = seg(90);
		priv.setRemote(true);
		priv.setWorkgroup("team");
		ann.setCreationUser("ann");
		provider.setAlwaysPerformMt(true);
		// Three matches are cut to 2: the 80 drops out, and the public match ranks ahead of the
		// private one by default.
		List<XliffTmSegment> best = RepositoriesProviderHelper.postProcessMatches(new ArrayList<>(List.of(seg(80), priv, pub)), 2, provider, QUERY);
		assertEquals(2, best.size());
		assertSame(pub, best.get(0));
		provider.setPrivateMatchesFirst(true);
		assertSame(priv, RepositoriesProviderHelper.postProcessMatches(new ArrayList<>(List.of(pub, priv)), 2, provider, QUERY).get(0));
		TuCompareConfiguration conf = new TuCompareConfiguration();
		TuUserCompareConfiguration user = new TuUserCompareConfiguration();
		user.setCreationUser(true);
		user.setUserNames(List.of("ann"));
		conf.getUsersConfiguration().add(user);
		provider.setTuCompareConfiguration(conf);
		// Once a compare configuration is set, it decides the order. The creation-user rule puts
		// ann first, and priv ends up last despite the private-first flag set before.
		best = RepositoriesProviderHelper.postProcessMatches(new ArrayList<>(List.of(priv, pub, ann)), 3, provider, QUERY);
		assertSame(ann, best.get(0));
		assertSame(priv, best.get(2));
	}

	@Test
	void batchSearchGivesEachQueryItsOwnTmAndMtHits() throws Exception {
		TmQuery q0 = new TmQuery(), q1 = new TmQuery(), q2 = new TmQuery(), q3 = new TmQuery();
		q2.setFuzzyThreshold(80);
		q3.setFuzzyThreshold(85);
		q1.setTargetAcceptLocale(Locale.makeLocale("fr-FR"));
		XliffTmSegment tm0 = seg(90), tm2 = seg(90), mt1 = seg(90);
		// the TM serves only German, so q1 is not sent to it; MT hits q1 but not q3
		Iterator<ITmConnector> connectors = List.of(connector(false, DE, Map.of(q0, tm0, q2, tm2)),
				connector(true, null, Map.of(q1, mt1))).iterator();
		IConnectorProvider tms = new IConnectorProvider() {
			@Override
			public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
				return Set.of(Tm.class);
			}

			@Override
			public IConnector getConnector(ConnectionInfo info) {
				return connectors.next();
			}
		};
		// The two Tm infos are what makes the provider ask for two connectors.
		TmRepositoriesProvider provider = new TmRepositoriesProvider(new ConnectorProvider(List.of(tms)), List.of(new Tm(), new Tm()));
		// MT must be enabled before connect for the MT connector to be used.
		provider.setMtEnabled(true);
		provider.connect();
		List<List<XliffTmSegment>> result = provider.search(List.of(q0, q1, q2, q3));
		// One result list comes back per query, in query order. q3 gets no hit from either
		// connector.
		assertEquals(List.of(1, 1, 1, 0), result.stream().map(List::size).toList());
		assertSame(tm0, result.get(0).get(0));
		assertSame(mt1, result.get(1).get(0));
		assertSame(tm2, result.get(2).get(0));
	}

	/**
	 * The provider is picked by exact class, so the infos must be this class and not a subclass.
	 */
	static class Tm extends TmConnectionInfo {
	}

	private static ITmConnector connector(boolean mt, Locale target, Map<TmQuery, XliffTmSegment> hits) {
		// Whatever method is called, the searcher treats its first argument as the list of queries
		// and returns, for each query, a list with its mapped hit or an empty list.
		ITmSearcher searcher = (ITmSearcher) Proxy.newProxyInstance(ITmSearcher.class.getClassLoader(), new Class<?>[] { ITmSearcher.class },
				(proxy, method, args) -> ((List<?>) args[0]).stream()
						.map(q -> hits.containsKey(q) ? new ArrayList<>(List.of(hits.get(q))) : new ArrayList<XliffTmSegment>()).toList());
		Tm info = new Tm();
		// The server info carries the TM's target locale, so German limits which queries the TM
		// gets; MT passes null.
		ServerInfo server = new ServerInfo("tm", null, target, "1");
		return (ITmConnector) Proxy.newProxyInstance(ITmConnector.class.getClassLoader(), new Class<?>[] { ITmConnector.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "isMt" -> mt;
				case "getSearcher" -> searcher;
				case "getServerInfo" -> server;
				case "getConnectionInfo" -> info;
				default -> method.getReturnType() == boolean.class ? false : null;
				});
	}

	@Test
	void comparationScoreCountsEveryRuleMet() {
		TuCompareConfiguration conf = new TuCompareConfiguration();
		TuAttributeCompareConfiguration attribute = new TuAttributeCompareConfiguration();
		attribute.setAttributeName("client");
		attribute.setAttributeValues(List.of("A"));
		conf.getAttributesConfiguration().add(attribute);
		TuUserCompareConfiguration user = new TuUserCompareConfiguration();
		user.setCreationUser(true);
		user.setUserNames(List.of("ann"));
		conf.getUsersConfiguration().add(user);
		TuDateCompareConfiguration date = new TuDateCompareConfiguration();
		date.setStartDate(1000);
		// The date rule runs from 1000 inclusive to 2000. No end-inclusive flag is set.
		date.setIncludeStartDate(true);
		date.setEndDate(2000);
		conf.getDatesConfiguration().add(date);
		TmQuery query = new TmQuery();
		query.setClientPrioritizationAttributes(Map.of("client", "A"));
		TuScoreConsumer consumer = new TuScoreConsumer(conf);

		XliffTmSegment hit = seg(90, "A"), miss = seg(90, "B");
		hit.setCreationUser("ann");
		hit.setModificationDate(new Date(1000));
		miss.setCreationUser("bob");
		miss.setModificationDate(new Date(2000));
		consumer.accept(hit, query);
		consumer.accept(miss, query);
		// the configured value and the query's own preference count once each
		assertEquals(4, hit.getComparationScore());
		// The hit earns 2 for client A, 1 for ann and 1 for its date of 1000, making 4. The miss
		// has B, bob and an end date of 2000 that does not count, so it scores 0.
		assertEquals(0, miss.getComparationScore());
	}

	@Test
	void localesAreAcceptedAsCloselyAsTheLevelAsks() throws Exception {
		Locale en = Locale.makeLocale("en"), gb = Locale.makeLocale("en-GB");
		// NONE accepts any pair, and LANGUAGE needs only the same language.
		assertTrue(LocaleAcceptanceHelper.check(EN, DE, LocaleAcceptanceLevel.NONE));
		assertTrue(LocaleAcceptanceHelper.check(EN, gb, LocaleAcceptanceLevel.LANGUAGE));
		assertFalse(LocaleAcceptanceHelper.check(EN, DE, LocaleAcceptanceLevel.LANGUAGE));
		assertFalse(LocaleAcceptanceHelper.check(EN, gb, LocaleAcceptanceLevel.COUNTRY));
		// PARTIAL accepts a bare language against its regional form in either direction, but not
		// two different regions. EXACT needs the same locale.
		assertTrue(LocaleAcceptanceHelper.check(en, EN, LocaleAcceptanceLevel.PARTIAL));
		assertTrue(LocaleAcceptanceHelper.check(EN, en, LocaleAcceptanceLevel.PARTIAL));
		assertFalse(LocaleAcceptanceHelper.check(EN, gb, LocaleAcceptanceLevel.PARTIAL));
		assertFalse(LocaleAcceptanceHelper.check(en, EN, LocaleAcceptanceLevel.EXACT));
		LocaleAcceptanceHelper.assertLevel(EN, EN, LocaleAcceptanceLevel.EXACT);
		// assertLevel throws instead of returning false when the level is not met.
		assertThrows(TmNonMatchingLocalesException.class, () -> LocaleAcceptanceHelper.assertLevel(EN, gb, LocaleAcceptanceLevel.EXACT));
	}

	@Test
	void connectionInfosGoToTheProviderOfTheirExactClass() throws Exception {
		List<String> calls = new ArrayList<>();
		ConnectorProvider provider = new ConnectorProvider(List.of(provider("first", calls), provider("second", calls)));
		// A null provider is expected to be ignored without an error.
		provider.addConnectorProvider(null);
		provider.getConnector(new Info());
		// Both providers claim Info, and only the one listed later gets the call.
		assertEquals(List.of("second"), calls);
		// An anonymous subclass of Info has no provider registered for its exact class, so it
		// fails, just as a null info does.
		assertThrows(TmException.class, () -> provider.getConnector(new Info() {
		}));
		assertThrows(TmException.class, () -> provider.getConnector(null));
	}

	static class Info extends ConnectionInfo {
	}

	private static IConnectorProvider provider(String name, List<String> calls) {
		return new IConnectorProvider() {
			@Override
			public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
				return Set.of(Info.class);
			}

			@Override
			public IConnector getConnector(ConnectionInfo info) {
				// The provider records its name so the test can see which one was asked, and it
				// returns no connector.
				calls.add(name);
				return null;
			}
		};
	}

	private static XliffTmSegment seg(int score, String... client) {
		XliffTmSegment segment = new XliffTmSegment("Source", EN, "Ziel", DE);
		// The score goes on the target, and a fresh evaluation lets a test mark a single segment
		// as golden. The optional argument sets only the "client" attribute.
		segment.getTarget().updateScore(score);
		segment.setEvaluation(new MatchEvaluation());
		if (client.length > 0) {
			segment.setAttributeMap(Map.of("client", client[0]));
		}
		return segment;
	}

	private static void before(XliffTmSegmentComparator comparator, XliffTmSegment first, XliffTmSegment second) {
		// Checking both orders catches a comparator that gives the right sign for only one of
		// them.
		assertTrue(comparator.compare(new Item(first, QUERY), new Item(second, QUERY)) < 0);
		assertTrue(comparator.compare(new Item(second, QUERY), new Item(first, QUERY)) > 0);
	}
}
