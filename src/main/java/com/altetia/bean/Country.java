/*
 * Wraps a fixed table of countries, one row each of ISO alpha-2 prefix, name, alpha-3 code and
 * phone code with its "+", and turns each row into a Country through SearchCountry's constructor.
 * getList builds the Country objects lazily on its first call and caches them in a static field,
 * so every later caller gets the same list object. The two lookups, getCountry and
 * getPhoneCodeByCountyPrefix, never use that list. They scan the raw sCountries array directly, so
 * they work whether or not getList has ever run. Both compare the first column ignoring case,
 * return the first matching row's value, and return "" when no row matches.
 */
package com.altetia.bean;

import com.altetia.ui.contact.SearchCountry;

import java.util.ArrayList;

/**
 * One country of the country table: ISO prefix, name, code and phone code, read from a table row
 * by SearchCountry.
 */
public class Country extends SearchCountry {
	/**
	 * The country table, sorted by name. Each row is {ISO 3166 alpha-2 prefix, name, ISO 3166
	 * alpha-3 code, phone code with "+"}.
	 */
	public static String[][] sCountries = {
		{"AF", "Afghanistan", "AFG", "+93"},
		{"AX", "Aland Islands", "ALA", "+358"},
		{"AL", "Albania", "ALB", "+355"},
		{"DZ", "Algeria", "DZA", "+213"},
		{"AS", "American Samoa", "ASM", "+1684"},
		{"AD", "Andorra", "AND", "+376"},
		{"AO", "Angola", "AGO", "+244"},
		{"AI", "Anguilla", "AIA", "+1264"},
		{"AQ", "Antarctica", "ATA", "+672"},
		{"AG", "Antigua and Barbuda", "ATG", "+1268"},
		{"AR", "Argentina", "ARG", "+54"},
		{"AM", "Armenia", "ARM", "+374"},
		{"AW", "Aruba", "ABW", "+297"},
		{"AU", "Australia", "AUS", "+61"},
		{"AT", "Austria", "AUT", "+43"},
		{"AZ", "Azerbaijan", "AZE", "+994"},
		{"BS", "Bahamas", "BHS", "+1242"},
		{"BH", "Bahrain", "BHR", "+973"},
		{"BD", "Bangladesh", "BGD", "+880"},
		{"BB", "Barbados", "BRB", "+1246"},
		{"BY", "Belarus", "BLR", "+375"},
		{"BE", "Belgium", "BEL", "+32"},
		{"BZ", "Belize", "BLZ", "+501"},
		{"BJ", "Benin", "BEN", "+229"},
		{"BM", "Bermuda", "BMU", "+1441"},
		{"BT", "Bhutan", "BTN", "+975"},
		{"BO", "Bolivia", "BOL", "+591"},
		{"BA", "Bosnia and Herzegovina", "BIH", "+387"},
		{"BW", "Botswana", "BWA", "+267"},
		{"BR", "Brazil", "BRA", "+55"},
		{"IO", "British Indian Ocean Territory", "IOT", "+246"},
		{"VG", "British Virgin Islands", "VGB", "+1284"},
		{"BN", "Brunei", "BRN", "+673"},
		{"BG", "Bulgaria", "BGR", "+359"},
		{"BF", "Burkina Faso", "BFA", "+226"},
		{"BI", "Burundi", "BDI", "+257"},
		{"KH", "Cambodia", "KHM", "+855"},
		{"CM", "Cameroon", "CMR", "+237"},
		{"CA", "Canada", "CAN", "+1"},
		{"CV", "Cape Verde", "CPV", "+238"},
		{"KY", "Cayman Islands", "CYM", "+1345"},
		{"CF", "Central African Republic", "CAF", "+236"},
		{"TD", "Chad", "TCD", "+235"},
		{"CL", "Chile", "CHL", "+56"},
		{"CN", "China", "CHN", "+86"},
		{"CX", "Christmas Island", "CXR", "+61"},
		{"CC", "Cocos (Keeling) Islands", "CCK", "+61"},
		{"CO", "Colombia", "COL", "+57"},
		{"KM", "Comoros", "COM", "+269"},
		{"CG", "Congo", "COG", "+242"},
		{"CD", "Congo, Democratic Republic", "COD", "+243"},
		{"CK", "Cook Islands", "COK", "+682"},
		{"CR", "Costa Rica", "CRI", "+506"},
		{"CI", "Cote d'Ivoire", "CIV", "+225"},
		{"HR", "Croatia", "HRV", "+385"},
		{"CU", "Cuba", "CUB", "+53"},
		{"CY", "Cyprus", "CYP", "+357"},
		{"CZ", "Czech Republic", "CZE", "+420"},
		{"DK", "Denmark", "DNK", "+45"},
		{"DJ", "Djibouti", "DJI", "+253"},
		{"DM", "Dominica", "DMA", "+1767"},
		{"DO", "Dominican Republic", "DOM", "+1809"},
		{"EC", "Ecuador", "ECU", "+593"},
		{"EG", "Egypt", "EGY", "+20"},
		{"SV", "El Salvador", "SLV", "+503"},
		{"GQ", "Equatorial Guinea", "GNQ", "+240"},
		{"ER", "Eritrea", "ERI", "+291"},
		{"EE", "Estonia", "EST", "+372"},
		{"ET", "Ethiopia", "ETH", "+251"},
		{"FK", "Falkland Islands", "FLK", "+500"},
		{"FO", "Faroe Islands", "FRO", "+298"},
		{"FJ", "Fiji", "FJI", "+679"},
		{"FI", "Finland", "FIN", "+358"},
		{"FR", "France", "FRA", "+33"},
		{"GF", "French Guiana", "GUF", "+594"},
		{"PF", "French Polynesia", "PYF", "+689"},
		{"GA", "Gabon", "GAB", "+241"},
		{"GM", "Gambia", "GMB", "+220"},
		{"GE", "Georgia", "GEO", "+995"},
		{"DE", "Germany", "DEU", "+49"},
		{"GH", "Ghana", "GHA", "+233"},
		{"GI", "Gibraltar", "GIB", "+350"},
		{"GR", "Greece", "GRC", "+30"},
		{"GL", "Greenland", "GRL", "+299"},
		{"GD", "Grenada", "GRD", "+1473"},
		{"GP", "Guadeloupe", "GLP", "+590"},
		{"GU", "Guam", "GUM", "+1671"},
		{"GT", "Guatemala", "GTM", "+502"},
		{"GG", "Guernsey", "GGY", "+44"},
		{"GN", "Guinea", "GIN", "+224"},
		{"GW", "Guinea-Bissau", "GNB", "+245"},
		{"GY", "Guyana", "GUY", "+592"},
		{"HT", "Haiti", "HTI", "+509"},
		{"VA", "Holy See (Vatican City)", "VAT", "+39"},
		{"HN", "Honduras", "HND", "+504"},
		{"HK", "Hong Kong", "HKG", "+852"},
		{"HU", "Hungary", "HUN", "+36"},
		{"IS", "Iceland", "ISL", "+354"},
		{"IN", "India", "IND", "+91"},
		{"ID", "Indonesia", "IDN", "+62"},
		{"IR", "Iran", "IRN", "+98"},
		{"IQ", "Iraq", "IRQ", "+964"},
		{"IE", "Ireland", "IRL", "+353"},
		{"IM", "Isle of Man", "IMN", "+44"},
		{"IL", "Israel", "ISR", "+972"},
		{"IT", "Italy", "ITA", "+39"},
		{"JM", "Jamaica", "JAM", "+1876"},
		{"JP", "Japan", "JPN", "+81"},
		{"JE", "Jersey", "JEY", "+44"},
		{"JO", "Jordan", "JOR", "+962"},
		{"KZ", "Kazakhstan", "KAZ", "+7"},
		{"KE", "Kenya", "KEN", "+254"},
		{"KI", "Kiribati", "KIR", "+686"},
		{"KP", "Korea, North", "PRK", "+850"},
		{"KR", "Korea, South", "KOR", "+82"},
		{"KW", "Kuwait", "KWT", "+965"},
		{"KG", "Kyrgyzstan", "KGZ", "+996"},
		{"LA", "Laos", "LAO", "+856"},
		{"LV", "Latvia", "LVA", "+371"},
		{"LB", "Lebanon", "LBN", "+961"},
		{"LS", "Lesotho", "LSO", "+266"},
		{"LR", "Liberia", "LBR", "+231"},
		{"LY", "Libya", "LBY", "+218"},
		{"LI", "Liechtenstein", "LIE", "+423"},
		{"LT", "Lithuania", "LTU", "+370"},
		{"LU", "Luxembourg", "LUX", "+352"},
		{"MO", "Macau", "MAC", "+853"},
		{"MK", "Macedonia", "MKD", "+389"},
		{"MG", "Madagascar", "MDG", "+261"},
		{"MW", "Malawi", "MWI", "+265"},
		{"MY", "Malaysia", "MYS", "+60"},
		{"MV", "Maldives", "MDV", "+960"},
		{"ML", "Mali", "MLI", "+223"},
		{"MT", "Malta", "MLT", "+356"},
		{"MH", "Marshall Islands", "MHL", "+692"},
		{"MQ", "Martinique", "MTQ", "+596"},
		{"MR", "Mauritania", "MRT", "+222"},
		{"MU", "Mauritius", "MUS", "+230"},
		{"YT", "Mayotte", "MYT", "+262"},
		{"MX", "Mexico", "MEX", "+52"},
		{"FM", "Micronesia", "FSM", "+691"},
		{"MD", "Moldova", "MDA", "+373"},
		{"MC", "Monaco", "MCO", "+377"},
		{"MN", "Mongolia", "MNG", "+976"},
		{"ME", "Montenegro", "MNE", "+382"},
		{"MS", "Montserrat", "MSR", "+1664"},
		{"MA", "Morocco", "MAR", "+212"},
		{"MZ", "Mozambique", "MOZ", "+258"},
		{"MM", "Myanmar", "MMR", "+95"},
		{"NA", "Namibia", "NAM", "+264"},
		{"NR", "Nauru", "NRU", "+674"},
		{"NP", "Nepal", "NPL", "+977"},
		{"NL", "Netherlands", "NLD", "+31"},
		{"AN", "Netherlands Antilles", "ANT", "+599"},
		{"NC", "New Caledonia", "NCL", "+687"},
		{"NZ", "New Zealand", "NZL", "+64"},
		{"NI", "Nicaragua", "NIC", "+505"},
		{"NE", "Niger", "NER", "+227"},
		{"NG", "Nigeria", "NGA", "+234"},
		{"NU", "Niue", "NIU", "+683"},
		{"NF", "Norfolk Island", "NFK", "+672"},
		{"MP", "Northern Mariana Islands", "MNP", "+1670"},
		{"NO", "Norway", "NOR", "+47"},
		{"OM", "Oman", "OMN", "+968"},
		{"PK", "Pakistan", "PAK", "+92"},
		{"PW", "Palau", "PLW", "+680"},
		{"PS", "Palestinian Territory", "PSE", "+970"},
		{"PA", "Panama", "PAN", "+507"},
		{"PG", "Papua New Guinea", "PNG", "+675"},
		{"PY", "Paraguay", "PRY", "+595"},
		{"PE", "Peru", "PER", "+51"},
		{"PH", "Philippines", "PHL", "+63"},
		{"PN", "Pitcairn Islands", "PCN", "+64"},
		{"PL", "Poland", "POL", "+48"},
		{"PT", "Portugal", "PRT", "+351"},
		{"PR", "Puerto Rico", "PRI", "+1787"},
		{"QA", "Qatar", "QAT", "+974"},
		{"RE", "Reunion", "REU", "+262"},
		{"RO", "Romania", "ROU", "+40"},
		{"RU", "Russia", "RUS", "+7"},
		{"RW", "Rwanda", "RWA", "+250"},
		{"BL", "Saint Barthelemy", "BLM", "+590"},
		{"SH", "Saint Helena", "SHN", "+290"},
		{"KN", "Saint Kitts and Nevis", "KNA", "+1869"},
		{"LC", "Saint Lucia", "LCA", "+1758"},
		{"MF", "Saint Martin", "MAF", "+590"},
		{"PM", "Saint Pierre and Miquelon", "SPM", "+508"},
		{"VC", "Saint Vincent and the Grenadines", "VCT", "+1784"},
		{"WS", "Samoa", "WSM", "+685"},
		{"SM", "San Marino", "SMR", "+378"},
		{"ST", "Sao Tome and Principe", "STP", "+239"},
		{"SA", "Saudi Arabia", "SAU", "+966"},
		{"SN", "Senegal", "SEN", "+221"},
		{"RS", "Serbia", "SRB", "+381"},
		{"SC", "Seychelles", "SYC", "+248"},
		{"SL", "Sierra Leone", "SLE", "+232"},
		{"SG", "Singapore", "SGP", "+65"},
		{"SK", "Slovakia", "SVK", "+421"},
		{"SI", "Slovenia", "SVN", "+386"},
		{"SB", "Solomon Islands", "SLB", "+677"},
		{"SO", "Somalia", "SOM", "+252"},
		{"ZA", "South Africa", "ZAF", "+27"},
		{"GS", "South Georgia and the South Sandwich Islands", "SGS", "+500"},
		{"ES", "Spain", "ESP", "+34"},
		{"LK", "Sri Lanka", "LKA", "+94"},
		{"SD", "Sudan", "SDN", "+249"},
		{"SR", "Suriname", "SUR", "+597"},
		{"SJ", "Svalbard and Jan Mayen", "SJM", "+47"},
		{"SZ", "Swaziland", "SWZ", "+268"},
		{"SE", "Sweden", "SWE", "+46"},
		{"CH", "Switzerland", "CHE", "+41"},
		{"SY", "Syria", "SYR", "+963"},
		{"TW", "Taiwan", "TWN", "+886"},
		{"TJ", "Tajikistan", "TJK", "+992"},
		{"TZ", "Tanzania", "TZA", "+255"},
		{"TH", "Thailand", "THA", "+66"},
		{"TL", "Timor-Leste", "TLS", "+670"},
		{"TG", "Togo", "TGO", "+228"},
		{"TK", "Tokelau", "TKL", "+690"},
		{"TO", "Tonga", "TON", "+676"},
		{"TT", "Trinidad and Tobago", "TTO", "+1868"},
		{"TN", "Tunisia", "TUN", "+216"},
		{"TR", "Turkey", "TUR", "+90"},
		{"TM", "Turkmenistan", "TKM", "+993"},
		{"TC", "Turks and Caicos Islands", "TCA", "+1649"},
		{"TV", "Tuvalu", "TUV", "+688"},
		{"UG", "Uganda", "UGA", "+256"},
		{"UA", "Ukraine", "UKR", "+380"},
		{"AE", "United Arab Emirates", "ARE", "+971"},
		{"GB", "United Kingdom", "GBR", "+44"},
		{"US", "United States", "USA", "+1"},
		{"VI", "United States Virgin Islands", "VIR", "+1340"},
		{"UY", "Uruguay", "URY", "+598"},
		{"UZ", "Uzbekistan", "UZB", "+998"},
		{"VU", "Vanuatu", "VUT", "+678"},
		{"VE", "Venezuela", "VEN", "+58"},
		{"VN", "Vietnam", "VNM", "+84"},
		{"WF", "Wallis and Futuna", "WLF", "+681"},
		{"EH", "Western Sahara", "ESH", "+212"},
		{"YE", "Yemen", "YEM", "+967"},
		{"ZM", "Zambia", "ZMB", "+260"},
		{"ZW", "Zimbabwe", "ZWE", "+263"}
	};
	/**
	 * Built on the first getList call. Every later call returns the same list.
	 */
	private static ArrayList<Country> list = null;

