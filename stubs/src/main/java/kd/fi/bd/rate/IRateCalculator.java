/*
 * Stand-in for the finance base-data module (kd.fi.bd): converts between original and local
 * amounts with a rate of one rate type, rounding HALF_UP to the precision (scale) passed. A zero
 * divisor gives zero.
 */
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {
    /** The original amount of a local amount. */
    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision);

    /** The local amount of an original amount. */
    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision);

    /** The rate that turns the original amount into the local amount. */
    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int scale);
}
