/*
 * Normalizes a dialed phone number to national form for a chosen country calling prefix, checks
 * number length, and keeps a country table for lookups. The static helpers share no state:
 * cleanNumber removes an international access code or '+', then the country prefix and separators.
 * It removes leading zeros except for a few prefixes and applies rewrites for Russia and Mexico.
 * The instance side keeps a single list, which init_countries builds through add_country.
 * init_countries must run before the three getCountryBy methods, which scan that list in insertion
 * order and return the first match or null.
 */
package com.GG.IntCalls.Utils;

import android.content.Context;

import java.util.ArrayList;

public class PhoneUtil {
	/**
	 * Holds every country row in the order add_country appended it. It stays null until
	 * init_countries runs, and that order decides which row each first-match lookup returns.
	 */
	private ArrayList<CountryCode> _countryCodes;

    /**
     * Also the upper bound of the default range in isLegalLength, so changing it changes which
     * numbers pass for every prefix except 43, 39 and 376.
     */
    public static int getMaxLength(){
        return 13;
    }

    /**
     * Checks only the length of the string as given, so any non-digit characters count toward it,
     * and the prefix is matched on the raw leading characters. All bounds are inclusive. For
     * example "391234567" has 9 characters and falls in 8..14, so it is legal, while "4412345" has
     * 7 characters, uses the default 10..13 range and fails.
     */
    public static boolean isLegalLength(String phone){
        //Rules for austrian, italian and andorran numbers
        if (phone.startsWith("43")){
            return (phone.length()>=6 && phone.length()<=15);
        }
        if (phone.startsWith("39")){
            return (phone.length()>=8 && phone.length()<=14);
        }
        if (phone.startsWith("376")){
            return (phone.length()>=9 && phone.length()<=11);
        }
        // Every other leading sequence uses this range, for example a 10-character "4477009001"
        // passes and a 14-character string fails.
        return (phone.length()>=10 && phone.length()<=getMaxLength());
    }

