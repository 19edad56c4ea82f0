/*
 * Records log lines in a CircularBuffer of 512 entries and produces text reports from them. Every
 * log call and every report request is posted to the handler of the shared single handler thread,
 * so reads and writes to the buffer run one at a time in post order. formattedMessagesWithTags
 * walks the buffer from the highest index down, filters entries by tag, formats them, and passes
 * the joined text to a listener. OnCompleteListenerImpl zips that text and uploads it as a
 * FlightRecordMessage.
 */
package hello.talksg.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.task.SendReportTask;
import hello.talksg.entity.message.FlightRecordMessage;
import hello.talksg.util.CircularBuffer;
import hello.talksg.util.TalkSGUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.androidannotations.annotations.EBean;
import org.apache.commons.io.output.ByteArrayOutputStream;

@EBean(scope = EBean.Scope.Singleton)
public class FlightRecorder {

	private static final int FLIGHT_RECORDER_SIZE = 512;
	/**
	 * Caps the number of matching lines in one report, slightly below the 512-entry capacity.
	 */
	private static final int FLIGHT_RECORDER_BATCH_SIZE = 500; // impose max
	private static final String SEPARATOR = ";";

	/**
	 * Minute precision plus zone offset, with no seconds. It is used only inside posted tasks on
	 * the handler thread, so the non-thread-safe formatter is never shared across threads.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mmZ");

	public static interface OnCompleteListener {
		void onComplete(String s);
	}

	public static class OnCompleteListenerImpl implements OnCompleteListener {

		private Context context;

		public OnCompleteListenerImpl(Context context) {
			this.context = context;
		}

		@Override
		public void onComplete(final String s) {

			TalkSGUtil.d("FlightRecorder OnCompleteListenerImpl.onComplete() s="
					+ (s == null ? null : s.length()));

			MessagingEngine_.getInstance_(context);
			SingleHandlerThread sht = SingleHandlerThread_
					.getInstance_(context);

			final String file = "flight.android.log";

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(
					bos));

			try {
				TalkSGUtil
						.d("FlightRecorder OnCompleteListenerImpl file=" + file);
				// A null s would throw here; formattedMessagesWithTags always passes a non-null
				// string, possibly empty.
				byte[] data = s.getBytes();
				ZipEntry entry = new ZipEntry(file);
				zout.putNextEntry(entry);
				zout.write(data);
				zout.closeEntry();
				zout.close();
				TalkSGUtil
						.d("FlightRecorder OnCompleteListenerImpl file write already.");

				FlightRecordMessage msg = new FlightRecordMessage();
				msg.setZipData(bos.toByteArray());

				// Its myHandleMessage only logs success, and it runs on the shared handler
				// thread's looper.
				AbstractHandler handler = new AbstractHandler(sht
						.getHandlerThread().getLooper(), context, null) {

					@Override
					public void myHandleMessage(Message msg) {
						TalkSGUtil.d("Flight record sent successfully");
					}
				};

				SendReportTask sendTask = new SendReportTask();
				sendTask.setHandler(handler);

				// send in current thread
				sendTask.doInBackground(msg);

				TalkSGUtil
						.d("FlightRecorder OnCompleteListenerImpl send file already.");
			} catch (IOException ioe) {
				TalkSGUtil
						.e("Exception while zipping flight record to server, flight record not sent.",
								ioe);
			}

		}
	}

	private Handler handler;
	private CircularBuffer circularBuffer;

	public FlightRecorder(Context context) {
		SingleHandlerThread sht = SingleHandlerThread_.getInstance_(context);
		// All access to circularBuffer goes through this handler, which keeps it on one thread
		// without locks.
		handler = new Handler(sht.getHandlerThread().getLooper());
		circularBuffer = new CircularBuffer(context, "flight record",
				FLIGHT_RECORDER_SIZE);
	}

	public void log(String message) {
		log(message, null);
	}

	/**
	 * Returns immediately; the timestamp is taken when the posted task runs, not at the time of
	 * the call.
	 */
	public void log(final String message, final String tag) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				// Example: time 1000, tag "net", message "up" gives "1000;net;up". A null tag is
				// stored as "null". If the message contains ";", only the text before its first
				// ";" survives formatting.
				String toLog = new Date().getTime() + SEPARATOR + tag
						+ SEPARATOR + message;

