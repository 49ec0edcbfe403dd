package app.call;

import app.log.Logger;

/**
 * A source of radio log lines that hands each line to its listeners.
 */
public interface LogSource {

	void setLogSink(Logger logger);

	void addListener(LogLineListener listener);

	void removeListener(LogLineListener listener);

	void stop();
}
