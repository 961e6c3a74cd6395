/*
 * Checks the daily lineage report end to end against a live warehouse connection. Before each
 * test, the setup empties two tables and inserts six lineage rows and two Qliksense times, all
 * dated relative to today. The tests then compare report lines, count leftover database sessions,
 * check the cron registration, and read the mails that GreenMail receives. GreenMail listens on
 * the local SMTP port that the class's properties point Spring's mail sender to.
 */
package com.example.readfiles.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetup;
import gudusoft.gsqlparser.sqlenv.TRedshiftSQLDataSource;
import gudusoft.gsqlparser.sqlenv.connect.impl.RedshiftConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * Runs on the stand-in warehouse that stubs/start serves, with rows dated relative to now. The
 * "fact guid" line is not asserted: PostgreSQL refuses its HAVING alias, which Redshift takes.
 */
@SpringBootTest(properties = {"spring.mail.host=127.0.0.1", "spring.mail.port=3465"})
class JobServiceTest {

    // Static, so the extension starts the server on the same host and port that the spring.mail
    // properties name.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3465, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Autowired
    private JobService jobService;

    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;

    @Value("${report.mail.to}")
    private String[] recipients;

    // The expected dates in the assertions come from this same value, so they match the rows the
    // setup inserts.
    private final LocalDate today = LocalDate.now();

    // Opens a fresh connection on every call, and each caller closes it with try-with-resources.
    private Connection connect() throws SQLException {
        return new RedshiftConnector().toConnect(new TRedshiftSQLDataSource("warehouse-main.example", "5439", "report_user", "YOUR_PASSWORD", "mio"));
    }

    @BeforeEach
    void insertRows() throws SQLException {
        LocalDateTime hourAgo = LocalDateTime.now().minusHours(1);
        LocalDateTime longAgo = today.minusDays(5).atStartOfDay();
        // The asserted totals follow from this data. There are three smartmart-in rows and three
        // smartmart-out rows, and g4 is the only outgoing row on deawirbitt001 (prodcopy count 1).
        // g1 and g2 have capitals in their source table (count 2). g5 has a null SQL (count 1),
        // and g5 and g6 have a null execution count (count 2).
        Object[][] rows = {
            {"g1", "smartmart-in", "deaw001", "Sales.Orders", "select 1", 1, today.atStartOfDay(), hourAgo, hourAgo},
            {"g2", "smartmart-in", "deaw001", "Sales.Customers", "select 1", 1, today.minusDays(1).atStartOfDay(), longAgo, hourAgo},
            {"g3", "smartmart-in", "deaw001", "sales.orders", "select decrypt(***)", 1, today.minusDays(2).atTime(10, 30), longAgo, longAgo},
            {"g4", "smartmart-out", "deawirbitt001", "sales.items", "select decrypt(c) from t", 1, today.minusDays(3).atTime(8, 15), hourAgo, hourAgo},
            {"g5", "smartmart-out", "deaw001", "sales.items", null, null, today.minusDays(1).atTime(9, 0), longAgo, hourAgo},
            {"g6", "smartmart-out", "deaw001", "sales.items", "select decrypt(placeholder_str)", null, null, hourAgo, longAgo},
        };
        try (Connection conn = connect()) {
            // Both tables are cleared in one call so that rows left by an earlier test cannot
            // change the counts.
            conn.createStatement().execute("delete from mio099_lineage_fact; delete from mio099_t_lineage_Qliksense_fact");
            PreparedStatement insert = conn.prepareStatement("insert into mio099_lineage_fact values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (Object[] row : rows) {
                // JDBC parameters are 1-based, so array index i fills placeholder i + 1, and the
                // nine values fill the columns in table order.
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.execute();
            }
            PreparedStatement qliksense = conn.prepareStatement("insert into mio099_t_lineage_Qliksense_fact values (?)");
            // Two times give the Qliksense count 2, and the latest is yesterday at 07:00, because
            // longAgo is five days back.
            for (LocalDateTime time : new LocalDateTime[] {today.minusDays(1).atTime(7, 0), longAgo}) {
                qliksense.setObject(1, time);
                qliksense.execute();
            }
        }
    }

