/*
 * Stand-in for the host platform: the field of a base data code met during import.
 */
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String fieldKey;

    public BasedataItem(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
