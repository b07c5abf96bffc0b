package com.privorix.development.utilities.numeric;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericUtility {

    /**
     * The whole-number part, digits only: "1,234.56" gives "1234".
     */
    public static String removeDecimalNumbers(String number) {
        int point = number.indexOf('.');
        String whole = (point >= 0) ? number.substring(0, point) : number;
        return whole.replaceAll("\\D", "");
    }

    /**
     * The number in the DecimalFormat pattern with the locale's symbols: "1234" in "######.00"
     * gives "1234.00".
     */
    public static String constructMonetaryStandard(String pattern, String number, Locale locale) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
        return format.format(Double.parseDouble(number));
    }
}
