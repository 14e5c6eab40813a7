/*
 * Stand-in for the SDN controller that hosts this application: it does the component
 * runtime's part and no more. It creates the data store, a system information service
 * (this machine as leader), a node service holding the nodes it is given, and the event log
 * and admin managers; binds each reference through its bind method and calls activate, by
 * reflection as the runtime does; close() deactivates them in reverse order.
 *
 * Settings (system properties): mvisor.db.url (JDBC URL of the database, default
 * jdbc:h2:./data/mvisor) and mvisor.controller.address (this controller's address, default
 * 127.0.0.1).
 */
package standin;

import com.hp.mvisor.adm.admin.impl.AdminManager;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.adm.service.impl.EventLogManager;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.dao.impl.MvDataStoreManager;
import com.hp.mvisor.dao.impl.MvQueryManager;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ip.IpAddress;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ControllerHost implements AutoCloseable {

    /**
     * The node service: the end nodes the controller has learned, given by add().
     */
    public static final class Nodes implements NodeService {
        private final List<Node> nodes = new CopyOnWriteArrayList<>();

        public void add(Node node) {
            nodes.add(node);
        }

        @Override
        public Iterator<Node> getNodes() {
            return nodes.iterator();
        }

        @Override
        public Node getNode(IpAddress ip, SegmentId segmentId) {
            for (Node n : nodes) {
                if (n.ip().equals(ip) && n.segmentId().equals(segmentId)) {
                    return n;
                }
            }
            return null;
        }
    }

    public final MvDataStoreManager dataStore = new MvDataStoreManager();
    public final MvQueryManager queries = new MvQueryManager();
    public final Nodes nodes = new Nodes();
    public final EventLogManager eventLogManager = new EventLogManager();
    public final AdminManager adminManager = new AdminManager();

    public ControllerHost(String dbUrl, String controllerAddress) throws Exception {
        IpAddress address = IpAddress.valueOf(controllerAddress);
        SystemInformation self = new SystemInformation() {
            @Override
            public Role role() {
                return Role.LEADER;
            }

            @Override
            public IpAddress address() {
                return address;
            }
        };
        SystemInformationService systems = () -> List.of(self);

        call(dataStore, "activate", Map.class, Map.of(MvDataStoreManager.DB_URL, dbUrl));

        call(eventLogManager, "bindMvDataStoreService", MvDataStoreService.class, dataStore);
        call(eventLogManager, "bindMvQueryService", MvQueryService.class, queries);
        call(eventLogManager, "activate", null, null);

        call(adminManager, "bindMvDataStoreService", MvDataStoreService.class, dataStore);
        call(adminManager, "bindMvQueryService", MvQueryService.class, queries);
        call(adminManager, "bindEventService", EventService.class, eventLogManager);
        call(adminManager, "bindSystemInformationService", SystemInformationService.class, systems);
        call(adminManager, "bindNodeService", NodeService.class, nodes);
        call(adminManager, "activate", Map.class, Map.of());
    }

    @Override
    public void close() throws Exception {
        call(adminManager, "deactivate", null, null);
        call(eventLogManager, "deactivate", null, null);
        call(dataStore, "deactivate", null, null);
    }

    private static void call(Object component, String method, Class<?> type, Object arg) throws Exception {
        Method m = type == null ? component.getClass().getDeclaredMethod(method)
                : component.getClass().getDeclaredMethod(method, type);
        m.setAccessible(true);
        if (type == null) {
            m.invoke(component);
        } else {
            m.invoke(component, arg);
        }
    }

    public static void main(String[] args) throws Exception {
        ControllerHost host = new ControllerHost(System.getProperty("mvisor.db.url", "jdbc:h2:./data/mvisor"),
                System.getProperty("mvisor.controller.address", "127.0.0.1"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
