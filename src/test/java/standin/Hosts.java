package standin;

import com.hp.util.dao.WriteQuery;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a controller on a fresh in-memory database, and waiting for work done on the
 * components' own threads.
 */
public final class Hosts {
    private static final AtomicInteger DB = new AtomicInteger();

    private Hosts() {
    }

    public static String newDatabase() {
        return "jdbc:h2:mem:test" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    }

    public static ControllerHost controller() throws Exception {
        return new ControllerHost(newDatabase(), "127.0.0.1");
    }

    /**
     * Writes rows that other parts of the product write (capture sessions, destinations).
     */
    public static void sql(ControllerHost host, String statement) throws Exception {
        host.dataStore.execute((WriteQuery<Integer>) c -> c.createStatement().executeUpdate(statement));
    }

    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            Thread.sleep(50);
        }
    }
}
