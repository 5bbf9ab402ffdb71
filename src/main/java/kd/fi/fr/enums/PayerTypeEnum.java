package kd.fi.fr.enums;

/**
 * Kinds of payee of the pay bill, by the values of its combos payeetype and mutilpayeetype (the
 * entity the payee id belongs to).
 */
public enum PayerTypeEnum {
    /** An org with the bankroll function. */
    CASORG("bos_org"),
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    PAYER("er_payeer");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
