/*
 * Stand-in for the controller platform's write query (add, update, delete): runs against
 * the data store's connection and returns its result.
 */
package com.hp.util.dao;

import java.sql.Connection;
import java.sql.SQLException;

public interface WriteQuery<T> {
    T execute(Connection connection) throws SQLException;
}
