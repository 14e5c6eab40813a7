/*
 * Pairs an external server type with its API key for JSON binding.
 */
package com.hp.mvisor.misc.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.hp.mvisor.common.admin.ExternalServerIntegration;

/**
 * An external server's API key; the list is stored as
 * {"externalServers":[{"serverType":...,"APIKey":...}]}.
 */
@JsonRootName("externalServer")
public class ExternalServerIntegrationDTO implements ExternalServerIntegration {
    @JsonProperty("serverType")
    private String serverType;
    @JsonProperty("APIKey")
    private String apiKey;

    /**
     * Lets Jackson create an instance before filling the fields by reflection, while other code
     * must supply both values.
     */
    private ExternalServerIntegrationDTO() {
    }

    public ExternalServerIntegrationDTO(String serverType, String apiKey) {
        this.serverType = serverType;
        this.apiKey = apiKey;
    }

    @Override
    public String serverType() {
        return serverType;
    }

    @Override
    public String apiKey() {
        return apiKey;
    }

    /**
     * Only the key can be replaced after construction; the server type stays as first set.
     */
    public void apiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
