/*
 * Resolves phone numbers to country codes by longest-prefix matching against a fixed table of
 * calling-code prefixes of one to four digits. A static initializer runs once when the class
 * loads: it copies that table into four hash maps, one per prefix length, and prints warnings for
 * bad or duplicate rows. matchPrefix and matchPrefixCode probe those maps from the longest
 * candidate prefix down to a single digit and stop at the first hit. matchCountryCode does one
 * exact lookup, and toNames turns the comma separated codes into names through
 * CountryISO3166Codes.
 */
package hello.talksg.util;

import java.util.HashMap;

public class Country {

  /**
   * Calling-code prefixes mapped to comma separated ISO 3166 codes. "--"
   * marks a prefix that belongs to no country.
   */
  private static final String mappings[][] = {{"1", "CA,US"}, {"1200", "--"},
      {"1220", "--"}, {"1221", "--"}, {"1222", "--"}, {"1223", "--"},
      {"1232", "--"}, {"1233", "--"}, {"1235", "--"}, {"1237", "--"},
      {"1238", "--"}, {"1241", "--"}, {"1242", "BS"}, {"1243", "--"},
      {"1244", "--"}, {"1245", "--"}, {"1246", "BB"}, {"1247", "--"},
      {"1255", "--"}, {"1257", "--"}, {"1258", "--"}, {"1259", "--"},
      {"1261", "--"}, {"1263", "--"}, {"1264", "AI"}, {"1265", "--"},
      {"1266", "--"}, {"1268", "AG"}, {"1271", "--"}, {"1273", "--"},
      {"1275", "--"}, {"1277", "--"}, {"1278", "--"}, {"1279", "--"},
      {"1280", "--"}, {"1282", "--"}, {"1284", "VG"}, {"1285", "--"},
      {"1286", "--"}, {"1287", "--"}, {"1288", "--"}, {"1300", "--"},
      {"1322", "--"}, {"1324", "--"}, {"1326", "--"}, {"1328", "--"},
      {"1329", "--"}, {"1332", "--"}, {"1333", "--"}, {"1335", "--"},
      {"1338", "--"}, {"1340", "VI"}, {"1342", "--"}, {"1344", "--"},
      {"1345", "KY"}, {"1346", "--"}, {"1348", "--"}, {"1349", "--"},
      {"1350", "--"}, {"1353", "--"}, {"1354", "--"}, {"1355", "--"},
      {"1356", "--"}, {"1357", "--"}, {"1358", "--"}, {"1359", "--"},
      {"1362", "--"}, {"1363", "--"}, {"1366", "--"}, {"1367", "--"},
      {"1368", "--"}, {"1370", "--"}, {"1371", "--"}, {"1372", "--"},
      {"1373", "--"}, {"1374", "--"}, {"1375", "--"}, {"1376", "--"},
      {"1377", "--"}, {"1378", "--"}, {"1379", "--"}, {"1381", "--"},
      {"1382", "--"}, {"1383", "--"}, {"1384", "--"}, {"1388", "--"},
      {"1389", "--"}, {"1400", "--"}, {"1420", "--"}, {"1421", "--"},
      {"1422", "--"}, {"1426", "--"}, {"1427", "--"}, {"1428", "--"},
      {"1429", "--"}, {"1433", "--"}, {"1436", "--"}, {"1439", "--"},
      {"1441", "BM"}, {"1444", "--"}, {"1446", "--"}, {"1448", "--"},
      {"1449", "--"}, {"1451", "--"}, {"1452", "--"}, {"1453", "--"},
      {"1454", "--"}, {"1455", "--"}, {"1457", "--"}, {"1459", "--"},
      {"1460", "--"}, {"1461", "--"}, {"1462", "--"}, {"1463", "--"},
      {"1465", "--"}, {"1466", "--"}, {"1467", "--"}, {"1468", "--"},
      {"1471", "--"}, {"1472", "--"}, {"1473", "GD"}, {"1474", "--"},
      {"1476", "--"}, {"1477", "--"}, {"1481", "--"}, {"1482", "--"},
      {"1483", "--"}, {"1485", "--"}, {"1486", "--"}, {"1487", "--"},
      {"1488", "--"}, {"1489", "--"}, {"1500", "--"}, {"1535", "--"},
      {"1536", "--"}, {"1537", "--"}, {"1542", "--"}, {"1543", "--"},
      {"1546", "--"}, {"1548", "--"}, {"1550", "--"}, {"1555", "--"},
      {"1558", "--"}, {"1560", "--"}, {"1565", "--"}, {"1568", "--"},
      {"1572", "--"}, {"1576", "--"}, {"1583", "--"}, {"1584", "--"},
      {"1589", "--"}, {"1621", "--"}, {"1622", "--"}, {"1624", "--"},
      {"1625", "--"}, {"1629", "--"}, {"1632", "--"}, {"1633", "--"},
      {"1634", "--"}, {"1635", "--"}, {"1637", "--"}, {"1638", "--"},
      {"1640", "--"}, {"1642", "--"}, {"1643", "--"}, {"1644", "--"},
      {"1645", "--"}, {"1648", "--"}, {"1649", "TC"}, {"1652", "--"},
      {"1653", "--"}, {"1654", "--"}, {"1655", "--"}, {"1656", "--"},
      {"1658", "JM"}, {"1663", "--"}, {"1664", "MS"}, {"1665", "--"},
      {"1666", "--"}, {"1668", "--"}, {"1670", "MP"}, {"1671", "GU"},
      {"1673", "--"}, {"1674", "--"}, {"1675", "--"}, {"1676", "--"},
      {"1677", "--"}, {"1680", "--"}, {"1683", "--"}, {"1684", "AS"},
      {"1685", "--"}, {"1686", "--"}, {"1687", "--"}, {"1688", "--"},
      {"1700", "--"}, {"1721", "SX"}, {"1722", "--"}, {"1723", "--"},
      {"1725", "--"}, {"1726", "--"}, {"1728", "--"}, {"1729", "--"},
      {"1733", "--"}, {"1735", "--"}, {"1736", "--"}, {"1738", "--"},
      {"1739", "--"}, {"1741", "--"}, {"1743", "--"}, {"1744", "--"},
      {"1745", "--"}, {"1746", "--"}, {"1748", "--"}, {"1749", "--"},
      {"1750", "--"}, {"1751", "--"}, {"1752", "--"}, {"1753", "--"},
      {"1755", "--"}, {"1756", "--"}, {"1758", "LC"}, {"1759", "--"},
      {"1766", "--"}, {"1767", "DM"}, {"1768", "--"}, {"1771", "--"},
      {"1776", "--"}, {"1777", "--"}, {"1782", "--"}, {"1783", "--"},
      {"1784", "VC"}, {"1787", "PR"}, {"1788", "--"}, {"1789", "--"},
      {"1800", "--"}, {"1809", "DO"}, {"1820", "--"}, {"1821", "--"},
      {"1823", "--"}, {"1824", "--"}, {"1826", "--"}, {"1827", "--"},
      {"1829", "DO"}, {"1834", "--"}, {"1836", "--"}, {"1837", "--"},
      {"1838", "--"}, {"1839", "--"}, {"1840", "--"}, {"1841", "--"},
      {"1842", "--"}, {"1846", "--"}, {"1849", "DO"}, {"1851", "--"},
      {"1852", "--"}, {"1853", "--"}, {"1854", "--"}, {"1861", "--"},
      {"1868", "TT"}, {"1869", "KN"}, {"1871", "--"}, {"1874", "--"},
      {"1875", "--"}, {"1876", "JM"}, {"1879", "--"}, {"188", "--"},
      {"1900", "--"}, {"1921", "--"}, {"1922", "--"}, {"1923", "--"},
      {"1924", "--"}, {"1926", "--"}, {"1927", "--"}, {"1930", "--"},
      {"1932", "--"}, {"1933", "--"}, {"1934", "--"}, {"1939", "PR"},
      {"1942", "--"}, {"1943", "--"}, {"1944", "--"}, {"1945", "--"},
      {"1946", "--"}, {"1948", "--"}, {"1950", "--"}, {"1953", "--"},
      {"1955", "--"}, {"1957", "--"}, {"1958", "--"}, {"196", "--"},
      {"1974", "--"}, {"1976", "--"}, {"1977", "--"}, {"1981", "--"},
      {"1982", "--"}, {"1983", "--"}, {"1986", "--"}, {"1987", "--"},
      {"1988", "--"}, {"20", "EG"}, {"210", "--"}, {"211", "SS"},
      {"212", "MA,EH"}, {"213", "DZ"}, {"214", "--"}, {"215", "--"},
      {"216", "TN"}, {"217", "--"}, {"218", "LY"}, {"219", "--"},
      {"220", "GM"}, {"221", "SN"}, {"222", "MR"}, {"223", "ML"},
      {"224", "GN"}, {"225", "CI"}, {"226", "BF"}, {"227", "NE"},
      {"228", "TG"}, {"229", "BJ"}, {"230", "MU"}, {"231", "LR"},
      {"232", "SL"}, {"233", "GH"}, {"234", "NG"}, {"235", "TD"},
      {"236", "CF"}, {"237", "CM"}, {"238", "CV"}, {"239", "ST"},
      {"240", "GQ"}, {"241", "GA"}, {"242", "CG"}, {"243", "CD"},
      {"244", "AO"}, {"245", "GW"}, {"246", "IO"}, {"247", "AC"},
      {"248", "SC"}, {"249", "SD"}, {"250", "RW"}, {"251", "ET"},
      {"252", "SO,QS"}, {"253", "DJ"}, {"254", "KE"}, {"255", "TZ"},
      {"256", "UG"}, {"257", "BI"}, {"258", "MZ"}, {"259", "--"},
      {"260", "ZM"}, {"261", "MG"}, {"262", "RE,YT"}, {"263", "ZW"},
      {"264", "NA"}, {"265", "MW"}, {"266", "LS"}, {"267", "BW"},
      {"268", "SZ"}, {"269", "KM"}, {"27", "ZA"}, {"28", "--"},
      {"290", "SH,TA"}, {"291", "ER"}, {"292", "--"}, {"293", "--"},
      {"294", "--"}, {"295", "--"}, {"296", "--"}, {"297", "AW"},
      {"298", "FO"}, {"299", "GL"}, {"30", "GR"}, {"31", "NL"},
      {"32", "BE"}, {"33", "FR"}, {"34", "ES"}, {"350", "GI"},
      {"351", "PT"}, {"352", "LU"}, {"353", "IE"}, {"354", "IS"},
      {"355", "AL"}, {"356", "MT"}, {"357", "CY"}, {"358", "FI,AX"},
      {"359", "BG"}, {"36", "HU"}, {"370", "LT"}, {"371", "LV"},
      {"372", "EE"}, {"373", "MD"}, {"374", "AM,QN"}, {"375", "BY"},
      {"376", "AD"}, {"377", "MC"}, {"378", "SM"}, {"379", "VA"},
      {"380", "UA"}, {"381", "RS"}, {"382", "ME"}, {"383", "--"},
      {"384", "--"}, {"385", "HR"}, {"386", "SI"}, {"387", "BA"},
      {"388", "EU"}, {"389", "MK"}, {"39", "IT,VA"}, {"40", "RO"},
      {"41", "CH"}, {"420", "CZ"}, {"421", "SK"}, {"422", "--"},
      {"423", "LI"}, {"424", "--"}, {"425", "--"}, {"426", "--"},
      {"427", "--"}, {"428", "--"}, {"429", "--"}, {"43", "AT"},
      {"44", "GB,GG,IM,JE"}, {"45", "DK"}, {"46", "SE"}, {"47", "NO,SJ"},
      {"48", "PL"}, {"49", "DE"}, {"500", "FK"}, {"501", "BZ"},
      {"502", "GT"}, {"503", "SV"}, {"504", "HN"}, {"505", "NI"},
      {"506", "CR"}, {"507", "PA"}, {"508", "PM"}, {"509", "HT"},
      {"51", "PE"}, {"52", "MX"}, {"53", "CU"}, {"54", "AR"},
      {"55", "BR"}, {"56", "CL"}, {"57", "CO"}, {"58", "VE"},
      {"590", "GP,BL,MF"}, {"591", "BO"}, {"592", "GY"}, {"593", "EC"},
      {"594", "GF"}, {"595", "PY"}, {"596", "MQ"}, {"597", "SR"},
      {"598", "UY"}, {"599", "BQ,CW"}, {"60", "MY"}, {"61", "AU,CX,CC"},
      {"62", "ID"}, {"63", "PH"}, {"64", "NZ"}, {"65", "SG"},
      {"66", "TH"}, {"670", "TL"}, {"671", "--"}, {"672", "NF,AQ"},
      {"673", "BN"}, {"674", "NR"}, {"675", "PG"}, {"676", "TO"},
      {"677", "SB"}, {"678", "VU"}, {"679", "FJ"}, {"680", "PW"},
      {"681", "WF"}, {"682", "CK"}, {"683", "NU"}, {"684", "--"},
      {"685", "WS"}, {"686", "KI"}, {"687", "NC"}, {"688", "TV"},
      {"689", "PF"}, {"690", "TK"}, {"691", "FM"}, {"692", "MH"},
      {"693", "--"}, {"694", "--"}, {"695", "--"}, {"696", "--"},
      {"697", "--"}, {"698", "--"}, {"699", "--"}, {"7", "RU,KZ"},
      {"800", "XT"}, {"801", "--"}, {"802", "--"}, {"803", "--"},
      {"804", "--"}, {"805", "--"}, {"806", "--"}, {"807", "--"},
      {"808", "XS"}, {"809", "--"}, {"81", "JP"}, {"82", "KR"},
      {"83", "--"}, {"84", "VN"}, {"850", "KP"}, {"851", "--"},
      {"852", "HK"}, {"853", "MO"}, {"854", "--"}, {"855", "KH"},
      {"856", "LA"}, {"857", "--"}, {"858", "--"}, {"859", "--"},
      {"86", "CN"}, {"870", "XN"}, {"871", "--"}, {"872", "PN"},
      {"873", "--"}, {"874", "--"}, {"875", "--"}, {"876", "--"},
      {"877", "--"}, {"878", "XP"}, {"879", "--"}, {"880", "BD"},
      {"881", "XG"}, {"882", "XV"}, {"883", "XL"}, {"884", "--"},
      {"885", "--"}, {"886", "TW"}, {"887", "--"}, {"888", "XD"},
      {"889", "--"}, {"89", "--"}, {"90", "TR,QY"}, {"91", "IN"},
      {"92", "PK"}, {"93", "AF"}, {"94", "LK"}, {"95", "MM"},
      {"960", "MV"}, {"961", "LB"}, {"962", "JO"}, {"963", "SY"},
      {"964", "IQ"}, {"965", "KW"}, {"966", "SA"}, {"967", "YE"},
      {"968", "OM"}, {"969", "--"}, {"970", "PS"}, {"971", "AE"},
      {"972", "IL"}, {"973", "BH"}, {"974", "QA"}, {"975", "BT"},
      {"976", "MN"}, {"977", "NP"}, {"978", "--"}, {"979", "XR"},
      {"98", "IR"}, {"990", "--"}, {"991", "XC"}, {"992", "TJ"},
      {"993", "TM"}, {"994", "AZ,QN"}, {"995", "GE"}, {"996", "KG"},
      {"997", "--"}, {"998", "UZ"}, {"999", "--"}};