    @Test
    void checkJobIsScheduledDailyAtEight() {
        // For a method task, the runnable's toString is the declaring class name plus the method
        // name. This pins checkJob to a six-field cron (seconds first) that fires daily at 08:00.
        assertThat(scheduledTaskHolder.getScheduledTasks())
                .extracting(ScheduledTask::getTask)
                .filteredOn(task -> task instanceof CronTask cron && cron.getExpression().equals("0 0 8 * * ?"))
                .extracting(task -> task.getRunnable().toString())
                .containsExactly("com.example.readfiles.util.JobService.checkJob");
    }

    @Test
    void reportCountsTheLineageRows() {
        // lines() splits the report at line breaks, and contains only requires every listed line
        // to appear somewhere, in any order.
        assertThat(jobService.getInfo().lines()).contains(
                "总数：6",
                "incoming总数：3",
                "outgoing总数：3",
                "prodcopy环境的outgoing总数：1",
                "incoming今日insert总数：1",
                "incoming今日update总数：1",
                "outgoing今日insert总数：2",
                "prodcopy环境outgoing今日insert总数：1",
                "outgoing今日update总数：0",
                "prodcopy环境outgoing今日update总数：0",
                "outgoing的sql为空的总数：1",
                "outgoing的sql执行次数为空的总数：2",
                "incoming的source table为大写的总数：2",
                "outgoing的decrypt未加密的总数：1",
                "incoming的last_execution_datetime最近的时间：" + today.minusDays(2) + " 10:30:00",
                "outgoing的last_execution_datetime最近的时间：" + today.minusDays(1) + " 09:00:00",
                "prodcopy环境outgoing的last_execution_datetime最近的时间：" + today.minusDays(3) + " 08:15:00",
                "prod环境Qliksense总数：2",
                "prod环境Qliksense最近一天的时间：" + today.minusDays(1) + " 07:00:00");
    }

    @Test
    void reportClosesEachConnectionItOpens() throws SQLException {
        jobService.getInfo();
        try (Connection conn = connect()) {
            // pg_stat_activity lists server sessions. After excluding this test's own backend, any
            // remaining session of the same user means getInfo left a connection open.
            ResultSet others = conn.createStatement().executeQuery("select count(1) from pg_stat_activity where usename = current_user and pid <> pg_backend_pid()");
            others.next();
            assertThat(others.getInt(1)).isZero();
        }
    }

    @Test
    void replicaReportKeepsPlaceholderRowsInDecryptCount() {
        String report = jobService.getInfo2();
        // The replica report opens with its own heading, has no prodcopy or Qliksense lines, and
        // counts both g4 and g6 as unencrypted decrypt rows, where getInfo counts one.
        assertThat(report).startsWith("prod-copy环境").doesNotContain("prodcopy", "Qliksense");
        assertThat(report.lines()).contains("总数：6", "outgoing今日insert总数：2", "outgoing的decrypt未加密的总数：2",
                "incoming的last_execution_datetime最近的时间：" + today.minusDays(2) + " 10:30:00");
    }

    @Test
    void reportShowsNullWithoutQliksenseRows() throws SQLException {
        try (Connection conn = connect()) {
            // With the table empty, the report shows a count of 0 and prints the latest time as
            // the text null.
            conn.createStatement().execute("delete from mio099_t_lineage_Qliksense_fact");
        }
        assertThat(jobService.getInfo().lines()).contains("prod环境Qliksense总数：0", "prod环境Qliksense最近一天的时间：null");
    }

    @Test
    void checkJobMailsTheReportToEachRecipient() throws Exception {
        // The job is run directly rather than waiting for the cron.
        jobService.checkJob();
        assertThat(greenMail.getReceivedMessages()).hasSize(recipients.length);
        for (String recipient : recipients) {
            // GreenMail creates a user for each address it receives mail for, so each inbox is
            // looked up by recipient address.
            List<StoredMessage> mails = greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUserByEmail(recipient)).getMessages();
            assertThat(mails).hasSize(1);
            // The message is sent as plain text, so its content comes back as a String.
            assertThat(((String) mails.get(0).getMimeMessage().getContent()).lines()).contains("总数：6", "prod环境Qliksense总数：2");
        }
    }
}
