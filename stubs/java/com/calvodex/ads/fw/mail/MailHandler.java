package com.calvodex.ads.fw.mail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the host framework's mail handler: mail goes to the outbox file (setting
 * ids.mail.outbox, by default server.home/logs/mail-outbox.txt).
 */
public class MailHandler {

    public static Path getOutbox() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return Paths.get(System.getProperty("ids.mail.outbox", Paths.get(home, "logs", "mail-outbox.txt").toString()));
    }

    /** True when the outbox can be written. */
    public static boolean isMailConfigured() {
        try {
            Path outbox = getOutbox().toAbsolutePath();
            Files.createDirectories(outbox.getParent());
            return Files.isWritable(Files.exists(outbox) ? outbox : outbox.getParent());
        } catch (Exception e) {
            return false;
        }
    }
}
