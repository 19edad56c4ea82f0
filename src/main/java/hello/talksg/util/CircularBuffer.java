/*
 * Keeps a bounded ring of byte chunks as files named by slot number in a folder under the app's
 * data directory. After each put, the start and end positions are saved to an index file. On
 * construction they are read back and clamped, so the ring survives restarts. Chunks last modified
 * seven or more days ago are deleted at construction and again during put once more than a day has
 * passed. Readers walk the slots from start, wrapping modulo size.
 */
package hello.talksg.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class CircularBuffer {

  private String absoluteDirPath;
  /**
   * Slot the next put writes to; getAll stops just before it.
   */
  private int end;
  /**
   * Slot of the oldest chunk, or -1 while nothing has been written.
   */
  private int start;
  private int size;
  /**
   * Time of the last old-file sweep, checked by put against one day.
   */
  private long lastDeleteTimeMillis;

  public CircularBuffer(Context context, String dirName, int size) {
    end = 0;
    start = -1;
    final String dir = context.getApplicationInfo().dataDir + File.separator + dirName;
    final File absoluteDir = new File(dir);
    if (!absoluteDir.exists()) {
      absoluteDir.mkdirs();
    }
    this.absoluteDirPath = dir;
    this.size = size;
    createDirectoryStructure();
    deleteOldFiles(-7, absoluteDirPath);
    lastDeleteTimeMillis = System.currentTimeMillis();
  }

  /**
   * Delete chunk files in the log folder which were modified before the given day offset.
   * The index file is kept.
   *
   * @param before day offset from today, negative for past days
   * @param absoluteLogsDir folder holding the chunks
   */
  private void deleteOldFiles(int before, String absoluteLogsDir) {
    TalkSGUtil.d("CircularBuffer deleteOldFiles dir=" + absoluteLogsDir + ", size=" + size + ", end="
        + end);
    if (absoluteLogsDir == null || absoluteLogsDir.isEmpty()) {
      TalkSGUtil.d("CircularBuffer deleteOldFiles dir is empty.");
      return;
    }
    Calendar instance = Calendar.getInstance();
    // With before = -7 the cutoff is this moment a week ago; AgeFileFilter accepts files modified
    // no later than that, and TrueFileFilter makes the listing descend into subfolders.
    instance.add(Calendar.DAY_OF_YEAR, before);
    Collection<File> filesToBeDeleted =
        FileUtils.listFiles(new File(absoluteLogsDir), new AgeFileFilter(instance.getTime()),
            TrueFileFilter.TRUE);
    for (File file : filesToBeDeleted) {
      // The index file is spared so start and end survive; deleted chunks later read as missing
      // and end the read loops early.
      if (!file.getAbsoluteFile().getName().contains(INDEXES_FILE_NAME)) {
        boolean success = FileUtils.deleteQuietly(file);
        TalkSGUtil.d("CircularBuffer deleteOldFiles file=" + file + ", success=" + success);
        if (!success) {
          TalkSGUtil.d("CircularBuffer deleteOldFiles file=" + file);
        }
      }
    }
  }


  private void createDirectoryStructure() {
    String indexFilePath = absoluteDirPath + File.separator + INDEXES_FILE_NAME;
    File file = new File(indexFilePath);
    if (file.exists()) {
      byte[] fileContents = getFileContents(file);
      String indexes = new String(fileContents);
      if (!indexes.isEmpty()) {
        String[] index = indexes.split(SEPARATOR);
        start = Integer.valueOf(index[0]);
        end = Integer.valueOf(index[1]);
      }
      // Clamping keeps saved positions within the current size, e.g. a saved end of 9 with size 5
      // becomes 5.
      if (start < -1) {
        start = -1;
      } else if (start > size) {
        start = size;
      }
      if (end < 0) {
        end = 0;
      } else if (end > size) {
        end = size;
      }
    }
  }

  public void put(byte[] value) {
    if (value == null) {
      return;
    }
    long currentTimeMillis = System.currentTimeMillis();
    // Repeats the sweep in long-running sessions once more than a day has passed since the last
    // one.
    if (currentTimeMillis - lastDeleteTimeMillis > TimeUnit.DAYS.toMillis(1)) {
      if (absoluteDirPath != null) {
        deleteOldFiles(-7, absoluteDirPath);
        lastDeleteTimeMillis = currentTimeMillis;
      }
    }
    // The chunk file is named by the end slot, so this overwrites whatever the slot held before.
    String filePath = absoluteDirPath + File.separator + end;
    TalkSGUtil.d("FlightRecorder chunkPath=" + filePath);
    writeFileContents(new File(filePath), value);
    if (start < 0) {
      start = 0;
    }

    // Example with size 3: after three puts end wraps to 0, meets start 0 and start moves to 1, so
    // getAll then returns slots 1 and 2.
    end = (end + 1) % size;
    // buffer is full: drop the oldest chunk
    if (end == start) {
      start = (start + 1) % size;
    }
    // Rewritten after every put so a restart resumes from these positions.
    String content = start + SEPARATOR + end;
    String indexFilePath = absoluteDirPath + File.separator + INDEXES_FILE_NAME;
    TalkSGUtil.d("FlightRecorder indexPath=" + indexFilePath);
    writeFileContents(new File(indexFilePath), content.getBytes());

  }

  public void listAllFile(String directory) {
    File f = new File(directory);
    File s[] = f.listFiles();
    for (int i = 0; i < s.length; i++) {
      if (s[i].isFile()) {
        TalkSGUtil.d("CircularBuffer File " + s[i].getName());
      } else if (s[i].isDirectory()) {
        TalkSGUtil.d("CircularBuffer Directory " + s[i].getName());
      }
    }
  }

  public int getEnd() {
    return end;
  }


  /**
   * Returns the n-th chunk counted from the start of the buffer.
   */
  public byte[] get(int n) {
    if (n < 0 || n > size) {
      return null;
    }
    // Example: size 5, start 3, n 4 reads file 2; a missing file yields null.
    int t = (start + n) % size;
    String filePath = absoluteDirPath + File.separator + t;
    return getFileContents(new File(filePath));
  }

  /**
   * Reads up to n chunks from start, stopping at the first missing file but not at end, so it can
   * return chunks from slots past end that are still on disk.
   */
  public List<byte[]> getTop(int n) {
    if (start < 0 || n < 0) {
      return null;
    }
    List<byte[]> topBytes = new ArrayList<byte[]>();
    int counter = start;
    int i = 0;
    while (i < n) {
      String filePath = absoluteDirPath + File.separator + counter;
      byte[] fileContents = getFileContents(new File(filePath));
      if (fileContents == null) {
        break;
      } else {
        topBytes.add(fileContents);
      }
      counter++;
      counter = counter % size;
      i++;
    }
    return topBytes;
  }

  /**
   * Returns chunks from start up to, not including, end, or null before the first put.
   */
  public List<byte[]> getAll() {
    if (start < 0) {
      return null;
    }
    List<byte[]> allBytes = new ArrayList<byte[]>();
    int counter = start;
    while (counter != end) {
      String filePath = absoluteDirPath + File.separator + counter;
      byte[] fileContents = getFileContents(new File(filePath));
      if (fileContents == null) {
        break;
      } else {
        allBytes.add(fileContents);
      }
      counter++;
      counter = counter % size;
    }
    return allBytes;
  }

  /**
   * Returns null when the file is absent or reading fails, which the read loops treat as the end
   * of the data.
   */
  private byte[] getFileContents(File file) {
    if (!file.exists())
      return null;
    byte[] payload = null;
    BufferedInputStream bis = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bis = new BufferedInputStream(new FileInputStream(file));
      byte[] buf = new byte[1024];

      for (int s; (s = bis.read(buf)) > 0;) {
        bos.write(buf, 0, s);
      }

      bis.close();
      payload = bos.toByteArray();
      bos.close();
    } catch (IOException e) {
      TalkSGUtil.w("io exception in CircularBuffer: " + e.getMessage());
    } finally {
      IOUtils.closeQuietly(bis);
    }

    return payload;
  }

  /**
   * Replaces the file's whole content; failures are only logged, so put still goes on to update
   * the index.
   */
  private void writeFileContents(File file, byte[] value) {
    OutputStream out = null;
    try {
      out = new FileOutputStream(file);
      out.write(value);
      out.close();
      TalkSGUtil.d("FlightRecorder writeFileContents file=" + file);
    } catch (IOException e) {
      TalkSGUtil.w("io exception in CircularBuffer: " + e.getMessage());
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  private static final String INDEXES_FILE_NAME = "indexes";
  private static final String SEPARATOR = ",";

}
