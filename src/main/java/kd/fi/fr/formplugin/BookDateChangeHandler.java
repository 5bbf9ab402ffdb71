package kd.fi.fr.formplugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What to do with a tally row whose account is re-mapped after the book date changes.
 */
@FunctionalInterface
public interface BookDateChangeHandler {
    void changeAccount(DynamicObject newAccount, DynamicObject hisAccount, int rowIndex);
}
