/*
 * Stand-in for the controller's node service: the end nodes it has learned.
 */
package com.hp.sdn.node;

import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.util.ip.IpAddress;

import java.util.Iterator;

public interface NodeService {

    Iterator<Node> getNodes();

    /**
     * @return the node with this address in this segment, or null
     */
    Node getNode(IpAddress ip, SegmentId segmentId);
}
