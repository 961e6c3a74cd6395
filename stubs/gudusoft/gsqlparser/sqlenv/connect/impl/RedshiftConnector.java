/*
 * Builds a PostgreSQL JDBC URL from the data source and opens a connection.
 */
package gudusoft.gsqlparser.sqlenv.connect.impl;

import gudusoft.gsqlparser.sqlenv.TRedshiftSQLDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the commercial SQL parser library's class of the same name, which no registry
 * here serves. Redshift speaks PostgreSQL's protocol, so it opens the connection with the
 * PostgreSQL JDBC driver.
 */
public class RedshiftConnector {

    public Connection toConnect(TRedshiftSQLDataSource dataSource) throws SQLException {
        String url = "jdbc:postgresql://" + dataSource.hostName + ":" + dataSource.port + "/" + dataSource.database;
        return DriverManager.getConnection(url, dataSource.user, dataSource.password);
    }
}
