/*
 * Works as an ACRA report sender. It zips the crash report's text into one in-memory entry, wraps
 * the bytes in a CrashReportMessage, and uploads them through SendReportTask on the calling
 * thread, reporting to the handler set by setHandler. It then asks the FlightRecorder singleton to
 * collect its buffered log lines and upload them through OnCompleteListenerImpl. It depends on
 * TalkSGCommonConstants.cContext being set before a crash occurs.
 */
package hello.talksg.core;

import android.util.Log;

import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.task.SendReportTask;
import hello.talksg.entity.message.CrashReportMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.androidannotations.annotations.EBean;
import org.apache.commons.io.output.ByteArrayOutputStream;

@EBean(scope = EBean.Scope.Singleton)
public class CrashReportSender implements ReportSender {
    /**
     * Null until setHandler is called; it is passed unchanged to SendReportTask.
     */
    private AbstractHandler handler;
    

    public AbstractHandler getHandler() {
        return handler;
    }


    public void setHandler(AbstractHandler handler) {
        this.handler = handler;
    }


    @Override
    public void send(CrashReportData crashReport) throws ReportSenderException {
        Log.i("talksg", crashReport.toString());
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(
                bos));
        
        try{
            byte[] data = crashReport.toString().getBytes();
            ZipEntry entry = new ZipEntry("report.android.crash");
            zout.putNextEntry(entry);
            zout.write(data);
            zout.closeEntry();
            // The stream must be closed before toByteArray, so the zip's central directory is
            // flushed through the buffered stream into bos; otherwise the bytes are incomplete.
            zout.close();
            
            CrashReportMessage msg = new CrashReportMessage();
            msg.setZipData(bos.toByteArray());

            SendReportTask sendTask = new SendReportTask();
            sendTask.setHandler(handler);
            // Calling doInBackground directly makes the upload run synchronously on the thread
            // that called send.
            sendTask.doInBackground(msg);
        } catch (IOException ioe) {
            TalkSGUtil.e("Exception while zipping crash report to server, crash report not sent.",
                    ioe);
        }
        
        // This step sits outside the try, so the flight record is requested even when zipping the
        // crash report failed.
        TalkSGUtil.d("Sent crash report. Will send flight recorder report soon.");

        // Send recorded data
        FlightRecorder_.getInstance_(TalkSGCommonConstants.cContext)
		.formattedMessagesWithCompletion(
				new FlightRecorder.OnCompleteListenerImpl(TalkSGCommonConstants.cContext));
    }
}