  /**
   * Number of distinct prefix lengths, from one to four digits; it sizes maps and drives every
   * index computation.
   */
  private static final int NUM_DIFF_LENGTHS = 4;
  /**
   * A prefix of length L is stored in maps[NUM_DIFF_LENGTHS - L], so slot 0 holds four-digit
   * prefixes and slot 3 holds one-digit prefixes.
   */
  private static HashMap<String, String>[] maps = new HashMap[NUM_DIFF_LENGTHS];

  static {
    // Fills slots 3 down to 0 with empty maps; every slot must exist before any lookup, because
    // lookups call get on the slot without a null check.
    for (int i = NUM_DIFF_LENGTHS; i > 0; i--) {
      maps[NUM_DIFF_LENGTHS - i] = new HashMap<String, String>();
    }

    int numPrefixes = 0;
    for (String[] m : mappings) {
      // Spaces are stripped from both columns, so a row written as "1 242" is stored the same as
      // "1242".
      String prefix = m[0].replaceAll(" ", "");
      String country = m[1].replaceAll(" ", "");
      int length = prefix.length();
      // Only lengths 1 to 4 map to a slot; any other length would give an index outside the array.
      // Such a row, including an empty prefix, is reported and skipped.
      if (length < 1 || length > 4) {
        System.err.println("Bad prefix [" + prefix + "].");
        continue;
      }
      // sanity check.
      String[] codes = country.split(",");
      // This check only prints a warning; the row is still loaded even if a code is unknown to
      // CountryISO3166Codes.
      for (String code : codes) {
        if (CountryISO3166Codes.getCountry(code) == null)
          System.err.println("No country found for prefix [" + prefix + "].");
      }
      // Example: "1242" has length 4 and goes to slot 0, while "7" has length 1 and goes to slot
      // 3.
      int mapIndex = NUM_DIFF_LENGTHS - length;
      // For a duplicate prefix the first row wins and later rows are only reported. Values come
      // from string literals, so a null from get means the prefix is absent.
      if (maps[mapIndex].get(prefix) == null) {
        maps[mapIndex].put(prefix, country);
        numPrefixes++;
      } else {
        System.err.println("Prefix [" + prefix + "] already in table for length "
            + length);
      }
    }
    // The count covers only stored rows; skipped bad rows and rejected duplicates are not
    // included.
    System.out.println("Loaded " + numPrefixes + 
        " prefixes with country codes.");
  } // static block

