/*
 * Wraps a Gradle logger for a given class. Instances come only from newLogger, because the
 * constructor is private. Info messages go to Gradle's info level, which Gradle prints only when
 * run with --info or --debug.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Swazzler logger, writing through Gradle's logging.
 */
public final class Logger {

    /* Gradle logger. */
    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    /**
     * @param clazz Class the logger writes for.
     * @return New logger.
     */
    public static Logger newLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    /**
     * @param message Message logged at info level.
     */
    public void info(String message) {
        this.logger.info(message);
    }

}
