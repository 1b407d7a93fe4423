package com.zallenor.utils.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes to directory/prefix + (start of the current period in datePattern) + suffix,
 * and starts a new file every period minutes. The layout is set after construction.
 */
public class PeriodRollingFileAppander extends FileAppender {
	private final String directory;
	private final String prefix;
	private final String suffix;
	private final SimpleDateFormat format;
	private final long periodMillis;
	private long nextPeriod;

	public PeriodRollingFileAppander(String directory, String datePattern, String prefix, String suffix, long period)
			throws IOException {
		this.directory = directory;
		this.prefix = prefix;
		this.suffix = suffix;
		this.format = new SimpleDateFormat(datePattern);
		this.periodMillis = period * 60 * 1000;
		new File(directory).mkdirs();
		openPeriodFile(System.currentTimeMillis());
	}

	// opens the file of the period holding the given time; periods are counted from local midnight of the epoch
	private void openPeriodFile(long time) throws IOException {
		long start = time - (time + TimeZone.getDefault().getOffset(time)) % periodMillis;
		nextPeriod = start + periodMillis;
		String name = prefix + format.format(new Date(start)) + suffix;
		setFile(new File(directory, name).getPath(), true, bufferedIO, bufferSize);
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		if (event.timeStamp >= nextPeriod) {
			try {
				openPeriodFile(event.timeStamp);
			} catch (IOException e) {
				errorHandler.error("unable to open the log file of the next period", e, ErrorCode.FILE_OPEN_FAILURE);
				return;
			}
		}
		super.subAppend(event);
	}
}
