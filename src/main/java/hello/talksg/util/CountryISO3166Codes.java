/*
 * Maps two-letter codes to English names. The CODES table is copied into the NAMES map once, when
 * the class is initialised, and getCountry then trims and upper-cases its argument before it looks
 * the code up. Nothing writes to the map after the static block, so lookups need no set-up call
 * and no order of calls.
 */
package hello.talksg.util;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO 3166-1 alpha-2 codes and their English short names, plus the user-assigned codes the
 * calling-code table in Country uses for non-geographic and disputed numbering areas and its "--"
 * for unassigned prefixes.
 */
public class CountryISO3166Codes {

    /**
     * Each row is {code, name}. Every key must be stored upper-case, because getCountry
     * upper-cases the query, so a lower-case row here could never be found. Row order does not
     * affect lookups. Names need not be unique: XL and XV share one name, so the table cannot be
     * inverted to get a code from a name.
     */
    private static final String[][] CODES = {
            {"AD", "Andorra"}, {"AE", "United Arab Emirates"}, {"AF", "Afghanistan"},
            {"AG", "Antigua and Barbuda"}, {"AI", "Anguilla"}, {"AL", "Albania"}, {"AM", "Armenia"},
            {"AO", "Angola"}, {"AQ", "Antarctica"}, {"AR", "Argentina"}, {"AS", "American Samoa"},
            {"AT", "Austria"}, {"AU", "Australia"}, {"AW", "Aruba"}, {"AX", "Aland Islands"},
            {"AZ", "Azerbaijan"}, {"BA", "Bosnia and Herzegovina"}, {"BB", "Barbados"},
            {"BD", "Bangladesh"}, {"BE", "Belgium"}, {"BF", "Burkina Faso"}, {"BG", "Bulgaria"},
            {"BH", "Bahrain"}, {"BI", "Burundi"}, {"BJ", "Benin"}, {"BL", "Saint Barthelemy"},
            {"BM", "Bermuda"}, {"BN", "Brunei Darussalam"}, {"BO", "Bolivia"},
            {"BQ", "Bonaire, Sint Eustatius and Saba"}, {"BR", "Brazil"}, {"BS", "Bahamas"},
            {"BT", "Bhutan"}, {"BV", "Bouvet Island"}, {"BW", "Botswana"}, {"BY", "Belarus"},
            {"BZ", "Belize"}, {"CA", "Canada"}, {"CC", "Cocos (Keeling) Islands"},
            {"CD", "Congo, the Democratic Republic of the"}, {"CF", "Central African Republic"},
            {"CG", "Congo"}, {"CH", "Switzerland"}, {"CI", "Cote d'Ivoire"}, {"CK", "Cook Islands"},
            {"CL", "Chile"}, {"CM", "Cameroon"}, {"CN", "China"}, {"CO", "Colombia"},
            {"CR", "Costa Rica"}, {"CU", "Cuba"}, {"CV", "Cabo Verde"}, {"CW", "Curacao"},
            {"CX", "Christmas Island"}, {"CY", "Cyprus"}, {"CZ", "Czechia"}, {"DE", "Germany"},
            {"DJ", "Djibouti"}, {"DK", "Denmark"}, {"DM", "Dominica"}, {"DO", "Dominican Republic"},
            {"DZ", "Algeria"}, {"EC", "Ecuador"}, {"EE", "Estonia"}, {"EG", "Egypt"},
            {"EH", "Western Sahara"}, {"ER", "Eritrea"}, {"ES", "Spain"}, {"ET", "Ethiopia"},
            {"FI", "Finland"}, {"FJ", "Fiji"}, {"FK", "Falkland Islands (Malvinas)"},
            {"FM", "Micronesia, Federated States of"}, {"FO", "Faroe Islands"}, {"FR", "France"},
            {"GA", "Gabon"}, {"GB", "United Kingdom"}, {"GD", "Grenada"}, {"GE", "Georgia"},
            {"GF", "French Guiana"}, {"GG", "Guernsey"}, {"GH", "Ghana"}, {"GI", "Gibraltar"},
            {"GL", "Greenland"}, {"GM", "Gambia"}, {"GN", "Guinea"}, {"GP", "Guadeloupe"},
            {"GQ", "Equatorial Guinea"}, {"GR", "Greece"},
            {"GS", "South Georgia and the South Sandwich Islands"}, {"GT", "Guatemala"},
            {"GU", "Guam"}, {"GW", "Guinea-Bissau"}, {"GY", "Guyana"}, {"HK", "Hong Kong"},
            {"HM", "Heard Island and McDonald Islands"}, {"HN", "Honduras"}, {"HR", "Croatia"},
            {"HT", "Haiti"}, {"HU", "Hungary"}, {"ID", "Indonesia"}, {"IE", "Ireland"},
            {"IL", "Israel"}, {"IM", "Isle of Man"}, {"IN", "India"},
            {"IO", "British Indian Ocean Territory"}, {"IQ", "Iraq"}, {"IR", "Iran"},
            {"IS", "Iceland"}, {"IT", "Italy"}, {"JE", "Jersey"}, {"JM", "Jamaica"},
            {"JO", "Jordan"}, {"JP", "Japan"}, {"KE", "Kenya"}, {"KG", "Kyrgyzstan"},
            {"KH", "Cambodia"}, {"KI", "Kiribati"}, {"KM", "Comoros"},
            {"KN", "Saint Kitts and Nevis"}, {"KP", "Korea, Democratic People's Republic of"},
            {"KR", "Korea, Republic of"}, {"KW", "Kuwait"}, {"KY", "Cayman Islands"},
            {"KZ", "Kazakhstan"}, {"LA", "Lao People's Democratic Republic"}, {"LB", "Lebanon"},
            {"LC", "Saint Lucia"}, {"LI", "Liechtenstein"}, {"LK", "Sri Lanka"}, {"LR", "Liberia"},
            {"LS", "Lesotho"}, {"LT", "Lithuania"}, {"LU", "Luxembourg"}, {"LV", "Latvia"},
            {"LY", "Libya"}, {"MA", "Morocco"}, {"MC", "Monaco"}, {"MD", "Moldova"},
            {"ME", "Montenegro"}, {"MF", "Saint Martin (French part)"}, {"MG", "Madagascar"},
            {"MH", "Marshall Islands"}, {"MK", "North Macedonia"}, {"ML", "Mali"},
            {"MM", "Myanmar"}, {"MN", "Mongolia"}, {"MO", "Macao"},
            {"MP", "Northern Mariana Islands"}, {"MQ", "Martinique"}, {"MR", "Mauritania"},
            {"MS", "Montserrat"}, {"MT", "Malta"}, {"MU", "Mauritius"}, {"MV", "Maldives"},
            {"MW", "Malawi"}, {"MX", "Mexico"}, {"MY", "Malaysia"}, {"MZ", "Mozambique"},
            {"NA", "Namibia"}, {"NC", "New Caledonia"}, {"NE", "Niger"}, {"NF", "Norfolk Island"},
            {"NG", "Nigeria"}, {"NI", "Nicaragua"}, {"NL", "Netherlands"}, {"NO", "Norway"},
            {"NP", "Nepal"}, {"NR", "Nauru"}, {"NU", "Niue"}, {"NZ", "New Zealand"},
            {"OM", "Oman"}, {"PA", "Panama"}, {"PE", "Peru"}, {"PF", "French Polynesia"},
            {"PG", "Papua New Guinea"}, {"PH", "Philippines"}, {"PK", "Pakistan"},
            {"PL", "Poland"}, {"PM", "Saint Pierre and Miquelon"}, {"PN", "Pitcairn"},
            {"PR", "Puerto Rico"}, {"PS", "Palestine, State of"}, {"PT", "Portugal"},
            {"PW", "Palau"}, {"PY", "Paraguay"}, {"QA", "Qatar"}, {"RE", "Reunion"},
            {"RO", "Romania"}, {"RS", "Serbia"}, {"RU", "Russian Federation"}, {"RW", "Rwanda"},
            {"SA", "Saudi Arabia"}, {"SB", "Solomon Islands"}, {"SC", "Seychelles"},
            {"SD", "Sudan"}, {"SE", "Sweden"}, {"SG", "Singapore"},
            {"SH", "Saint Helena, Ascension and Tristan da Cunha"}, {"SI", "Slovenia"},
            {"SJ", "Svalbard and Jan Mayen"}, {"SK", "Slovakia"}, {"SL", "Sierra Leone"},
            {"SM", "San Marino"}, {"SN", "Senegal"}, {"SO", "Somalia"}, {"SR", "Suriname"},
            {"SS", "South Sudan"}, {"ST", "Sao Tome and Principe"}, {"SV", "El Salvador"},
            {"SX", "Sint Maarten (Dutch part)"}, {"SY", "Syrian Arab Republic"},
            {"SZ", "Eswatini"}, {"TC", "Turks and Caicos Islands"}, {"TD", "Chad"},
            {"TF", "French Southern Territories"}, {"TG", "Togo"}, {"TH", "Thailand"},
            {"TJ", "Tajikistan"}, {"TK", "Tokelau"}, {"TL", "Timor-Leste"},
            {"TM", "Turkmenistan"}, {"TN", "Tunisia"}, {"TO", "Tonga"}, {"TR", "Turkey"},
            {"TT", "Trinidad and Tobago"}, {"TV", "Tuvalu"}, {"TW", "Taiwan"},
            {"TZ", "Tanzania, United Republic of"}, {"UA", "Ukraine"}, {"UG", "Uganda"},
            {"UM", "United States Minor Outlying Islands"}, {"US", "United States"},
            {"UY", "Uruguay"}, {"UZ", "Uzbekistan"}, {"VA", "Holy See"},
            {"VC", "Saint Vincent and the Grenadines"}, {"VE", "Venezuela"},
            {"VG", "Virgin Islands, British"}, {"VI", "Virgin Islands, U.S."}, {"VN", "Viet Nam"},
            {"VU", "Vanuatu"}, {"WF", "Wallis and Futuna"}, {"WS", "Samoa"}, {"YE", "Yemen"},
            {"YT", "Mayotte"}, {"ZA", "South Africa"}, {"ZM", "Zambia"}, {"ZW", "Zimbabwe"},
            // Exceptionally reserved and user-assigned codes used for calling-code areas.
            {"AC", "Ascension Island"}, {"TA", "Tristan da Cunha"},
            {"EU", "European Telephony Numbering Space"}, {"QN", "Nagorno-Karabakh"},
            {"QS", "Somaliland"}, {"QY", "Northern Cyprus"},
            {"XC", "International Telecommunications Public Correspondence Service"},
            {"XD", "Telecommunications for Disaster Relief"},
            {"XG", "Global Mobile Satellite System"}, {"XL", "International Networks"},
            {"XN", "Inmarsat SNAC"}, {"XP", "Universal Personal Telecommunications"},
            {"XR", "International Premium Rate Service"}, {"XS", "International Shared Cost Service"},
            {"XT", "International Freephone Service"}, {"XV", "International Networks"},
            // The calling-code table's mark for a prefix that belongs to no country.
            {"--", "Unassigned"}};

    /**
     * The capacity is twice the row count, which keeps the entries under HashMap's 0.75 resize
     * threshold. For example, 100 rows would ask for 200, which HashMap rounds up to 256 buckets
     * with a threshold of 192, so filling the map never triggers a resize.
     */
    private static final Map<String, String> NAMES = new HashMap<String, String>(CODES.length * 2);

    static {
        // A static initialiser runs once, during class initialisation, before any call to
        // getCountry can reach the map, so every lookup sees the whole table.
        for (String[] code : CODES) {
            // put overwrites an existing key, so if a code were listed twice, the name from its
            // later row would be the one returned.
            NAMES.put(code[0], code[1]);
        }
    }

    /**
     * Returns the name for a two-letter code in any case, or null for an unknown or null code.
     */
    public static String getCountry(String code) {
        return code == null ? null : NAMES.get(code.trim().toUpperCase(java.util.Locale.US));
    }
}