    /**
     * Both pNumber and prefix must be non-null, because startsWith and equals are called on them;
     * context is used only when prefix is "52". An empty number passes every step untouched and
     * comes back as "". Trace for "+39 06 1234" with prefix "39": the '+' is dropped, giving "39
     * 06 1234", then the prefix is removed, giving " 06 1234". Removing non-digits gives "061234",
     * and that zero stays because Italy keeps leading zeros.
     */
    public static String cleanNumber(String pNumber, String prefix, Context context){
        String sanitizedNumber=pNumber;

        if (pNumber.startsWith("+7")) sanitizedNumber=pNumber.substring("+7".length());

        // Only one access code is removed, and "00" is tested first. For example "0044 7700
        // 900123" with prefix "44" becomes "44 7700 900123", then " 7700 900123" after the prefix
        // step, and finally "7700900123".
        if (pNumber.startsWith("00"))sanitizedNumber=pNumber.substring("00".length());
        else if (pNumber.startsWith("011")){
            // For prefix "20" a number longer than 11 characters keeps its "011", so the prefix
            // step below does nothing. Its leading 0 is then removed by removeLeadingZeros, since
            // 20 is not in the keep-zeros list.
            if (pNumber.length() > 11){ //complete IN+CC+NSN
                if(prefix.equals("20")) sanitizedNumber=pNumber;
                else                    sanitizedNumber=pNumber.substring("011".length());
            }
            else sanitizedNumber=pNumber.substring("011".length());
        }
        else if (pNumber.startsWith("+"))sanitizedNumber=pNumber.substring("+".length());

        // The length comparison means the country prefix is removed only after an access code or
        // '+' was stripped, so a national number that merely begins with the same digits is left
        // alone. The match runs before non-digits are removed, so a space or dash between '+' and
        // the country code stops this step.
        if (sanitizedNumber.length()<pNumber.length() && sanitizedNumber.startsWith(prefix)) sanitizedNumber=sanitizedNumber.substring(prefix.length());
        // From here on the value holds ASCII digits only, which the later length and prefix tests
        // rely on.
        sanitizedNumber=removeNonDigits(sanitizedNumber);

        // For prefix 7, an 11-digit number starting with 8 loses that digit, for example
        // "89161234567" becomes "9161234567". Numbers of other lengths keep their 8.
        if(prefix.equals("7") &&  sanitizedNumber.length() == 11 && sanitizedNumber.startsWith("8")) {
            sanitizedNumber = sanitizedNumber.substring(1);
        }
        // prefisso a 3 cifre nel caso di cellulari Messicani
        if (prefix.equals("52")) {
            // The stored value is read with an empty default. When it is empty or shorter than 5
            // characters, the area-code step below is skipped.
            String datoSipyUser = new DB(context).getString(Prefs.KEY_SIPY_USER, "");
                 // A 13-digit number starting with 044 or 045 becomes "1" plus its last 10 digits,
                 // so "0445512345678" gives "15512345678". In the else branch a 12-digit number
                 // starting with 01 keeps only its last 10 digits, so "015512345678" gives
                 // "5512345678".
                 if (sanitizedNumber.length() == 13 && (sanitizedNumber.startsWith("044") || sanitizedNumber.startsWith("045"))) sanitizedNumber = "1" + sanitizedNumber.substring(sanitizedNumber.length() - 10);
            else if (sanitizedNumber.length() == 12 && sanitizedNumber.startsWith("01"))                                             sanitizedNumber = sanitizedNumber.substring(sanitizedNumber.length() - 10);
            // A 7 or 8 digit local number gets the area code from the stored value, taken from
            // index 2. For stored values starting 5281, 5255 or 5233 two digits are taken,
            // otherwise three. For example, stored "5255..." and "12345678" give "5512345678". With
            // no stored value yet (as on registration) the number is left as it is.
            if ((sanitizedNumber.length()==7 || sanitizedNumber.length()==8) && datoSipyUser.length() >= 5){
                     if (datoSipyUser.startsWith("5281") || datoSipyUser.startsWith("5255") ||  datoSipyUser.startsWith("5233")) sanitizedNumber = datoSipyUser.substring(2, 4) + sanitizedNumber;
                else sanitizedNumber = datoSipyUser.substring(2, 5) + sanitizedNumber;
            }
        }

        boolean ITALY         = prefix.equals("39");
        // Tested on the digits-only value, so for prefix 7 leading zeros survive only when the
        // number starts with "01"; any other zeros are removed.
        boolean RUSSIA_NATIONAL  = (prefix.equals("7") && sanitizedNumber.startsWith("01"));
        boolean CONGO         = prefix.equals("242");
        boolean MEXICO        = prefix.equals("52");
        // Numbers for these prefixes keep their leading zeros, for example the Italian "061234"
        // stays as it is. Every other prefix loses them in the next step.
        boolean KEEP_LEADING_ZEROS = ITALY || RUSSIA_NATIONAL || CONGO || MEXICO ;
        boolean DA_RIMUOVERE;

        // For example "07700900123" with prefix "44" becomes "7700900123", and a number made only
        // of zeros becomes "".
        if (!KEEP_LEADING_ZEROS) sanitizedNumber=removeLeadingZeros(sanitizedNumber);

        // DA_RIMUOVERE is set when the digits are long enough that they may still start with the
        // country code. For prefix 7 it is never set. For 45 and 47 it needs more than 9 digits,
        // for other two-digit prefixes more than 10, and for all other prefix lengths more than 9.
        if (!prefix.equals("7")){
             if (prefix.length()==2) {
                        if (prefix.equals("45")|| prefix.equals("47")) DA_RIMUOVERE = (sanitizedNumber.length() > 9);
                                                                  else DA_RIMUOVERE = (sanitizedNumber.length() > 10);
                     }
                else            DA_RIMUOVERE = (sanitizedNumber.length() > 9);
        }
        else   DA_RIMUOVERE = false;

        if (DA_RIMUOVERE){
            // At most one copy of the prefix is removed. With prefix "44", "447700900123" (12
            // digits) becomes "7700900123". With prefix "1", "12125550123" becomes "2125550123",
            // while "2125550123" starts with 2 and is returned unchanged.
            if (sanitizedNumber.substring(0,prefix.length()).equals(prefix)) {
                sanitizedNumber=sanitizedNumber.substring(prefix.length());
            }
        }
        return sanitizedNumber;
	}

