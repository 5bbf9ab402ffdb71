package kd.fi.fr.dto;

/**
 * A cash account (cas_accountcash) found for a payer.
 */
public class CasAccountDTO {
    private final Long id;

    public CasAccountDTO(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
