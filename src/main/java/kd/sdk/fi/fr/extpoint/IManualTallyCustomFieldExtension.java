package kd.sdk.fi.fr.extpoint;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Extension point of the manual tally bill's template import, for custom fields added to the
 * template and the bill.
 */
public interface IManualTallyCustomFieldExtension {
    /** The custom fields that cannot be imported into the bill entity; null or empty when all can. */
    List<String> validateOnImport(String billEntityNumber);

    /** Copies custom header fields from the template to the bill. */
    void copyHeadFieldsOnImport(DynamicObject tplObject, DynamicObject billObject);

    /** Copies custom entry fields from the template rows to the bill rows (same order). */
    void copyEntryFieldsOnImport(DynamicObjectCollection tplEntries, DynamicObjectCollection billEntries);
}
