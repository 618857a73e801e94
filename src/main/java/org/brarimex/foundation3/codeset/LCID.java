/*
 * Maps locale codes to Windows LCIDs using a fixed table of "code=lcid" pairs, parsed once into a
 * map when the class loads. A lookup normalizes the code and tries language-COUNTRY, then the
 * language alone. It returns 0 when neither is listed.
 */
package org.brarimex.foundation3.codeset;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;

/** Windows locale identifiers (LCIDs), as RTF (\lang) uses them. */
public class LCID {

	/**
	 * "code=lcid" pairs. A language alone maps to its main country's LCID.
	 */
	private static final String TABLE = "af=1078 af-ZA=1078 ar=1025 ar-SA=1025 ar-IQ=2049 ar-EG=3073 ar-LY=4097 "
			+ "ar-DZ=5121 ar-MA=6145 ar-TN=7169 ar-OM=8193 ar-YE=9217 ar-SY=10241 ar-JO=11265 ar-LB=12289 "
			+ "ar-KW=13313 ar-AE=14337 ar-BH=15361 ar-QA=16385 az=1068 be=1059 be-BY=1059 bg=1026 bg-BG=1026 "
			+ "bn=1093 bn-IN=1093 bs=5146 ca=1027 ca-ES=1027 cs=1029 cs-CZ=1029 cy=1106 da=1030 da-DK=1030 "
			+ "de=1031 de-DE=1031 de-CH=2055 de-AT=3079 de-LU=4103 de-LI=5127 el=1032 el-GR=1032 en=1033 "
			+ "en-US=1033 en-GB=2057 en-AU=3081 en-CA=4105 en-NZ=5129 en-IE=6153 en-ZA=7177 en-JM=8201 "
			+ "en-BZ=10249 en-TT=11273 en-ZW=12297 en-PH=13321 en-IN=16393 en-MY=17417 en-SG=18441 es=3082 "
			+ "es-ES=3082 es-MX=2058 es-GT=4106 es-CR=5130 es-PA=6154 es-DO=7178 es-VE=8202 es-CO=9226 "
			+ "es-PE=10250 es-AR=11274 es-EC=12298 es-CL=13322 es-UY=14346 es-PY=15370 es-BO=16394 "
			+ "es-SV=17418 es-HN=18442 es-NI=19466 es-PR=20490 es-US=21514 et=1061 et-EE=1061 eu=1069 "
			+ "fa=1065 fa-IR=1065 fi=1035 fi-FI=1035 fil=1124 fr=1036 fr-FR=1036 fr-BE=2060 fr-CA=3084 "
			+ "fr-CH=4108 fr-LU=5132 fr-MC=6156 ga=2108 gl=1110 gu=1095 he=1037 he-IL=1037 hi=1081 hi-IN=1081 "
			+ "hr=1050 hr-HR=1050 hu=1038 hu-HU=1038 hy=1067 id=1057 id-ID=1057 is=1039 is-IS=1039 it=1040 "
			+ "it-IT=1040 it-CH=2064 ja=1041 ja-JP=1041 ka=1079 kk=1087 km=1107 kn=1099 ko=1042 ko-KR=1042 "
			+ "lo=1108 lt=1063 lt-LT=1063 lv=1062 lv-LV=1062 mk=1071 ml=1100 mn=1104 mr=1102 ms=1086 "
			+ "ms-MY=1086 ms-BN=2110 mt=1082 nb=1044 nb-NO=1044 no=1044 no-NO=1044 ne=1121 nl=1043 nl-NL=1043 "
			+ "nl-BE=2067 nn=2068 nn-NO=2068 pa=1094 pl=1045 pl-PL=1045 ps=1123 pt=1046 pt-BR=1046 "
			+ "pt-PT=2070 ro=1048 ro-RO=1048 ro-MD=2072 ru=1049 ru-RU=1049 ru-MD=2073 si=1115 sk=1051 "
			+ "sk-SK=1051 sl=1060 sl-SI=1060 sq=1052 sq-AL=1052 sr=2074 sr-RS=9242 sr-ME=11290 sv=1053 "
			+ "sv-SE=1053 sv-FI=2077 sw=1089 ta=1097 te=1098 th=1054 th-TH=1054 tr=1055 tr-TR=1055 uk=1058 "
			+ "uk-UA=1058 ur=1056 ur-PK=1056 uz=1091 vi=1066 vi-VN=1066 zh=2052 zh-CN=2052 zh-TW=1028 "
			+ "zh-HK=3076 zh-SG=4100 zh-MO=5124";

	/**
	 * Keys are exactly as written in the table: a lower-case language, optionally followed by "-"
	 * and an upper-case country.
	 */
	private static final Map<String, Integer> IDS = new HashMap<String, Integer>();

	static {
		for (String pair : TABLE.split(" ")) {
			int equals = pair.indexOf('=');
			// Splitting at the first '=' gives key and number; a code listed twice would keep its
			// last number.
			IDS.put(pair.substring(0, equals), Integer.valueOf(pair.substring(equals + 1)));
		}
	}

	public static int getLocaleId(Locale locale) {
		return getLocaleId(locale.getCode());
	}

	/**
	 * Accepts "en-US", "en_us", "EN-US" or "en"; a country missing from the table falls back to
	 * the language's main LCID. Returns 0 for an unknown language.
	 */
	public static int getLocaleId(String code) {
		// '_' becomes '-' first, so "en_us" splits into "en" and "us".
		String[] parts = code.trim().replace('_', '-').split("-");
		String language = parts[0].toLowerCase(java.util.Locale.ROOT);
		Integer result = null;
		if (parts.length > 1) {
			// The last part is taken as the country and upper-cased, so "en-us" looks up "en-US"
			// and gets 1033; for a code with more parts, such as "en-US-x", the key tried is
			// "en-X".
			result = IDS.get(language + "-" + parts[parts.length - 1].toUpperCase(java.util.Locale.ROOT));
		}
		if (result == null) {
			// A country the table lacks falls back to the language: "pt-AO" gives the "pt" entry,
			// 1046.
			result = IDS.get(language);
		}
		// An unlisted language, or an empty code, gives 0.
		return result == null ? 0 : result.intValue();
	}
}
