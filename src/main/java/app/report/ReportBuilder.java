/*
 * Builds a newline-separated text block of package, version, memory, heap, device build and
 * time-zone facts. One shared instance is created lazily under the class lock; until init supplies
 * the application, the package, version and memory lines are left out and only the runtime, build
 * and time-zone lines are written.
 */
package app.report;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.cyveza.android.vellavia.ApplicationMain;

import java.util.TimeZone;

/**
 * Builds the device and application description appended to error reports (ErrorReporter).
 */
public class ReportBuilder {

    private static ReportBuilder instance;

    private ApplicationMain app;

    public static synchronized ReportBuilder getInstance() {
        if (instance == null) {
            instance = new ReportBuilder();
        }
        return instance;
    }

    public void init(ApplicationMain app) {
        this.app = app;
    }

    public String buildReport() {
        StringBuilder report = new StringBuilder();
        if (app != null) {
            report.append("package: ").append(app.getPackageName()).append('\n');
            // Any failure of the package lookup writes "version: unknown", so the rest of the
            // report is still built.
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                report.append("version: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
            } catch (Exception e) {
                report.append("version: unknown\n");
            }
            report.append("memory available for history: ").append(app.getAvailableMemoryMb()).append(" MB\n");
        }
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, shown against the maximum; for example 64 MB total with
        // 16 MB free reports 48 MB used, given in bytes.
        report.append("heap: ").append(runtime.totalMemory() - runtime.freeMemory()).append('/')
                .append(runtime.maxMemory()).append(" bytes\n");
        report.append("board: ").append(Build.BOARD).append('\n');
        report.append("brand: ").append(Build.BRAND).append('\n');
        report.append("device: ").append(Build.DEVICE).append('\n');
        report.append("display: ").append(Build.DISPLAY).append('\n');
        report.append("id: ").append(Build.ID).append('\n');
        report.append("model: ").append(Build.MODEL).append('\n');
        report.append("product: ").append(Build.PRODUCT).append('\n');
        report.append("sdk_int: ").append(Build.VERSION.SDK_INT).append('\n');
        report.append("release: ").append(Build.VERSION.RELEASE).append('\n');
        report.append("time zone: ").append(TimeZone.getDefault().getID()).append('\n');
        return report.toString();
    }
}
