package kd.fi.fr.enums;

/**
 * Bill statuses, as stored in the bills' billstatus combo.
 */
public enum BillStatusEnum {
    DRAFT_STATUS("A"),
    COMITTED_STATUS("B"),
    INREVIEW_STATUS("C"),
    PASS_STATUS("D"),
    UNPASS_STATUS("E"),
    DISCARD_STATUS("F"),
    PAYED_STATUS("G");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
