package kd.fi.fr.enums;

/**
 * Request bill types, by the value of the requestbilltype combo on each bill entity, with the form
 * that shows a bill of that type.
 */
public enum RequestBillTypeEnum {
    REIMPAYBILL("1", "fr_glreim_paybill", "fr_glreim_paybill"),
    SALARYREQUEST("2", "fr_glreim_paybill", "fr_glreim_paybill"),
    INSURANCEREQUEST("3", "fr_glreim_paybill", "fr_glreim_paybill"),
    REIMRECBILL("1", "fr_glreim_recbill", "fr_glreim_recbill"),
    SALARYRECBILL("2", "fr_glreim_recbill", "fr_glreim_recbill"),
    INSURANCERECBILL("3", "fr_glreim_recbill", "fr_glreim_recbill");

    private final String value;
    private final String billEntity;
    private final String formId;

    RequestBillTypeEnum(String value, String billEntity, String formId) {
        this.value = value;
        this.billEntity = billEntity;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    /** The type of that combo value on that bill entity, or null. */
    public static RequestBillTypeEnum getTypeByVal(String value, String billEntity) {
        for (RequestBillTypeEnum type : values()) {
            if (type.value.equals(value) && type.billEntity.equals(billEntity)) {
                return type;
            }
        }
        return null;
    }
}
