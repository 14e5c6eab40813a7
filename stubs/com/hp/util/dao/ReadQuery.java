/*
 * Stand-in for the controller platform's read query: runs against the data store's
 * connection and returns its result.
 */
package com.hp.util.dao;

import java.sql.Connection;
import java.sql.SQLException;

public interface ReadQuery<T> {
    T execute(Connection connection) throws SQLException;
}
