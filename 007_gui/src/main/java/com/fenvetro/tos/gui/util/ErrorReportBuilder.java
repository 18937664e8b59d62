/*
 * Collects diagnostics for an error report: the error class, location and message go into an
 * ErrorReport, while files, images, property lists, the stack trace and a log tail become entries
 * of one in-memory zip archive. The zip stream and its byte buffer are created by the first
 * addFile call, and every later entry is appended to the same archive. finish() appends the
 * standard entries, then closeZipStream() must end the archive before addAttachment() or
 * writeErrorReport() read the buffer. writeErrorReport drops the buffer, so addAttachment has to
 * run before it when both are used.
 */
package com.fenvetro.tos.gui.util;

import com.fenvetro.logging.Logging;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;
import com.fenvetro.util.Utilities;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Priority;

public class ErrorReportBuilder {

	protected static final Logging log = Logging.getLogging(ErrorReportBuilder.class);

	/**
	 * Byte limit on the log tail that dumpLogFile copies, so only the last 100000 bytes of the log
	 * are kept.
	 */
	private static final int MAX_LOG_SIZE = 100000; 

	/**
	 * Either property is null when the program was not started by that launcher, and
	 * getNativeLauncherName prefers the first.
	 */
	private static final String INSTALL4J_MODULE = System.getProperty("exe4j.moduleName");
	private static final String LAX_MODULE = System.getProperty("lax.application.name");

	private static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz"); 

	/**
	 * Formats only the part of an interval shorter than a day, and formatTimeInterval switches it
	 * to GMT so no zone offset shifts the clock fields.
	 */
	private static final SimpleDateFormat interval_format = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Built once in the constructor through the overridable factory and then filled by the setters
	 * below.
	 */
	private final ErrorReport report;

	/**
	 * Returns formatted memory amount.
	 * 
	 * @param amount The amount in bytes.
	 * 
	 * @return The formatted amount.
	 */
	public static String formatMemory(long amount) {
		// Adding 512 before dividing rounds to the nearest kilobyte: 1535 bytes gives 1K, while
		// 1536 bytes gives 2K.
		amount = (amount + 512) / 1024; // amount in kb
		if (amount < 1000)
			return Integer.toString((int) amount) + 'K';
		StringBuffer sb = new StringBuffer();
		// At 1000K and above the result is thousands, a comma, then a three-digit remainder, so
		// 1,234,567 bytes becomes 1206 kilobytes and prints as "1,206K".
		sb.append(Integer.toString((int) (amount / 1000))).append(',');
		String s = Integer.toString((int) (amount % 1000));
		// The loop adds leading zeros until the remainder has three digits, so 1005K prints as
		// "1,005K" and not "1,5K".
		for (int i = s.length(); ++i <= 3;)
			sb.append('0');
		sb.append(s).append('K');
		return new String(sb);
	}

	/**
	 * Returns formatted time stamp.
	 * 
	 * @param time The time stamp in milliseconds since the epoch.
 	 * 
	 * @return The formatted time stamp.
	 */
	public static String formatTime(long time) {
		return time_format.format(new Date(time));
	}

	/**
	 * Returns formatted time interval.
	 * 
	 * @param interval The time interval in milliseconds.
 	 * 
	 * @return The formatted time interval.
	 */
	public static String formatTimeInterval(long interval) {
		interval_format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Negative intervals are clamped, so they print as "0 days 00:00:00.000".
		interval = Math.max(interval, 0);
		// Whole days are removed first and the rest is formatted as a GMT clock time, so
		// 90,061,001 ms becomes 1 day plus 3,661,001 ms and prints as "1 days 01:01:01.001".
		long days = interval / 24/60/60/1000; // time = days + HH:mm:ss.SSS
		interval -= days * 24*60*60*1000;
		return days + " days " + interval_format.format(new Date(interval));
	}

	/**
	 * Raw map of string keys and values, written to custom.properties by dumpCustomProperties.
	 */
	private final Map custom_properties = new HashMap();

	private Throwable error;

	/**
	 * Null until the first addFile call, and null again after closeZipStream, so the next entry
	 * then starts a new archive in a new buffer.
	 */
	private ZipOutputStream zip_out;

