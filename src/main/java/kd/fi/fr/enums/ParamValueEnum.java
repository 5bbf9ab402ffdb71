package kd.fi.fr.enums;

/**
 * Parameter codes of a business type (er_bizitem paramentry).
 */
public enum ParamValueEnum {
    /** The business type links request bills (association rows of the pay bill). */
    KD_0002("KD_0002");

    private final String code;

    ParamValueEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
