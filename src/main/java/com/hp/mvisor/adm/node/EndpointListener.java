package com.hp.mvisor.adm.node;

import com.hp.mvisor.misc.endpoint.EndpointEvent;

/**
 * Told when an endpoint device is added to, or removed from, its user.
 */
public interface EndpointListener {

    void endpointAdded(EndpointEvent event);
}