	/**
	 * Each row from sCountries has four columns, in the order the table's comment gives. getList
	 * hands every one of them to this constructor unchanged, and the row array itself is what
	 * reaches SearchCountry.
	 */
	public Country(String[] inputArr) {
		super(inputArr);
	}

	/**
	 * Returns the cached ArrayList itself, not a copy. A caller that adds, removes or reorders
	 * items therefore changes what every later caller of getList sees. Rows changed in sCountries
	 * after the first call are not picked up, since the list is never rebuilt.
	 */
	public static ArrayList<Country> getList() {
		// The list is built only once: the first call fills it from every table row, and later
		// calls go straight to the return.
		if (list == null) {
			list = new ArrayList<Country>();
			// Rows are added in table order, so the list keeps the table's order by name. For
			// example, index 0 is Afghanistan and the last item is Zimbabwe; one Country is
			// created per row.
			for (int i = 0; i < sCountries.length; i++) {
				list.add(new Country(sCountries[i]));
			}
		}
		return list;
	}

	/**
	 * Name of the country with this prefix, ignoring case; "" when none has it.
	 */
	public static String getCountry(String prefix) {
		// A linear scan from row 0 to the last row of the raw table. For example, getCountry("gb")
		// meets the row {"GB", "United Kingdom", ...}, where equalsIgnoreCase matches, and returns
		// "United Kingdom".
		for (int i = 0; i < sCountries.length; i++) {
			// The stored prefix is the receiver, so a null prefix only makes equalsIgnoreCase
			// return false for every row. The loop then ends and the method returns "" rather than
			// throwing.
			if (sCountries[i][0].equalsIgnoreCase(prefix)) {
				return sCountries[i][1];
			}
		}
		// Reached for a null prefix or any code that is not a first-column value. For example,
		// "UK" is not a prefix in the table (the row uses "GB"), so getCountry("UK") returns "".
		return "";
	}

	/**
	 * Phone code, with "+", of the country with this prefix, ignoring case; "" when none has it.
	 */
	public static String getPhoneCodeByCountyPrefix(String prefix) {
		// The same first-match scan as getCountry, but it returns column 3. Several rows share a
		// phone code, such as "+1" for both Canada and United States, so the code cannot be mapped
		// back to a single prefix. The mapping only works from prefix to code.
		for (int i = 0; i < sCountries.length; i++) {
			if (sCountries[i][0].equalsIgnoreCase(prefix)) {
				// The value includes its "+" and all of its digits as stored. For example, "us"
				// gives "+1" and "AS" gives "+1684"; a caller that needs bare digits has to drop
				// the first character itself.
				return sCountries[i][3];
			}
		}
		// As in getCountry, a null or unknown prefix ends here with "". The empty result lets
		// callers test for a miss with an empty-string check instead of a null check.
		return "";
	}
}
