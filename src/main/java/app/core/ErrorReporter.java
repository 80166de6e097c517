package app.core;

import android.util.Log;

import com.cyveza.android.vellavia.ApplicationMain;

import app.norlario.WidgetPingSender;
import app.report.ReportBuilder;
import snapshot.report.ServerUrls;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends error reports to the error reporting server.
 */
public abstract class ErrorReporter {

    /**
     * Tag used when logging.
     */
    final static String logTag="l";

    /**
     * Last report time stamp.
     */
    private static long lastReportTime;

    /**
     * Report an error to the error reporting server, at most once every five minutes.
     */
    public static void report(String location,final String errStr) {
        // 1. Check report interval to avoid overflow if same code reports errors continuously.
        long currTime=System.currentTimeMillis();
        // Five minutes is 300000 ms; any report within that window of the last one is dropped.
        if((currTime-lastReportTime)<=(5*60*1000)) return;
        // The time stamp is set before sending, so a failed send still blocks reports for the next
        // five minutes.
        lastReportTime=currTime;
        final ApplicationMain app=ApplicationMain.getInstance();

        // 3. Build message to send.
        final ReportBuilder reportBuilder=ReportBuilder.getInstance();
        // The report builder is shared and initialized on the calling thread before the body is
        // built.
        reportBuilder.init(app);
        final String body=errStr+"\n\n"+reportBuilder.buildReport();

        // 4. Submit the request.
        WidgetPingSender.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL postUrl=ServerUrls.url("http","reports.example","/errorReport");
                    HttpURLConnection con=(HttpURLConnection)postUrl.openConnection();
                    con.setDoOutput(true);
                    con.connect();
                    OutputStream oStream=con.getOutputStream();
                    oStream.write(body.getBytes());
                    oStream.flush();
                    oStream.close();
                    int responseCode=con.getResponseCode();
                    // Any status outside 200 to 299 is logged; integer division maps 204 to 2 and
                    // 404 to 4.
                    if(responseCode/100!=2){
                        Log.e(logTag,ErrorCode.E0061+"Connexion to the error reporting server failed with error "+responseCode);
                    }
                    con.disconnect();
                }catch(Exception e) {
                }
            }
        });
    }

    /**
     * Add an exception a stack to the report.
     */
    public static void reportException(String location,String errStr,Exception e) {
        long currTime=System.currentTimeMillis();
        // Same interval check as report(), so the stack trace is not built when the report would
        // be dropped.
        if((currTime-lastReportTime)<=(5*60*1000)) return;
        StringWriter writer=new StringWriter();
        PrintWriter printWriter = new PrintWriter( writer );
        e.printStackTrace(printWriter);
        report(location,errStr+"\n"+writer.toString());
    }
}
