/*
 * Stand-in for the finance base-data module (kd.fi.bd): the quotation of an exchange rate, stored
 * as bd_exrate_tree.quotation ("0" direct, "1" indirect). A direct rate gives local = original x
 * rate; an indirect rate gives local = original / rate.
 */
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum RateType {
    DIRECT_RATE("0", new Direct()),
    INDIRECT_RATE("1", new Indirect());

    private final String strValue;
    private final IRateCalculator calculator;

    RateType(String strValue, IRateCalculator calculator) {
        this.strValue = strValue;
        this.calculator = calculator;
    }

    /** The rate type of a stored value; null, blank and unknown values give DIRECT_RATE. */
    public static RateType getRateType(String strValue) {
        for (RateType type : values()) {
            if (type.strValue.equals(strValue)) {
                return type;
            }
        }
        return DIRECT_RATE;
    }

    public String getStrValue() {
        return strValue;
    }

    public IRateCalculator getRateCalculator() {
        return calculator;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static BigDecimal multiply(BigDecimal a, BigDecimal b, int scale) {
        return nz(a).multiply(nz(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
        if (nz(b).signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return nz(a).divide(b, scale, RoundingMode.HALF_UP);
    }

    /** local = original x rate. */
    private static final class Direct implements IRateCalculator {
        @Override
        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision) {
            return divide(locAmount, rate, precision);
        }

        @Override
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision) {
            return multiply(oriAmount, rate, precision);
        }

        @Override
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale) {
            return divide(locAmount, oriAmount, scale);
        }
    }

    /** local = original / rate. */
    private static final class Indirect implements IRateCalculator {
        @Override
        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision) {
            return multiply(locAmount, rate, precision);
        }

        @Override
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision) {
            return divide(oriAmount, rate, precision);
        }

        @Override
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale) {
            return divide(oriAmount, locAmount, scale);
        }
    }
}
