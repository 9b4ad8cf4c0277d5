package com.fensavio.platform.fcutil.persistence.impl.disk;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the embedded Derby database in one folder, created there when absent.
 */
public class ConnectionPool {

    private final String url;

    public ConnectionPool(File dir) throws SQLException {
        url = "jdbc:derby:" + dir.getPath();
        DriverManager.getConnection(url + ";create=true").close();
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
