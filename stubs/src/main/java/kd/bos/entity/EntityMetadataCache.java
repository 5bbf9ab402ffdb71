/*
 * Stand-in for the host platform: entity types by entity number, from the form metadata and the
 * data file.
 */
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