				// add to buffer
				circularBuffer.put(toLog.getBytes());
			}
		});

	}

	public void formattedMessagesWithCompletion(OnCompleteListener completionTask) {
		TalkSGUtil.d("FlightRecorder formattedMessagesWithCompletion");
		formattedMessagesWithTags(completionTask, null); // nil tags == all tags
															// allowed
	}

	public void formattedMessagesWithTags(final OnCompleteListener completionTask,
			final String[] tags) {

		// With no listener there is no one to receive a result, so nothing is posted.
		if (completionTask == null)
			return;

		handler.post(new Runnable() {

			@Override
			public void run() {

				StringBuilder sb = new StringBuilder();
				int taken = 0;
				int recordIndex = circularBuffer.getEnd() - 1;
				TalkSGUtil
						.d("FlightRecorder formattedMessagesWithTags recordIndex="
								+ recordIndex);
				// Stops after 500 matching lines or once the index goes below 0. Null entries are
				// skipped and not counted.
				while (taken < FLIGHT_RECORDER_BATCH_SIZE && recordIndex >= 0) {
					byte[] dataBuffer = circularBuffer.get(recordIndex);
					TalkSGUtil
							.d("FlightRecorder formattedMessagesWithTags data="
									+ dataBuffer);

					if (dataBuffer != null) {
						String message = new String(dataBuffer);
						// For "1000;net;up" the tag is "net".
						String tag = message.split(SEPARATOR)[1];
						TalkSGUtil
								.d("FlightRecorder formattedMessagesWithTags tags="
										+ tags + ", tag=" + tag);
						// A null array or a "*" entry matches every tag.
						if ((tags == null) || TalkSGUtil.arrayContains(tags, "*")
								|| TalkSGUtil.arrayContains(tags, tag)) {
							sb.append(getFormattedMessage(message));
							sb.append("\n");
							taken++;
						}
						TalkSGUtil
								.d("FlightRecorder formattedMessagesWithTags inner recordIndex="
										+ recordIndex);
					}
					recordIndex--;
				}

				TalkSGUtil.d("FlightRecorder formattedMessagesWithTags sb=" + sb);

				// Called on the handler thread, with an empty string when nothing matched.
				completionTask.onComplete(sb.toString());
			}

		});
	}

	private String getFormattedMessage(String message) {
		// A limit of -1 keeps trailing empty fields, so an empty message still yields three
		// tokens. Example: "1000;net;up" becomes "<date> (net) up".
		String[] tokens = message.split(SEPARATOR, -1);
		long timestamp = Long.valueOf(tokens[0]);
		Date d = new Date(timestamp);
		return String.format("%s (%s) %s", sdf.format(d), tokens[1], tokens[2]);
	}

	/**
	 * Copies the whole input into one zip entry with an empty name, in 2048-byte reads, and closes
	 * the input. It returns a stream over the zipped bytes, which are held fully in memory.
	 */
	public InputStream getCompressed(InputStream is) throws IOException {
		byte[] buf = new byte[2048];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		BufferedInputStream bis = new BufferedInputStream(is, buf.length);

		ZipEntry entry = new ZipEntry("");
		zos.putNextEntry(entry);

		int len;
		while ((len = bis.read(buf, 0, buf.length)) != -1) {
			zos.write(buf, 0, len);
		}
		bis.close();
		zos.closeEntry();
		zos.close();

		// now read from bos
		byte[] baos = bos.toByteArray();

		return new ByteArrayInputStream(baos);
	}

}