	/**
	 * Receives the zip bytes through a checksum stream; writeErrorReport sets it to null.
	 */
	private ByteArrayOutputStream byte_out;

	/**
	 * Assigned only after the report file has been written successfully.
	 */
	private String report_file_url;

	public ErrorReportBuilder() {
		// The factory is called from the constructor, so an override runs before the subclass's
		// own field initializers.
		report = createErrorReport();
	}

	protected synchronized ErrorReport createErrorReport() {
		return new ErrorReport();
	}

	/**
	 * Adds custom property to this report.
	 * 
	 * @param key The property key.
	 * @param value The property value.
	 */
	public synchronized void setProperty(String key, String value) {
		custom_properties.put(key, value);
	}

	/**
	 * Sets error and retrieves 
	 * error class, error location, and error message
	 * from the error.
	 * 
	 * @param t The error.
	 */
	public synchronized void setError(Throwable t) {
		// The field is replaced even with null, which stops dumpStackTrace from writing a trace,
		// but the report fields set from an earlier error stay as they were.
		error = t;
		if (t != null) {
			report.setErrorClass(t.getClass().getName());
			setLocation(t);
			setMessage(t.getMessage());
		}
	}

	/**
	 * Sets error location.
	 * 
	 * @param t The error.
	 */
	public void setLocation(Throwable t) {
		if (t != null)
			setLocation(t.getStackTrace());
	}

	/**
	 * Sets error location.
	 * 
	 * @param t The thread whose stack trace is used.
	 */
	public void setLocation(Thread t) {
		if (t != null)
			setLocation(t.getStackTrace());
	}

	/**
	 * Sets error location.
	 * 
	 * @param trace The error stack trace.
	 */
	public void setLocation(StackTraceElement[] trace) {
		// The location is the top frame as class.method, for example "java.util.ArrayList.get"; a
		// null or empty trace leaves the earlier location unchanged.
		if (trace != null && trace.length != 0)
			setLocation(trace[0].getClassName() + '.' + trace[0].getMethodName());
	}

	/**
	 * Sets error location.
	 * 
	 * @param location The error location.
	 */
	public synchronized void setLocation(String location) {
		// Null or empty values are ignored here and in the setters below, so the report keeps its
		// previous value.
		if (location != null && location.length() != 0)
			report.setLocation(location);
	}

	/**
	 * Sets error message.
	 * 
	 * @param message The error message.
	 */
	public synchronized void setMessage(String message) {
		if (message != null && message.length() != 0)
			report.setMessage(message);
	}

	public synchronized void setBuildNumber(String build_number) {
		if (build_number != null && build_number.length() != 0)
			report.setBuildNumber(build_number);
	}

	public synchronized void SetType(String type) {
		if (type != null && type.length() != 0)
			report.setType(type);
	}

