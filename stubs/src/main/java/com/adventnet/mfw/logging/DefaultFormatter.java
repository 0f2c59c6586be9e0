// Stand-in for the maker's app server (DefaultFormatter): no registry serves it.
package com.adventnet.mfw.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: {@code yyyy-MM-dd HH:mm:ss.SSS|LEVEL|logger|thread id|message}, then the stack trace of the
 * record's throwable, if any.
 */
public class DefaultFormatter extends Formatter {
    private static final String NL = System.lineSeparator();

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder(128);
        synchronized (this) {
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        }
        sb.append('|').append(record.getLevel()).append('|').append(record.getLoggerName())
                .append('|').append(record.getLongThreadID()).append('|').append(formatMessage(record)).append(NL);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                record.getThrown().printStackTrace(pw);
            }
            sb.append(sw);
        }
        return sb.toString();
    }
}
