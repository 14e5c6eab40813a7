/*
 * Checks that starting a controller on an empty database seeds one default operator sdn, eleven L7
 * applications and the unknown user. A second start on the same database must add no duplicates.
 * Both hosts use one database name, and its DB_CLOSE_DELAY=-1 setting keeps the in-memory data
 * after the first host closes.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.admin.UserDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

class ControllerHostTest {

    @Test
    void startFillsTheStoreOnceAndRestartAddsNothing() throws Exception {
        String db = Hosts.newDatabase();
        try (ControllerHost host = new ControllerHost(db, "127.0.0.1")) {
            assertNotNull(host.adminManager.getOperator("sdn"));
            assertTrue(host.adminManager.getOperator("sdn").isDefault());
            assertEquals(11, host.adminManager.getAllL7Apps().size());
            assertNotNull(host.adminManager.getUser("unknown"));
        }
        try (ControllerHost host = new ControllerHost(db, "127.0.0.1")) {
            // Counts are read straight from the store, so duplicate rows would show even if the
            // manager's own getters collapsed them.
            List<OperatorDTO> operators = host.dataStore.execute(host.queries.createFindOperatorQuery(null, null));
            List<L7AppDTO> apps = host.dataStore.execute(host.queries.createFindApplicationQuery(null, null));
            List<UserDTO> users = host.dataStore.execute(host.queries.createFindUserQuery(null, null));
            assertEquals(1, operators.size());
            assertEquals(11, apps.size());
            assertEquals(1, users.size());
            assertEquals("unknown", users.get(0).name());
            assertEquals(11, host.adminManager.getAllL7Apps().size());
        }
    }
}
