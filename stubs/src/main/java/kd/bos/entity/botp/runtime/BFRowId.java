/*
 * Stand-in for the host platform: the id of a bill row in a BOTP link.
 */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final String entity;
    private final Long billId;

    public BFRowId(String entity, Long billId) {
        this.entity = entity;
        this.billId = billId;
    }

    public String getEntity() {
        return entity;
    }

    public Long getBillId() {
        return billId;
    }
}
