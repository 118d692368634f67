/*
 * Turns an ACRA crash report into a plain-text log and posts it as a URL-encoded form to the crash
 * collector. send builds the log through createCrashLog, adds the installation id, user email and
 * user comment, and reads the reply status. Every failure, including a reply outside the 2xx
 * range, reaches ACRA as a ReportSenderException.
 */
package com.mimevo.mamabear;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;

/**
 * Sends each ACRA crash report to the crash collector (HockeyApp's crash API form) whose address
 * is the crash_url key of hockey.properties.
 */
public class HockeySender implements ReportSender {
    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        String log = createCrashLog(report);
        try {
            // The bundle is looked up on every send. A missing bundle or key throws
            // MissingResourceException, which the generic catch below wraps.
            URL url = new URL(ResourceBundle.getBundle("hockey").getString("crash_url"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Each value is URL-encoded as UTF-8. A field the report lacks becomes the text "null"
            // through String.valueOf, so the form always carries all four keys.
            String body = "raw=" + URLEncoder.encode(log, "UTF-8")
                    + "&userID=" + URLEncoder.encode(String.valueOf(report.get(ReportField.INSTALLATION_ID)), "UTF-8")
                    + "&contact=" + URLEncoder.encode(String.valueOf(report.get(ReportField.USER_EMAIL)), "UTF-8")
                    + "&description=" + URLEncoder.encode(String.valueOf(report.get(ReportField.USER_COMMENT)), "UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps only the hundreds digit. 201 gives 2 and passes, while 302
            // gives 3 and 500 gives 5, and both fail.
            if (code / 100 != 2) {
                throw new ReportSenderException("Crash collector answered " + code);
            }
        } catch (ReportSenderException e) {
            // Rethrown unchanged so the status failure above keeps its own message and is not
            // wrapped by the generic catch.
            throw e;
        } catch (Exception e) {
            throw new ReportSenderException("Crash report not sent", e);
        }
    }

    /**
     * Writes one header line per device field, then a blank line and the stack trace. append
     * writes "null" for any field the report lacks.
     */
    private String createCrashLog(CrashReportData report) {
        StringBuilder log = new StringBuilder();
        log.append("Package: ").append(report.get(ReportField.PACKAGE_NAME)).append('\n');
        log.append("Version: ").append(report.get(ReportField.APP_VERSION_CODE)).append('\n');
        log.append("Android: ").append(report.get(ReportField.ANDROID_VERSION)).append('\n');
        log.append("Manufacturer: ").append(report.get(ReportField.BRAND)).append('\n');
        log.append("Model: ").append(report.get(ReportField.PHONE_MODEL)).append('\n');
        log.append("Date: ").append(report.get(ReportField.USER_CRASH_DATE)).append('\n');
        log.append('\n').append(report.get(ReportField.STACK_TRACE));
        return log.toString();
    }
}