	/**
	 * Sets screen dimension.
	 */
	public synchronized void addScreenDimension() {
		// In a headless environment no screen is recorded; otherwise the value looks like
		// "1920x1080x24", meaning width, height and bits per pixel.
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screen_size = toolkit.getScreenSize();
			int pixel_size = toolkit.getColorModel().getPixelSize();
			String screen = screen_size.width + "x" + screen_size.height + "x" + pixel_size;
			report.setScreen(screen);
		} catch (HeadlessException e) {
			// ignored - no screen dimension
		}
	}

	/**
	 * Sets system properties.
	 */
	public void addSystemProperties() {
		// Each value is passed through unchanged and is null when the property is not set.
		report.setJavaVendor(System.getProperty("java.vendor"));
		report.setJavaVersion(System.getProperty("java.version"));
		report.setOsName(System.getProperty("os.name"));
		report.setOsArch(System.getProperty("os.arch"));
		report.setOsVersion(System.getProperty("os.version"));
	}

	/**
	 * Sets report attachment. 
	 */
	protected void addAttachment() {
		// Copies whatever bytes the buffer holds, so the zip is complete only if closeZipStream
		// ran first; after writeErrorReport the buffer is null and nothing is attached.
		if (byte_out != null)
			report.setAttachment(byte_out.toByteArray());
	}

	public synchronized ErrorReport getReport() {
		return report;
	}

	public synchronized String getReportFileURL() {
		return report_file_url;
	}

	/**
	 * Adds specified file to the report.
	 */
	public synchronized void addFile(String file, byte[] data, long time) {
		// Entries without a name or without data are skipped, and a time of zero or less means the
		// current time, which is why generated entries pass 0.
		if (file == null || file.length() == 0)
			return;
		if (data == null || data.length == 0)
			return;
		if (time <= 0)
			time = System.currentTimeMillis();
		// The first entry creates the buffer and the zip stream, and every later entry shares them
		// until closeZipStream.
		if (zip_out == null) {
			byte_out = new ByteArrayOutputStream();
			zip_out = new ZipOutputStream(new CheckedOutputStream(byte_out, new Adler32()));
		}
		try {
			ZipEntry ze = new ZipEntry(file);
			ze.setTime(time);
			// putNextEntry closes the previous entry; reusing a name throws a ZipException, which
			// is caught and logged like any other IOException.
			zip_out.putNextEntry(ze);
			zip_out.write(data);
		} catch (IOException e) {
			log.error("Error zipping file " + file, e);
		}
	}

	/**
	 * Adds specified file to the report.
	 */
	public void addFile(String file, long max_length) {
		// The zip entry gets the same name as the path given, including any directories.
		addFile(file, file, max_length);
	}
	
	/**
	 * Adds specified file to the report.
	 * The {@code file} is the name of the file that will be copied.
	 * The {@code toFile} is the resulting name in the error report zip.
	 */
	public void addFile(String file, String toFile, long max_length) {
		if (file == null || file.length() == 0)
			return;
		File f = new File(file);
		// Missing, unreadable and empty files, and directories, are skipped without a log message.
		if (!f.isFile() || !f.canRead())
			return;
		if (f.length() == 0)
			return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			long length = f.length();
			// Only the last max_length bytes are kept: a 250,000-byte log with a limit of 100000
			// skips 150,000 bytes and copies the final 100,000.
			if (length > max_length)
				length -= in.skip(length - max_length);
			// The buffer is at most 8192 bytes and can be smaller for short files; the loop stops
			// when read returns 0 or -1.
			byte[] buf = new byte[Math.min(8192, (int) length)];
			int len;
				while ((len = in.read(buf)) > 0)
					baos.write(buf, 0, len);
				// The file's modification time becomes the time of the zip entry.
				addFile(toFile, baos.toByteArray(), f.lastModified());
		} catch (IOException e) {
				log.error("Error copying file " + file, e);
		} finally {
				Utilities.close(in);
			Utilities.close(baos);
		}
	}

	/**
	 * Adds specified image to the report.
	 */
	public void addImage(String file, RenderedImage image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The image is encoded as PNG in memory, and the entry gets the current time because 0
			// is passed.
			ImageIO.write(image, "png", baos);
			addFile(file, baos.toByteArray(), 0);
		} catch (IOException e) {
			log.error("Error encoding image file " + file, e);
		}
	}

	/**
	 * Writes one "name=value" line for each key, in the order the set returns them, so a key
	 * missing from the map prints as "name=null".
	 */
	public void addProperties(String file, Set<String> keys, Map<String, ?> properties) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		for (String name : keys) {
			pw.println(name + "=" + properties.get(name));
		}
		// The PrintWriter buffers its output, so it must be flushed before the bytes are read.
		pw.flush();
		addFile(file, baos.toByteArray(), 0);
	}

	/**
	 * Copies the report fields that are set, plus the local time, the time zone and the runtime
	 * memory figures, into the custom properties so they appear in custom.properties; used memory
	 * is total minus free.
	 */
	protected void dumpCustomProperties() {
		if (report.getErrorClass() != null)
			setProperty("error.class", report.getErrorClass());
		if (report.getMessage() != null)
			setProperty("message", report.getMessage());
		if (report.getLocation() != null)
			setProperty("location", report.getLocation());
		if (report.getBuildNumber() != null)
			setProperty("build.number", report.getBuildNumber());
		if (report.getScreen() != null)
			setProperty("screen", report.getScreen());
		setProperty("time.local", formatTime(System.currentTimeMillis()));
		setProperty("time.zone", TimeZone.getDefault().getID());
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		setProperty("memory.runtime.free", formatMemory(free));
		setProperty("memory.runtime.total", formatMemory(total));
		setProperty("memory.runtime.used", formatMemory(total - free));
		setProperty("memory.runtime.max", formatMemory(runtime.maxMemory()));
		// The keys come from a HashMap, so the order of lines in the file is not fixed.
		addProperties("custom.properties", custom_properties.keySet(), custom_properties);
	}

	protected void dumpSystemProperties() {
		// The raw cast is needed because Properties is a Map of Object to Object; only keys whose
		// key and value are both strings are listed.
		addProperties("system.properties", System.getProperties().stringPropertyNames(), (Map) System.getProperties());
	}

	protected void dumpStackTrace() {
		if (error != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			error.printStackTrace(pw);
			pw.flush();
			addFile("stacktrace.txt", baos.toByteArray(), 0);
		}
	}

	protected void dumpLogFile() {
		// The entry is always named client.log; if no log file is found the null name makes
		// addFile return without adding anything.
		addFile(findLogFile(), "client.log", MAX_LOG_SIZE);
	}

	protected void addInfoPlistFile() {
		String launcher_name = getNativeLauncherName();
		if (launcher_name == null)
			return;
		// The launcher name has no directories, so the path is resolved against the working
		// directory; Long.MAX_VALUE copies the file whole under the name Info.plist.
		File info_plist = new File(launcher_name +
				File.separator + "Contents" +
				File.separator + "Info.plist");
		addFile(info_plist.getPath(), info_plist.getName(), Long.MAX_VALUE);
	}

	/**
	 * Appends the standard entries in a fixed order, adding Info.plist only on macOS, and does not
	 * close the archive.
	 */
	public void finish() {
		dumpCustomProperties();
		dumpSystemProperties();
		dumpStackTrace();
		dumpLogFile();
		if (OsType.MAC == OsTypeProvider.INSTANCE.getCurrentOsType())
			addInfoPlistFile();
	}

	/**
	 * Needs at least one earlier addFile call and a closed archive, since the buffer is otherwise
	 * null or holds an incomplete zip.
	 */
	protected void writeErrorReport(String file_path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file_path);
			out.write(byte_out.toByteArray());
			out.close();
			report_file_url = new File(file_path).toURL().toExternalForm();
		} catch (IOException e) {
			log.error("Error writing report file", e);
		} finally {
			// The buffer is dropped whether or not the write succeeded, so a later addAttachment
			// finds nothing to attach.
			byte_out = null;
			Utilities.close(out);
		}
	}

	/**
	 * Returns the file of the first FileAppender on the root logger whose threshold lets DEBUG
	 * through, or null when there is no such appender.
	 */
	protected static String findLogFile() {
		Enumeration appenders = Category.getRoot().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof FileAppender) {
				FileAppender fa = (FileAppender) appender; 
				Priority threshold = fa.getThreshold();
				// DEBUG.isGreaterOrEqual(threshold) holds when the threshold is DEBUG or lower,
				// meaning the appender writes debug messages; a missing threshold counts as
				// accepting everything.
				if (threshold == null || Priority.DEBUG.isGreaterOrEqual(threshold))
					return fa.getFile();
			}
		}
		return null;
	}

	protected String getNativeLauncherName() {
		String name = INSTALL4J_MODULE != null ? INSTALL4J_MODULE :
			LAX_MODULE;
		// Only the last path segment is kept, so "/opt/tool/launcher" becomes "launcher".
		if (name != null)
			name = new File(name).getName();
		return name;
	}

	protected void closeZipStream() {
		try {
			// Closing writes the zip's central directory into the buffer; this needs an open
			// stream, so at least one addFile call must come first.
			zip_out.close();
		} catch (IOException e) {
			log.error("Error finishing creating attachment", e);
		}
		zip_out = null;
	}
}
