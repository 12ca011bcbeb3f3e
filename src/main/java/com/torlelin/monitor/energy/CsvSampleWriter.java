/*
 * Collects samples from an observer stream into a CSV temp file, writing one comma-joined line per
 * sample and, if requested, a single header row taken from the first sample's parameter names.
 * Lines go through a BufferedWriter, and getTempFile and toString flush it before the file is
 * read, unless the writer is closed. onError and onComplete close the writer, after which
 * writeLine refuses more lines. cleanup closes the writer and deletes the file.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultObserver;
import com.torlelin.monitor.samples.Sample;
import com.torlelin.utils.ValueHolder;
import com.torlelin.utils.TempFileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CsvSampleWriter implements ResultObserver, AutoCloseable {

    protected static final Logger _log = Logger.getLogger(CsvSampleWriter.class);

    private final BufferedWriter writer;
    private final File tempFile;
    private final boolean writeHeader;
    /**
     * Stays empty until the first sample writes the header, so the header appears at most once per
     * writer.
     */
    private final ValueHolder<Boolean> headerWritten;
    /**
     * Set to true only by a successful close; writeLine, getTempFile and toString check it.
     */
    private final ValueHolder<Boolean> closed = new ValueHolder<>();

    public CsvSampleWriter(final boolean writeHeader) {
        try {
            // Any IOException from creating the file or opening the writer is rethrown as an
            // unchecked InternalException, so construction either yields an open writer or fails.
            tempFile = TempFileManager.getInstance().findOrCreateTempFile("samples", "csv", "", true);
            writer = new BufferedWriter(new FileWriter(tempFile));
            headerWritten = new ValueHolder<>();
        } catch (final IOException e) {
            throw new InternalException(e,
                    "Failed to create a temp file for data collection",
                    InternalException.INTERNAL_ERROR);
        }
        this.writeHeader = writeHeader;
    }

    public void writeLine(final List<String> subSamples) {
        if (closed.isPresent()) {
            throw new InternalException(null,
                    "Trying to add a line to CSV file, but file writer is already closed",
                    InternalException.INTERNAL_ERROR);
        }
        // Values are joined as they are, with commas and no quoting; e.g. ["a", "b,c"] becomes
        // a,b,c, which reads back as three columns.
        final String line = subSamples.stream().collect(Collectors.joining(","));
        try {
            writer.append(line + System.lineSeparator());
        } catch (final IOException e) {
            throw new InternalException(e, "Failed to add line to CSV file", InternalException.INTERNAL_ERROR);
        }
    }

    public File getTempFile() {
        // A missing temp file is an error. A flush failure is only logged, and the file is
        // returned with whatever has reached disk.
        if (!tempFile.exists()) throw new InternalException(null, "Temp CSV file doesn't exist.", InternalException.INTERNAL_ERROR);
        try {
            if (closed.isEmpty()) writer.flush();
        } catch (final IOException e) {
            _log.debug("Failed to flush contents to temp CSV file - " + tempFile);
        }
        return tempFile;
    }

    public void cleanup() {
        // Closing first makes the writer release the file before it is deleted; deleteQuietly
        // reports failure by returning false rather than throwing.
        close();
        if (FileUtils.deleteQuietly(tempFile)) {
            _log.debug("Deleted temp CSV file: " + tempFile.getPath());
        } else {
            _log.warn("Failed to delete CSV temp file: " + tempFile.getPath());
        }
    }

    @Override
    public void close() {
        try {
            // Once closed, repeated calls do nothing; if writer.close throws, closed stays unset
            // and a later call tries again.
            if (null == writer || closed.isPresent()) return;
            writer.close();
            closed.set(true);
        } catch (final IOException e) {
            _log.warn("Failed to close writer for file: " + tempFile);
        }
    }

    public void writeSample(final Sample sample) {
        // TODO better CSV formatter - this might create problems when field name contains comma
        if (writeHeader && headerWritten.isEmpty()) {
            writeLine(sample.getParameterNames());
            headerWritten.set(true);
        }
        writeLine(sample.getAsList());
    }

    @Override
    public void onError(final Throwable throwable) {
        // no events should come after, so close writer
        _log.error("CSV creator closing writer on stream error: " + throwable.getMessage());
        close();
    }

    @Override
    public void onComplete() {
        // no events should come after, so close writer
        _log.debug("CSV creator closing writer on stream complete. ");
        close();
    }

    @Override
    public String toString() {
        try {
            if (closed.isEmpty()) writer.flush();
            // Reads the whole file with the platform default charset; on an IO failure it logs and
            // returns an empty string instead of throwing.
            return new String(Files.readAllBytes(tempFile.toPath()));
        } catch (final IOException e) {
            _log.error("Failed to read temp CSV file", e);
            return "";
        }
    }

    @Override
    public void onNext(final Object r) {
        // Because the raw ResultObserver type is implemented, any object can arrive here, and one
        // that is not a Sample fails with ClassCastException.
        writeSample((Sample) r);
    }
}
