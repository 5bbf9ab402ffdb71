package kd.fi.fr.dto;

/**
 * A bank account (bd_accountbanks) found for a payer: its id, bank and account number.
 */
public class BankAccountDTO {
    private Long id;
    private Long bank;
    private String accountNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBank() {
        return bank;
    }

    public void setBank(Long bank) {
        this.bank = bank;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
