/*
 * Holds the connection settings in public fields that RedshiftConnector reads.
 */
package gudusoft.gsqlparser.sqlenv;

/**
 * Stand-in for the commercial SQL parser library's class of the same name, which no registry
 * here serves. It holds only what JobService passes in: where the warehouse is and how to log in.
 */
public class TRedshiftSQLDataSource {

    public final String hostName;
    public final String port;
    public final String user;
    public final String password;
    public final String database;

    public TRedshiftSQLDataSource(String hostName, String port, String user, String password, String database) {
        this.hostName = hostName;
        this.port = port;
        this.user = user;
        this.password = password;
        this.database = database;
    }
}