  /**
   * Give it a phone number or prefix and it will find the longest match it can.
   * The ISO 3166, etc. country codes will be returned, comma seperated. Null
   * will be returned if no match.
   * 
   * @param number
   *          The number to match.
   * @return Country code(s).
   */
  public static String matchPrefix(String number) {
    // Stays null when the input is empty, because the loop below then runs zero times.
    String country = null;
    // Caps the candidate length at four digits, so any longer number only has its first four
    // characters examined.
    int maxLookup = number.length() > NUM_DIFF_LENGTHS ? NUM_DIFF_LENGTHS : number.length();
    // Tries the longest candidate first so a specific prefix beats a shorter one. For
    // "12425551234", "1242" hits "BS" before "1" (CA,US) is tried. For "1999", the candidates
    // "1999", "199" and "19" miss, and "1" returns "CA,US".
    for (int i = maxLookup; i > 0; i--) {
      String prefix = number.substring(0, i);
      // A "--" row is a non-null hit, so it ends the search and "--" is returned as is. A number
      // starting "1200" yields "--", not the "CA,US" of the shorter prefix "1".
      country = maps[NUM_DIFF_LENGTHS - i].get(prefix);
      if (country != null) {
        break;
      }
    }
    return country;
  }

  /**
   * Give it a phone number or prefix and it will find the longest match it can.
   * The matched prefix will be returned.
   * Null will be returned if no match or if the match belongs to no country.
   * 
   * @param numberRaw
   *          The number to match.
   * @return Matched prefix.
   */
  public static String matchPrefixCode(String numberRaw) {
    // Acts as the same cap as NUM_DIFF_LENGTHS; the index expression below assumes both are equal.
    int maxLength = 4;
    int maxLookup = numberRaw.length() > maxLength? maxLength : numberRaw.length();
    // number keeps the last candidate tried, so after a break it holds exactly the prefix that
    // matched.
    String country = null, number = null;
    for (int i = maxLookup; i > 0; i--) {    
      number = numberRaw.substring(0, i);
      // Same longest-first probe as matchPrefix. Example: "25798315" misses "2579" and hits "257"
      // (BI), so "257" is returned.
      country = maps[NUM_DIFF_LENGTHS - i].get(number);
      if (country != null) {
        break;
      }
    }
    // A "--" hit is turned into null even though a shorter prefix might map to a country. For
    // example "19263" hits "1926" and returns null rather than falling back to "1". A number with
    // no match at any length, such as "091623", also returns null.
    if (country == null || country.equals("--"))
      return null;
    else
      return number;
  }

