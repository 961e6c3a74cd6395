package gudusoft.gsqlparser.sqlenv;

/**
 * Stand-in for the commercial SQL parser library's class of the same name, which no registry
 * here serves. It holds only what JobService passes in: where the warehouse is and how to log in.
 */
public class TRedshiftSQLDataSource {

    private final String hostName;
    private final String port;
    private final String user;
    private final String password;
    private final String database;

    public TRedshiftSQLDataSource(String hostName, String port, String user, String password, String database) {
        this.hostName = hostName;
        this.port = port;
        this.user = user;
        this.password = password;
        this.database = database;
    }

    public String getHostName() {
        return hostName;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }
}
