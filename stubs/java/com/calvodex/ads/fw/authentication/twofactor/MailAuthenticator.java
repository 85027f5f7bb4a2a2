package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.mail.MailHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stand-in for the host's mail two-factor mode (the mail server can't be had): each mail is
 * appended to the outbox file (setting ids.mail.outbox) instead of being sent.
 */
public class MailAuthenticator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static JSONObject sentCodeToMail(HttpServletRequest request, String displayName, String domainName, String modeName, String mailAddress) {
        JSONObject mailSentProps = new JSONObject();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String mail = "to=" + mailAddress + " name=" + displayName + " domain=" + domainName + " code=" + code + System.lineSeparator();
        try {
            Files.writeString(MailHandler.getOutbox(), mail, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            mailSentProps.put("IS_SUCCESS", true);
            mailSentProps.put("CONFIRM_CODE", code);
        } catch (Exception e) {
            mailSentProps.put("IS_SUCCESS", false);
        }
        return mailSentProps;
    }
}
