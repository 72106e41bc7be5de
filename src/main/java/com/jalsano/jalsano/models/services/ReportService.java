/*
 * Collects a Report's fields under form-style keys, then passes them with the image path and the
 * completion handler to a new ReportingTask that it starts at once.
 */
package com.jalsano.jalsano.models.services;

import android.content.Context;
import android.util.Log;

import com.jalsano.jalsano.ReportingTask;
import com.jalsano.jalsano.interfaces.ReportingTaskCompletionHandler;
import com.jalsano.jalsano.models.commons.Report;

import java.util.HashMap;

public class ReportService {
    private Context context;
    private ReportingTask reportingTask;

    public ReportService(Context context) {
        this.context = context;
    }

    public void sendReport(Report report, ReportingTaskCompletionHandler handler) {
        HashMap<String, String> reportArguments = new HashMap<>();

        // If a getter here throws, for example trim on a null value, the keys put before it stay
        // in the map and the later ones are left out.
        try {
            reportArguments.put("report[addr]", report.getAddress().trim());
            reportArguments.put("report[zip]", report.getZipCode().trim());
            reportArguments.put("report[city]", report.getCity().trim());
            reportArguments.put("report[sender_email]", report.getEmail().trim());
            reportArguments.put("report[reportCat]", report.getCategory().trim());
            reportArguments.put("report[desc]", report.getDescription().trim());
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Stays outside the try, so the type is added even when the block above stops early.
        reportArguments.put("reportType", report.getType());

        String imagePath = "";

        try {
            imagePath = report.getImagePath();
        } catch (Exception e) {
            Log.e(e.getMessage(), "imagePath");
        }

        // Each call replaces the stored task, so the field only holds the latest one.
        reportingTask = new ReportingTask(this.context, reportArguments, handler, imagePath);
        reportingTask.execute(null, null, null);
    }
}
