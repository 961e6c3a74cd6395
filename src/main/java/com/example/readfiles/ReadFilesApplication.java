/*
 * Boots the Spring context, which builds the scanned components, including the mail helper and the
 * scheduled job, and starts the scheduler.
 */
package com.example.readfiles;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the service. Scheduling is enabled here, so JobService.checkJob runs on its cron.
 */
@SpringBootApplication
@EnableScheduling
public class ReadFilesApplication {

    public static void main(String[] args) {
        SpringApplication.run(ReadFilesApplication.class, args);
    }
}
