package com.vmware.vapi.internal.dsig.json;

import java.math.BigDecimal;

/**
 * Canonical texts of values, so that the same value always gives the same text.
 */
public final class CanonicalizationUtil {

    private CanonicalizationUtil() {
    }

    /**
     * @return the double in scientific form: one digit before the point, at least one after it,
     *         no trailing zeros and a plain exponent, e.g. 1.5E1 for 15.0 and 0.0E0 for 0.0
     */
    public static String canonicalizeDouble(double value) {
        BigDecimal decimal = new BigDecimal(Double.toString(value)).stripTrailingZeros();
        String digits = decimal.unscaledValue().abs().toString();
        int exponent = decimal.precision() - decimal.scale() - 1;
        String fraction = digits.length() > 1 ? digits.substring(1) : "0";
        return (decimal.signum() < 0 ? "-" : "") + digits.charAt(0) + "." + fraction + "E" + exponent;
    }
}
