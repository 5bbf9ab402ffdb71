package kd.fi.fr.enums;

/**
 * Permission items checked by the bills, by their permission item ids.
 */
public enum PermissionItemEnum {
    ADD("47150e89000000ac"),
    QUERY("4715a0df000000ac");

    private final String id;

    PermissionItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
