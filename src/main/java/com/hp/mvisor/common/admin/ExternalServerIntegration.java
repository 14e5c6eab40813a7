package com.hp.mvisor.common.admin;

/**
 * The API key an external server posts with.
 */
public interface ExternalServerIntegration {

    String serverType();

    String apiKey();
}
