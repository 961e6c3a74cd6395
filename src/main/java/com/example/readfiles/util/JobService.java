/*
 * Builds a daily plain-text report of row counts and latest timestamps from Redshift lineage
 * tables, and passes it to SendMailUtil.send on a Spring cron schedule. checkJob calls getInfo,
 * which runs one query per figure through getIntValue or getStringValue and fills the results into
 * a fixed format template. getInfo2 builds a shorter report of the same kind against a second
 * host. The helpers share no state: each opens its own connection from the data source it is
 * given, closes it before returning, and turns a query failure into 0 or null instead of throwing.
 */
package com.example.readfiles.util;

import gudusoft.gsqlparser.sqlenv.TRedshiftSQLDataSource;
import gudusoft.gsqlparser.sqlenv.connect.impl.RedshiftConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class JobService {

    /**
     * Spring cron fields are second, minute, hour, day of month, month and weekday; with no zone
     * attribute, the server's default time zone decides when the hour is reached.
     */
    @Scheduled(cron = "0 0 8 * * ?") // 每天早上8点执行
    public void checkJob() {
        String content = getInfo();
        // Query errors are absorbed by the helpers, so this call is reached even when some figures
        // have fallen back to 0 or null.
        SendMailUtil.send( content);
    }

    public String getInfo(){
        // Every query below reuses this one data source description; the helpers open a new
        // connection from it for each query.
        TRedshiftSQLDataSource rs = new TRedshiftSQLDataSource("warehouse-main.example", "5439", "report_user", "YOUR_PASSWORD", "mio");
        Date now = new Date();
        Date lastDate = DateUtils.addDays(now, -1);
        // Both dates are formatted as yyyy-MM-dd in the default time zone and spliced into the SQL
        // as text, so lastStr + " 00:00:00" means yesterday's midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String nowStr = sdf.format(now);
        String lastStr = sdf.format(lastDate);
        // Picks the newest non-null incoming execution time, skipping values that sit exactly on
        // yesterday's or today's midnight; the result is that value as text, or null when no row
        // qualifies or the query fails.
        String inSql = "select last_execution_datetime from mio099_lineage_fact where record_type = 'smartmart-in' and last_execution_datetime is not null and " +
                " last_execution_datetime <> '" + lastStr + " 00:00:00'   and  last_execution_datetime <> '" + nowStr + " 00:00:00' order by last_execution_datetime desc limit 1";
        String incomingLastTimeStr = getStringValue(rs, inSql);
        String outSql = "select last_execution_datetime from mio099_lineage_fact where record_type = 'smartmart-out' and last_execution_datetime is not null and " +
                " last_execution_datetime <> '" + lastStr + " 00:00:00'   and  last_execution_datetime <> '" + nowStr + " 00:00:00' order by last_execution_datetime desc limit 1";
        String outgoingLastTimeStr = getStringValue(rs, outSql);

        // Same lookup as the outgoing one, limited to a single named database instance; its result
        // fills the prodcopy line of the report.
        String copysql = "select last_execution_datetime from mio099_lineage_fact where record_type = 'smartmart-out' and last_execution_datetime is not null " +
                "and database_instance='deawirbitt001' and  last_execution_datetime <> '" + lastStr + " 00:00:00'   and  last_execution_datetime <> '" + nowStr + " 00:00:00' " +
                "order by last_execution_datetime desc limit 1";
        String copyOutgoingLastTimeStr = getStringValue(rs, copysql);

        // The newest Qliksense query start time, with no midnight filter applied.
        String qlsql = "select query_start_datetime from mio099_t_lineage_Qliksense_fact where  query_start_datetime is not null  " +
                "order by query_start_datetime desc limit 1";
        String qlLastTimeStr = getStringValue(rs, qlsql);

        // Counts rows of any record type whose source object name changes under lower(), that is,
        // names with an uppercase letter; null names compare as null and are not counted.
        int notLowerSource = getIntValue(rs, "select count(1) from mio099_lineage_fact where tech_source_object_name <> lower(tech_source_object_name)");
        // The query returns one row per duplicated fact_guid, and getIntValue adds up the first
        // column of all rows. The result is therefore the record count of all duplicate groups,
        // or 0 when no fact_guid repeats.
        int repeatGuid = getIntValue(rs, "select count(1) record_num,fact_guid from mio099_lineage_fact group by fact_guid having record_num > 1");
        int total = getIntValue(rs, "select count(1) from mio099_lineage_fact;");
        int totalIn = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-in';");
        int totalOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where  record_type = 'smartmart-out';");
        int copytotalOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where  record_type = 'smartmart-out'  and database_instance='deawirbitt001' ;");
        // The window starts at yesterday's midnight and has no upper bound, so a run at 8 o'clock
        // covers all of yesterday plus today so far.
        int toDayCreateIn = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-in' and mio_create_date_time > '" + lastStr + " 00:00:00';");
        int toDayCreateOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and mio_create_date_time > '" + lastStr + " 00:00:00';");
        int copytoDayCreateOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out'   and database_instance='deawirbitt001' and mio_create_date_time > '" + lastStr + " 00:00:00';");
        // Update counts use the same window; the report prints updates minus creates, so 10
        // updated and 4 created gives 6.
        int toDayUpdateIn = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-in' and mio_update_date_time > '" + lastStr + " 00:00:00';");
        int toDayUpdateOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and mio_update_date_time > '" + lastStr + " 00:00:00';");
        int copytoDayUpdateOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out'   and database_instance='deawirbitt001' and mio_update_date_time > '" + lastStr + " 00:00:00';");
        int nullSqlCountOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and query_stmt is null ;");
        int nullExecutesCountOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and query_executions is null ;");
        // ilike matches without regard to case, with % as the wildcard and * as a literal, so
        // '%***%' drops statements containing three asterisks in a row; statements containing
        // placeholder_str are also dropped.
        int decryptCount = getIntValue(rs, "select count(1) from mio099_lineage_fact where query_stmt ilike '%decrypt%'  and query_stmt not ilike '%***%' and query_stmt not ilike '%placeholder_str%' ;");
        int qlCount = getIntValue(rs, "select count(1) from mio099_t_lineage_Qliksense_fact;");
        // Each %s is filled from the arguments in order, so a new line here needs an argument at
        // the matching position; ints print as plain decimals, and a null timestamp prints as the
        // text null.
        String template = "prod环境mio099_lineage_fact表的统计情况如下：\n\n" +
                "总数：%s\n" +
                "incoming总数：%s\n" +
                "outgoing总数：%s\n" +
                "prodcopy环境的outgoing总数：%s\n" +
                "incoming今日insert总数：%s\n" +
                "incoming今日update总数：%s\n" +
                "outgoing今日insert总数：%s\n" +
                "prodcopy环境outgoing今日insert总数：%s\n" +
                "outgoing今日update总数：%s\n" +
                "prodcopy环境outgoing今日update总数：%s\n" +
                "fact guid重复的总数：%s\n" +
                "outgoing的sql为空的总数：%s\n" +
                "outgoing的sql执行次数为空的总数：%s\n" +
                "incoming的source table为大写的总数：%s\n" +
                "outgoing的decrypt未加密的总数：%s\n" +
                "incoming的last_execution_datetime最近的时间：%s\n" +
                "outgoing的last_execution_datetime最近的时间：%s\n" +
                "prodcopy环境outgoing的last_execution_datetime最近的时间：%s\n" +
                "prod环境Qliksense总数：%s\n" +
                "prod环境Qliksense最近一天的时间：%s\n";
        // The three update lines receive differences rather than raw counts, and their positions
        // follow the template's line order.
        String content = String.format(template, total, totalIn, totalOut, copytotalOut, toDayCreateIn, toDayUpdateIn - toDayCreateIn, toDayCreateOut, copytoDayCreateOut, toDayUpdateOut - toDayCreateOut, copytoDayUpdateOut - copytoDayCreateOut, repeatGuid,
                nullSqlCountOut, nullExecutesCountOut, notLowerSource, decryptCount,incomingLastTimeStr,outgoingLastTimeStr,copyOutgoingLastTimeStr,qlCount,qlLastTimeStr);
        return content;
    }


    /**
     * Same procedure as getInfo, pointed at a second host and without the single-instance or
     * Qliksense figures; its decrypt count drops only three-asterisk statements, not
     * placeholder_str ones.
     */
    public String getInfo2(){
        TRedshiftSQLDataSource rs = new TRedshiftSQLDataSource("warehouse-replica.example", "5439", "report_user", "YOUR_PASSWORD", "mio");
        Date now = new Date();
        Date lastDate = DateUtils.addDays(now, -1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String nowStr = sdf.format(now);
        String lastStr = sdf.format(lastDate);
        String inSql = "select last_execution_datetime from mio099_lineage_fact where record_type = 'smartmart-in' and last_execution_datetime is not null and " +
                " last_execution_datetime <> '" + lastStr + " 00:00:00'   and  last_execution_datetime <> '" + nowStr + " 00:00:00' order by last_execution_datetime desc limit 1";
        String incomingLastTimeStr = getStringValue(rs, inSql);
        String outSql = "select last_execution_datetime from mio099_lineage_fact where record_type = 'smartmart-out' and last_execution_datetime is not null and " +
                " last_execution_datetime <> '" + lastStr + " 00:00:00'   and  last_execution_datetime <> '" + nowStr + " 00:00:00' order by last_execution_datetime desc limit 1";
        String outgoingLastTimeStr = getStringValue(rs, outSql);
        int notLowerSource = getIntValue(rs, "select count(1) from mio099_lineage_fact where tech_source_object_name <> lower(tech_source_object_name)");
        // Summed over all duplicate groups in the same way as in getInfo.
        int repeatGuid = getIntValue(rs, "select count(1) record_num,fact_guid from mio099_lineage_fact group by fact_guid having record_num > 1");
        int total = getIntValue(rs, "select count(1) from mio099_lineage_fact;");
        int totalIn = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-in';");
        int totalOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where  record_type = 'smartmart-out';");
        int toDayCreateIn = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-in' and mio_create_date_time > '" + lastStr + " 00:00:00';");
        int toDayCreateOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and mio_create_date_time > '" + lastStr + " 00:00:00';");
        int toDayUpdateIn = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-in' and mio_update_date_time > '" + lastStr + " 00:00:00';");
        int toDayUpdateOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and mio_update_date_time > '" + lastStr + " 00:00:00';");
        int nullSqlCountOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and query_stmt is null ;");
        int nullExecutesCountOut = getIntValue(rs, "select count(1) from mio099_lineage_fact where record_type = 'smartmart-out' and query_executions is null ;");
        int decryptCount = getIntValue(rs, "select count(1) from mio099_lineage_fact where query_stmt ilike '%decrypt%'  and query_stmt not ilike '%***%' ;");
        String template = "prod-copy环境mio099_lineage_fact表的统计情况如下：\n\n" +
                "总数：%s\n" +
                "incoming总数：%s\n" +
                "outgoing总数：%s\n" +
                "incoming今日insert总数：%s\n" +
                "incoming今日update总数：%s\n" +
                "outgoing今日insert总数：%s\n" +
                "outgoing今日update总数：%s\n" +
                "fact guid重复的总数：%s\n" +
                "outgoing的sql为空的总数：%s\n" +
                "outgoing的sql执行次数为空的总数：%s\n" +
                "incoming的source table为大写的总数：%s\n" +
                "outgoing的decrypt未加密的总数：%s\n" +
                "incoming的last_execution_datetime最近的时间：%s\n" +
                "outgoing的last_execution_datetime最近的时间：%s\n";
        // The argument order follows this method's shorter template, which has no prodcopy lines.
        String content = String.format(template, total, totalIn, totalOut, toDayCreateIn, toDayUpdateIn - toDayCreateIn, toDayCreateOut, toDayUpdateOut - toDayCreateOut, repeatGuid,
                nullSqlCountOut, nullExecutesCountOut, notLowerSource, decryptCount,incomingLastTimeStr,outgoingLastTimeStr);
        return content;
    }

    /**
     * Each call obtains its own connection through RedshiftConnector. Any failure is printed and
     * yields 0, so a 0 in the report can mean an error as well as an empty count. With several
     * rows, their values are added up; with none, the result is 0.
     */
    private int getIntValue(TRedshiftSQLDataSource dataSource, String sql) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        Connection conn = null;
        int r = 0;
        try {
            // A new connector is created on every call, so one report run opens as many
            // connections as it runs queries.
            RedshiftConnector connector = new RedshiftConnector();
            conn = connector.toConnect(dataSource);
            statement = conn.prepareStatement(sql);
            // JDBC query timeouts are given in seconds.
            statement.setQueryTimeout(5000000);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                try {
                    // If reading a row fails, that row is left out of the sum.
                    r += resultSet.getInt(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // The finally block still runs before this 0 is returned, so resources are closed on
            // the failure path too.
            return 0;
        } finally {
            // Resources are closed in reverse order of opening; each close swallows its own
            // SQLException so that a failed close does not skip the next one.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return r;
    }

    /**
     * Returns the first column of the last row read as text, which for the limit 1 queries above
     * is the single row's value. It returns null when there are no rows or the query fails, and it
     * keeps an earlier row's value if reading a later row throws. Connection handling mirrors
     * getIntValue.
     */
    private String getStringValue(TRedshiftSQLDataSource dataSource, String sql) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        Connection conn = null;
        String r = null;
        try {
            RedshiftConnector connector = new RedshiftConnector();
            conn = connector.toConnect(dataSource);
            statement = conn.prepareStatement(sql);
            statement.setQueryTimeout(5000000);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                try {
                    r = resultSet.getString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // As in getIntValue, the finally block closes everything before this null is returned.
            return null;
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        // r is still null here when the result set was empty.
        return r;
    }
}
