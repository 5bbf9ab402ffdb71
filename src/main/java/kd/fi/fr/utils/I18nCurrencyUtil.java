package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Display of amounts with their currency sign.
 */
public class I18nCurrencyUtil {
    /**
     * The sign followed by the amount with thousands separators, keeping the amount's scale
     * (¥1,234.50); zero shows two decimals (¥0.00).
     */
    public static String getI18nCurrencyDisplayName(String sign, BigDecimal amount) {
        BigDecimal value = amount == null || amount.signum() == 0 ? BigDecimal.ZERO.setScale(2) : amount;
        int scale = Math.max(value.scale(), 0);
        String pattern = scale == 0 ? "#,##0" : "#,##0." + "0".repeat(scale);
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return (sign == null ? "" : sign) + format.format(value);
    }
}
