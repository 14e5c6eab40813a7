package com.hp.mvisor.misc.config;

/**
 * A capture filter, as stored by the capture manager, with its session's state.
 */
public class FiltersDTO {
    private final String status;

    public FiltersDTO(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
