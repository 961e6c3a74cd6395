/*
 * Sends one fixed-subject plain-text mail to every configured address. The static fields are
 * filled only when Spring constructs the bean, so calling send before the context has started
 * fails with a NullPointerException.
 */
package com.example.readfiles.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * Mails the report as plain text. Spring creates this component once and it hands the mail
 * sender and the settings to the static send method that JobService calls.
 */
@Component
public class SendMailUtil {

    private static JavaMailSender mailSender;
    private static String from;
    /**
     * Spring splits a comma-separated property into one address per element, and all of them
     * receive the same message.
     */
    private static String[] to;

    public SendMailUtil(JavaMailSender mailSender, @Value("${report.mail.from}") String from, @Value("${report.mail.to}") String[] to) {
        SendMailUtil.mailSender = mailSender;
        SendMailUtil.from = from;
        SendMailUtil.to = to;
    }

    /**
     * The sender's default encoding is UTF-8, which the Chinese report needs. A failure to send
     * is thrown to the caller.
     */
    public static void send(String content) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setTo(to);
        message.setSubject("mio099_lineage_fact表的每日统计");
        message.setText(content);
        // A single send call covers every recipient, so one message object serves the whole list.
        mailSender.send(message);
    }
}
