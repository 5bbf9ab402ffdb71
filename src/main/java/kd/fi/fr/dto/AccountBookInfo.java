package kd.fi.fr.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The account book (gl_accountbook) of an org and book type, by their numbers; id 0 when there is
 * none.
 */
public class AccountBookInfo {
    private long id;
    private String enable;
    private Long bookTypeId = 0L;
    private Long accountTableId = 0L;

    public AccountBookInfo(String orgNumber, String bookTypeNumber) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,enable,bookstype,accounttable",
                new QFilter[] {new QFilter("org.number", "=", orgNumber), new QFilter("bookstype.number", "=", bookTypeNumber)});
        if (book != null) {
            id = book.getLong("id");
            enable = book.getBoolean("enable") ? "1" : "0";
            bookTypeId = book.getLong("bookstype_id");
            accountTableId = book.getLong("accounttable_id");
        }
    }

    public long getId() {
        return id;
    }

    /** "1" enabled, "0" disabled, null when there is no book. */
    public String getEnable() {
        return enable;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }
}
