package kd.fi.fr.utils;

import java.util.List;
import kd.bos.dataentity.resource.ResManager;

/**
 * Messages about custom fields that a template import cannot carry over.
 */
public class CustomFieldValidator {
    /** The tip naming the custom fields that are incompatible with the bill. */
    public static String buildImportErrorMessage(List<String> incompatibleFields) {
        String fields = String.join("、", incompatibleFields);
        return String.format(ResManager.loadKDString("模式单据存在与当前单据不兼容的自定义字段：%s，无法导入。",
                "CustomFieldValidator_0", "fi-fr-common"), fields);
    }
}
