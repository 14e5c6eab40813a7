/*
 * Opens one JDBC connection from the db.url component property when activated, runs each statement
 * of the schema.sql resource, and closes the connection when deactivated. Both execute methods are
 * synchronized on this instance, so every query, read or write, runs alone on the shared
 * connection. Each query supplies its own SQL and result handling.
 */
package com.hp.mvisor.dao.impl;

import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * The application's data store: an H2 database whose tables are created from schema.sql.
 * Queries run one at a time on one connection.
 */
@Component(immediate = true)
@Service
public class MvDataStoreManager implements MvDataStoreService {

    /**
     * The JDBC URL of the database.
     */
    @Property(value = "jdbc:h2:./data/mvisor")
    public static final String DB_URL = "db.url";

    private static final Logger log = MvisorLog.GENERAL.getLogger();

    /**
     * Set in activate and closed in deactivate; queries run outside that window have no open
     * connection.
     */
    private Connection connection;

    @Activate
    void activate(Map<String, Object> properties) throws SQLException, IOException {
        // The URL comes from the DB_URL component property, which the SCR annotation defaults to
        // the file-based H2 path; a non-String value fails the cast.
        connection = DriverManager.getConnection((String) properties.get(DB_URL));
        try (InputStream is = getClass().getResourceAsStream("schema.sql"); Statement st = connection.createStatement()) {
            // The script is split on every ';', so schema.sql must not contain a semicolon inside
            // a literal or comment. Blank pieces, such as the text after the last ';', are
            // skipped. The statements run again at every activation against a persistent file, so
            // they must tolerate tables that already exist.
            for (String sql : new String(is.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
        log.info("Data store opened");
    }

    @Deactivate
    void deactivate() throws SQLException {
        connection.close();
    }

    @Override
    public synchronized <T> T execute(ReadQuery<T> query) throws Exception {
        return query.execute(connection);
    }

    @Override
    public synchronized <T> T execute(WriteQuery<T> query) throws Exception {
        return query.execute(connection);
    }
}
