/*
 * Streams a device's system log through the native syslog interface and hands it out with noise
 * lines removed. init starts the native session and must run before getValue. getValue polls one
 * chunk, frees the native buffer, and drops empty lines and lines that fully match any filter
 * pattern. close stops the session once and makes later getValue calls return null. Filter
 * patterns are loaded once per process from conf/device_log_filter.conf and shared by all readers.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.CachedPattern;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

final class SyslogReader extends IosAutomationFactory {

    private static final Logger _log = Logger
            .getLogger(SyslogReader.class);

    /**
     * Cached after the first load; the conf file is not reread while the process runs.
     */
    private static List<String> logFilters;

    private static final List<String> defaultFilters = new IgnoredLogPatterns();

    // Reads the filter patterns from the conf file, writing the defaults if the file is missing.
    private static List<String> loadLogFilters() {
        if (logFilters != null)
            return logFilters;

        final File file = new File("conf", "device_log_filter.conf");
        logFilters = new LinkedList<>();
        boolean fromFile = false;
        // Lines starting with # are comments. If reading fails partway, the lines already read are
        // kept and the defaults are appended as well.
        if (file.exists()) {
            try (Stream<String> filters = Files.lines(file.toPath())) {
                filters.filter(x -> !x.startsWith("#")).forEach(logFilters::add);
                fromFile = true;
            } catch (Exception e) {
                _log.warn("Cannot read " + file.getAbsolutePath(), e);
            }
        } else {
            // A missing file is created with the defaults so they can be edited later; the
            // defaults are used whether or not the write succeeds.
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), defaultFilters, Charset.forName("UTF-8"));
            } catch (Exception e) {
                _log.warn("Cannot write " + file.getAbsolutePath(), e);
            }
        }
        if (!fromFile) {
            logFilters.addAll(defaultFilters);
        }
        return logFilters;
    }

    private final String udid;
    private ExperideviceLibrary.experi_syslog_t syslogHandle = null;
    private PointerByReference syslogHandleRef = new PointerByReference();
    private boolean close = false;

    SyslogReader(String udid) {
        this.udid = udid;
    }

    @Override
    protected void init() {
        int result = ExperideviceLibrary.experi_start_syslog(udid, null, syslogHandleRef);
        if (result != 0) {
            _log.error("Could not get log from device " + udid + ", code : " + result);
            throw new IllegalStateException("Could not get log from device " + udid);
        }
        syslogHandle = new ExperideviceLibrary.experi_syslog_t(syslogHandleRef.getValue());

    }

    @Override
    public synchronized Object getValue() {
        // Returns null when closed or when the native side has no data. Otherwise it returns a
        // string that is empty if every line was filtered; for example, "a\n\nb" with b filtered
        // returns "a\n".
        if (!close) {
            Pointer result = ExperideviceLibrary.experi_syslog_get(syslogHandle);
            if (result != Pointer.NULL) {
                String value = result.getString(0);
                // The native buffer is freed right after it is copied into a Java string.
                ExperideviceLibrary.experifree(result);

                if (value!=null && !value.isEmpty()) {
                    String[] lines = value.split("\n");
                    value = "";

                    for (String line : lines) {
                        if (!line.isEmpty()&&!isFilteredLine(line)) {
                            value += line+"\n";
                        }
                    }
                }
                return value;
            }
        }
        return null;
    }

    private boolean isFilteredLine(String line) {
        for (String filter : loadLogFilters()) {
            // matches() requires the pattern to cover the whole line, so a filter needs leading
            // and trailing .* to match only a fragment.
            if (CachedPattern.of(filter).matcher(line).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected synchronized boolean close() {
        if (close)
            return false;
        close = true;

        if (syslogHandle != null) {
            ExperideviceLibrary.experi_stop_syslog(syslogHandle);
        }
        syslogHandle = null;
        return true;
    }

}