    /**
     * Removes one character per pass until the first character is not '0'. An all-zero input
     * becomes "", and an empty input is returned as is.
     */
    public static String removeLeadingZeros(String pNumber){
        String sanitizedNumber=pNumber;
        while(sanitizedNumber.startsWith("0")){
            sanitizedNumber=sanitizedNumber.substring(1,sanitizedNumber.length());
        }
        return  sanitizedNumber;
    }

    public static String removeNonDigits(String pNumber){
        // Without the UNICODE_CHARACTER_CLASS flag, Java's \d matches only ASCII 0-9. For example
        // "+39 (06) 123-4" becomes "39061234".
        return pNumber.replaceAll("[^\\d]", ""); //removes all non digits
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes to this list also change
     * what the lookups see. It returns null before init_countries has run.
     */
    public ArrayList<CountryCode> getCountryCodes(){
        return _countryCodes;
    }

    /**
     * Names are compared exactly and case-sensitively, and the first row in list order wins. For
     * example "China" returns the row added with 460, not the later one with 461, and "India"
     * skips the "INDIA" row and returns the row added with 404.
     */
    public CountryCode getCountryByName(String pName){
        for (int i = 0 ; i < _countryCodes.size() ; i++) {
            CountryCode country = _countryCodes.get(i) ;
            if (country.getCountryName().contentEquals(pName)){
                return country;
            }
        }
        return null;
    }

    /**
     * Compares the mcc stored in each row and returns the first hit. For example 461 finds the
     * second China row, and 999 returns the Falkland Islands row, the first of three rows added
     * with that value.
     */
    public CountryCode getCountryByMCC(int pMCC){
        for (int i = 0 ; i < _countryCodes.size() ; i++) {
            CountryCode country = _countryCodes.get(i) ;
            if (country.getMcc() == pMCC){
                return country;
            }
        }
        return null;
    }

    /**
     * pPrefix must be non-null, because contentEquals throws on null. The scan stops at the first
     * match in insertion order, so the order rows are added in init_countries decides which row
     * wins when several share a prefix.
     */
    public CountryCode getCountryByPrefix(String pPrefix){
        for (int i = 0 ; i < _countryCodes.size() ; i++) {
            CountryCode country = _countryCodes.get(i) ;
            if (country.getPrefix().contentEquals(pPrefix)){
                return country;
            }
        }
        return null;
    }


    /**
     * Appends without checking for duplicates and needs the list that init_countries creates, so a
     * call made before init_countries has nothing to add to.
     */
    public void add_country(String CountryName, String iso, int telpref, int mcc , int show) {
        CountryCode country = new CountryCode(CountryName, iso, telpref, mcc , show);
        _countryCodes.add(country);
    }

	/**
	 * Builds a new list on every call, which discards all earlier rows, including any added
	 * through add_country from outside. Row order matters to the first-match lookups: the extra
	 * rows given 0 for show add further mcc values for a prefix already in the table.
	 */
	public void init_countries(){
        _countryCodes = new ArrayList<CountryCode>();

        // Visible rows pass this variable; the extra rows pass a literal 0 instead.
        int show = 1;
        add_country ("Afghanistan"                  , "AF",  93 , 412 ,show);
        add_country ("Albania"                      , "AL", 355 , 276 ,show);
        add_country ("Algeria"                      , "DZ", 213 , 603 ,show);
        add_country ("American Samoa"               , "AS",1684 , 544 ,show);
        add_country ("Andorra"                      , "AD", 376 , 213 ,show);
        add_country ("Angola"                       , "AO", 244 , 631 ,show);
        add_country ("Anguilla"                     , "AI",1264 , 365 ,show);
        add_country ("Antigua and Barbuda"          , "AG",1268 , 344 ,show);
        add_country ("Argentina"                    , "AR",  54 , 722 ,show);
        add_country ("Armenia"                      , "AM", 374 , 283 ,show);
        add_country ("Aruba"                        , "AW", 297 , 363 ,show);
        add_country ("Australia"                    , "AU",  61 , 505 ,show);
        add_country ("Austria"                      , "AT",  43 , 232 ,show);
        add_country ("Azerbaijan"                   , "AZ", 994 , 400 ,show);
        add_country ("Bahamas"                      , "BS",1242 , 364 ,show);
        add_country ("Bahrain"                      , "BH", 973 , 426 ,show);
        add_country ("Bangladesh"                   , "BD", 880 , 470 ,show);
        add_country ("Barbados"                     , "BB",1246 , 342 ,show);
        add_country ("Belarus"                      , "BY", 375 , 257 ,show);
        add_country ("Belgium"                      , "BE",  32 , 206 ,show);
        add_country ("Belize"                       , "BZ", 501 , 702 ,show);
        add_country ("Benin"                        , "BJ", 229 , 616 ,show);
        add_country ("Bermuda"                      , "BM",1441 , 350 ,show);
        add_country ("Bhutan"                       , "bt", 975 , 402 ,show);
        add_country ("Bolivia"                      , "BO", 591 , 736 ,show);
        add_country ("Bosnia and Herzegovina"       , "BA", 387 , 218 ,show);
        add_country ("Botswana"                     , "BW", 267 , 652 ,show);
        add_country ("Brazil"                       , "BR",  55 , 724 ,show);
        add_country ("British Virgin Islands"       , "VG",1284 , 348 ,show);
        add_country ("Brunei"                       , "bn", 673 , 528 ,show);
        add_country ("Bulgaria"                     , "BG", 359 , 284 ,show);
        add_country ("Burkina Faso"                 , "BF", 226 , 613 ,show);
        add_country ("Burma (Myanmar)"              , "mm",  95 , 414 ,show);
        add_country ("Burundi"                      , "BI", 257 , 642 ,show);
        add_country ("Cambodia"                     , "KH", 855 , 456 ,show);
        add_country ("Cameroon"                     , "CM", 237 , 624 ,show);
        add_country ("Canada"                       , "CA",   1 , 302 ,show);
        add_country ("Cape Verde"                   , "CV", 238 , 625 ,show);
        add_country ("Cayman Islands"               , "KY",1345 , 346 ,show);
        add_country ("Central African Republic"     , "cf", 236 , 623 ,show);
        add_country ("Chad"                         , "TD", 235 , 622 ,show);
        add_country ("Chile"                        , "CL",  56 , 730 ,show);
        add_country ("China"                        , "CN",  86 , 460 ,show);
        // A second China row that differs only in mcc and show; getCountryByName("China") reaches
        // the row above first.
        add_country ("China"                        , "CN",  86 , 461 ,0   );
        add_country ("Colombia"                     , "CO",  57 , 732 ,show);
        add_country ("Comoros"                      , "KM", 269 , 654 ,show);
        add_country ("Cook Islands"                 , "CK", 682 , 548 ,show);
        add_country ("Costa Rica"                   , "CR", 506 , 712 ,show);
        add_country ("Croatia"                      , "HR", 385 , 219 ,show);
        add_country ("Cuba"                         , "CU",  53 , 368 ,show);
        add_country ("Cyprus"                       , "CY", 357 , 280 ,show);
        add_country ("Czech Republic"               , "CZ", 420 , 230 ,show);
        add_country ("Democratic Republic of the Congo", "cd", 243 , 630 ,show);
        add_country ("Denmark"                      , "DK",  45 , 238 ,show);
        add_country ("Djibouti"                     , "DJ", 253 , 638 ,show);
        add_country ("Dominica"                     , "DM",1767 , 366 ,show);
        add_country ("Dominican Republic"           , "DO",1809 , 370 ,show);
        add_country ("Ecuador"                      , "EC", 593 , 740 ,show);
        add_country ("Egypt"                        , "EG",  20 , 602 ,show);
        add_country ("El Salvador"                  , "SV", 503 , 706 ,show);
        add_country ("Equatorial Guinea"            , "GQ", 240 , 627 ,show);
        add_country ("Eritrea"                      , "er", 291 , 657 ,show);
        add_country ("Estonia"                      , "EE", 372 , 248 ,show);
        add_country ("Ethiopia"                     , "ET", 251 , 636 ,show);
        add_country ("Falkland Islands"             , "fk", 500 , 999 ,show);
        add_country ("Faroe Islands"                , "FO", 298 , 288 ,show);
        add_country ("Fiji"                         , "FJ", 679 , 542 ,show);
        add_country ("Finland"                      , "FI", 358 , 244 ,show);
        add_country ("France"                       , "FR",  33 , 208 ,show);
        add_country ("French Polynesia"             , "PF", 689 , 547 ,show);
        add_country ("Gabon"                        , "ga", 241 , 628 ,show);
        add_country ("Gambia"                       , "GM", 220 , 607 ,show);
        add_country ("Georgia"                      , "GE", 995 , 282 ,show);
        add_country ("Germany"                      , "DE",  49 , 262 ,show);
        add_country ("Ghana"                        , "GH", 233 , 620 ,show);
        add_country ("Gibraltar"                    , "GI", 350 , 266 ,show);
        add_country ("Greece"                       , "GR",  30 , 202 ,show);
        add_country ("Greenland"                    , "GL", 299 , 290 ,show);
        add_country ("Grenada"                      , "GD",1473 , 352 ,show);
        add_country ("Guatemala"                    , "GT", 502 , 704 ,show);
        add_country ("Guinea"                       , "gn", 224 , 611 ,show);
        add_country ("Guinea-Bissau"                , "gw", 245 , 632 ,show);
        add_country ("Guyana"                       , "GY", 592 , 738 ,show);
        add_country ("Haiti"                        , "HT", 509 , 372 ,show);
        add_country ("Holy See (Vatican City)"      , "VA",  39 , 225 ,show);
        add_country ("Honduras"                     , "HN", 504 , 708 ,show);
        add_country ("Hong Kong"                    , "HK", 852 , 454 ,show);
        add_country ("Hungary"                      , "HU",  36 , 216 ,show);
        // Written in capitals and added before the "India" rows, so a case-sensitive name lookup
        // for "India" does not match it.
        add_country ("INDIA"                        , "IN",  91 , 406 ,0   );
        add_country ("Iceland"                      , "IS", 354 , 274 ,show);
        add_country ("India"                        , "IN",  91 , 404 ,show);
        add_country ("India"                        , "IN",  91 , 405 ,0   );
        add_country ("Indonesia"                    , "ID",  62 , 510 ,show);
        add_country ("Iran"                         , "IR",  98 , 432 ,show);
        add_country ("Iraq"                         , "IQ", 964 , 418 ,show);
        add_country ("Ireland"                      , "IE", 353 , 272 ,show);
        add_country ("Israel"                       , "IL", 972 , 425 ,show);
        add_country ("Italy"                        , "IT",  39 , 222 ,show);
        add_country ("Ivory Coast"                  , "CI", 225 , 612 ,show);
        add_country ("Jamaica"                      , "JM",1876 , 338 ,show);
        add_country ("Japan"                        , "JP",  81 , 440 ,show);
        add_country ("Japan"                        , "JP",  81 , 441 ,0   );
        add_country ("Jordan"                       , "JO", 962 , 416 ,show);
        add_country ("Kazakhstan"                   , "KZ",  77 , 401 ,show);
        add_country ("Kenya"                        , "KE", 254 , 639 ,show);
        add_country ("Kiribati"                     , "ki", 686 , 545 ,show);
        add_country ("Kuwait"                       , "KW", 965 , 419 ,show);
        add_country ("Kyrgyzstan"                   , "KG", 996 , 437 ,show);
        add_country ("Laos"                         , "LA", 856 , 457 ,show);
        add_country ("Latvia"                       , "LV", 371 , 247 ,show);
        add_country ("Lebanon"                      , "LB", 961 , 415 ,show);
        add_country ("Lesotho"                      , "LS", 266 , 651 ,show);
        add_country ("Liberia"                      , "LR", 231 , 618 ,show);
        add_country ("Libya"                        , "ly", 218 , 606 ,show);
        add_country ("Liechtenstein"                , "LI", 423 , 295 ,show);
        add_country ("Lithuania"                    , "LT", 370 , 246 ,show);
        add_country ("Luxembourg"                   , "LU", 352 , 270 ,show);
        add_country ("Macau"                        , "MO", 853 , 455 ,show);
        add_country ("Macedonia"                    , "MK", 389 , 294 ,show);
        add_country ("Madagascar"                   , "MG", 261 , 646 ,show);
        add_country ("Malawi"                       , "MW", 265 , 650 ,show);
        add_country ("Malaysia"                     , "MY",  60 , 502 ,show);
        add_country ("Maldives"                     , "MV", 960 , 472 ,show);
        add_country ("Mali"                         , "ML", 223 , 610 ,show);
        add_country ("Malta"                        , "MT", 356 , 278 ,show);
        add_country ("Marshall Islands"             , "MH", 692 , 551 ,show);
        add_country ("Mauritania"                   , "MR", 222 , 609 ,show);
        add_country ("Mauritius"                    , "MU", 230 , 617 ,show);
        add_country ("Mexico"                       , "MX",  52 , 334 ,show);
        add_country ("Micronesia"                   , "fm", 691 , 550 ,show);
        add_country ("Moldova"                      , "MD", 373 , 259 ,show);
        add_country ("Monaco"                       , "MC", 377 , 212 ,show);
        add_country ("Mongolia"                     , "MN", 976 , 428 ,show);
        add_country ("Montenegro"                   , "ME", 382 , 297 ,show);
        add_country ("Morocco"                      , "MA", 212 , 604 ,show);
        add_country ("Mozambique"                   , "MZ", 258 , 643 ,show);
        add_country ("Namibia"                      , "NA", 264 , 649 ,show);
        add_country ("Nauru"                        , "nr", 674 , 536 ,show);
        add_country ("Nepal"                        , "NP", 977 , 429 ,show);
        add_country ("Netherlands"                  , "NL",  31 , 204 ,show);
        add_country ("Netherlands Antilles"         , "AN", 599 , 362 ,show);
        add_country ("New Zealand"                  , "NZ",  64 , 530 ,show);
        add_country ("Nicaragua"                    , "NI", 505 , 710 ,show);
        add_country ("Niger"                        , "NE", 227 , 614 ,show);
        add_country ("Nigeria"                      , "NG", 234 , 621 ,show);
        add_country ("Niue"                         , "nu", 683 , 555 ,show);
        add_country ("North Korea"                  , "kp", 850 , 467 ,show);
        add_country ("Norway"                       , "NO",  47 , 242 ,show);
        add_country ("Oman"                         , "OM", 968 , 422 ,show);
        add_country ("Pakistan"                     , "PK",  92 , 410 ,show);
        add_country ("Palau"                        , "pw", 680 , 552 ,show);
        add_country ("Palestinian Authority"        , "PS", 970 , 999 ,show);
        add_country ("Panama"                       , "PA", 507 , 714 ,show);
        add_country ("Papua New Guinea"             , "PG", 675 , 537 ,show);
        add_country ("Paraguay"                     , "PY", 595 , 744 ,show);
        add_country ("Peru"                         , "PE",  51 , 716 ,show);
        add_country ("Philippines"                  , "PH",  63 , 515 ,show);
        add_country ("Pitcairn Islands"             , "pn", 870 , 999 ,show);
        add_country ("Poland"                       , "PL",  48 , 260 ,show);
        add_country ("Portugal"                     , "PT", 351 , 268 ,show);
        add_country ("Puerto Rico"                  , "PR",   1 , 330 ,show);
        add_country ("Qatar"                        , "QA", 974 , 427 ,show);
        add_country ("Republic of the Congo"        , "cg", 242 , 629 ,show);
        add_country ("Romania"                      , "RO",  40 , 226 ,show);
        add_country ("Russia"                       , "RU",   7 , 250 ,show);
        add_country ("Rwanda"                       , "RW", 250 , 635 ,show);
        add_country ("Saint Kitts and Nevis"        , "KN",1869 , 356 ,show);
        add_country ("Saint Lucia"                  , "LC",1758 , 358 ,show);
        add_country ("Saint Pierre and Miquelon"    , "pm", 508 , 308 ,show);
        add_country ("Saint Vincent and the Grenadines", "vc", 1784 , 360 ,show);
        add_country ("Samoa"                        , "WS", 685 , 549 ,show);
        add_country ("San Marino"                   , "sm", 378 , 292 ,show);
        add_country ("Sao Tome and Principe"        , "st", 239 , 626 ,show);
        add_country ("Saudi Arabia"                 , "SA", 966 , 420 ,show);
        add_country ("Senegal"                      , "SN", 221 , 608 ,show);
        add_country ("Serbia"                       , "RS", 381 , 220 ,show);
        add_country ("Seychelles"                   , "SC", 248 , 633 ,show);
        add_country ("Sierra Leone"                 , "SL", 232 , 619 ,show);
        add_country ("Singapore"                    , "SG",  65 , 525 ,show);
        add_country ("Slovakia"                     , "SK", 421 , 231 ,show);
        add_country ("Slovenia"                     , "SI", 386 , 293 ,show);
        add_country ("Solomon Islands"              , "sb", 677 , 540 ,show);
        add_country ("Somalia"                      , "so", 252 , 637 ,show);
        add_country ("South Africa"                 , "ZA",  27 , 655 ,show);
        add_country ("South Korea"                  , "kr",  82 , 450 ,show);
        add_country ("Spain"                        , "ES",  34 , 214 ,show);
        add_country ("Sri Lanka"                    , "LK",  94 , 413 ,show);
        add_country ("Sudan"                        , "SD", 249 , 634 ,show);
        add_country ("Suriname"                     , "SR", 597 , 746 ,show);
        add_country ("Swaziland"                    , "SZ", 268 , 653 ,show);
        add_country ("Sweden"                       , "SE",  46 , 240 ,show);
        add_country ("Switzerland"                  , "CH",  41 , 228 ,show);
        add_country ("Syria"                        , "SY", 963 , 417 ,show);
        add_country ("Taiwan"                       , "TW", 886 , 466 ,show);
        add_country ("Tajikistan"                   , "TJ", 992 , 436 ,show);
        add_country ("Tanzania"                     , "TZ", 255 , 640 ,show);
        add_country ("Thailand"                     , "TH",  66 , 520 ,show);
        add_country ("Timor-Leste"                  , "tl", 670 , 514 ,show);
        add_country ("Togo"                         , "TG", 228 , 615 ,show);
        add_country ("Tonga"                        , "to", 676 , 539 ,show);
        add_country ("Trinidad and Tobago"          , "TT",1868 , 374 ,show);
        add_country ("Tunisia"                      , "TN", 216 , 605 ,show);
        add_country ("Turkey"                       , "TR",  90 , 286 ,show);
        add_country ("Turkmenistan"                 , "TM", 993 , 438 ,show);
        add_country ("Turks and Caicos Islands"     , "tc",1649 , 376 ,show);
        add_country ("Tuvalu"                       , "tv", 688 , 553 ,show);
        add_country ("US Virgin Islands"            , "VI",1340 , 332 ,show);
        add_country ("Uganda"                       , "UG", 256 , 641 ,show);
        add_country ("Ukraine"                      , "UA", 380 , 255 ,show);
        add_country ("United Arab Emirates"         , "AE", 971 , 424 ,show);
        add_country ("United Arab Emirates"         , "AE", 971 , 430 ,0   );
        add_country ("United Arab Emirates"         , "AE", 971 , 431 ,0   );
        add_country ("United Kingdom"               , "GB",  44 , 234 ,show);
        add_country ("United Kingdom"               , "GB",  44 , 235 ,0   );
        // Six United States rows share one prefix and differ in mcc; only this first one is passed
        // show as 1.
        add_country ("United States"                , "US",   1 , 310 ,show);
        add_country ("United States"                , "US",   1 , 311 ,0   );
        add_country ("United States"                , "US",   1 , 316 ,0   );
        add_country ("United States"                , "US",   1 , 312 ,0   );
        add_country ("United States"                , "US",   1 , 313 ,0   );
        add_country ("United States"                , "US",   1 , 314 ,0   );
        add_country ("Uruguay"                      , "UY", 598 , 748 ,show);
        add_country ("Uzbekistan"                   , "UZ", 998 , 434 ,show);
        add_country ("Vanuatu"                      , "VU", 678 , 541 ,show);
        add_country ("Venezuela"                    , "VE",  58 , 734 ,show);
        add_country ("Vietnam"                      , "vn",  84 , 452 ,show);
        add_country ("Wallis and Futuna"            , "WF", 681 , 543 ,show);
        add_country ("Yemen"                        , "YE", 967 , 421 ,show);
        add_country ("Zambia"                       , "ZM", 260 , 645 ,show);
        // The last row; rows are added in roughly alphabetical order, but lookups depend on the
        // real order of calls, not on the sort.
        add_country ("Zimbabwe"                     , "ZW", 263 , 648 ,show);
    }

}