  /**
   * Checks whether the given code of at most four digits is exactly one of
   * the known prefixes.
   * 
   * @param code
   *          The code to look up.
   * @return True if the code is a known prefix, false otherwise or if the
   *         code is null, empty or longer than four digits.
   */
  public static boolean matchCountryCode(String code) {
    // Null and empty input are rejected first; for empty input the index below would be
    // NUM_DIFF_LENGTHS, which is out of bounds.
    if(code == null || code.length() == 0) return false;
    // Codes longer than four characters cannot be in any map, and their index would be negative,
    // so they are rejected here.
    if (code.length() > 4)
      return false;
    else
      return maps[NUM_DIFF_LENGTHS - code.length()].containsKey(code);
  }

  /**
   * Tries to convert ISO 3166 codes to country names. Will return comma
   * seperated list.
   * 
   * @param codesRaw
   *          The ISO 3166 codes, possible to be in a comma seperated string.
   * @return Comma seperated list of names.
   */
  public static String toNames(String codesRaw) {

    // Each piece is passed to getCountry as it stands, with no trimming, so the input should not
    // have spaces after the commas. A value such as "GB,GG" gives two lookups.
    String[] codes = codesRaw.split(",");
    StringBuilder ret = new StringBuilder();

    int i = 0;
    for (String code : codes) {
      // The separator goes before every name except the first, so a single code produces no
      // separator.
      if (i != 0)
        ret.append(", ");
      // StringBuilder.append writes the text "null" when getCountry returns null for a code.
      ret.append(CountryISO3166Codes.getCountry(code));
      i++;
    }
    return ret.toString();
  }

  /**
   * Prints the result of matchCountryCode("659"), which is false under the current table, then
   * matchPrefixCode for each sample number. With the current table, "25798315" matches 257,
   * "9815231" matches 98, "888999" matches 888, and "19263" and "091623" match nothing.
   */
  public static void main(String[] args) throws InterruptedException {
    String[] tests = {"25798315", "9815231", "19263", "091623", 
        "888999"};
    // Waits three seconds before printing any results.
    Thread.sleep(3000);
    System.out.println(Country.matchCountryCode("659"));
    for (String number : tests) {
      // country holds the matched prefix, not a country code, since matchPrefixCode returns the
      // prefix.
      String country = Country.matchPrefixCode(number);
      if (country == null)
        System.out.println(number + " did not match any prefixes.");
      else
        System.out.println(number + " matched " + country + ".");
    }

  } // main

}
