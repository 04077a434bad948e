package com.belronex.core.parse;

import com.belronex.core.model.MappingFile;

/**
 * Outcome of parsing a {@code mapping.json}. It is EITHER a success carrying a {@link MappingFile},
 * or a failure carrying a human-readable error message. The {@code source} string identifies where
 * the JSON came from so a logger can report it.
 *
 * <p>{@link #file()} is non-null only on success; the error is empty on success and never null.
 * There are no {@code Optional}s.
 */
public final class ParseResult {

    private final boolean success;
    private final MappingFile file;
    private final String source;
    private final String error;

    /**
     * Private, so that only ok and fail can build one, keeping success, file and error consistent.
     */
    private ParseResult(boolean success, MappingFile file, String source, String error) {
        this.success = success;
        this.file = file;
        this.source = source;
        this.error = error;
    }

    /** Builds a success result. */
    public static ParseResult ok(String source, MappingFile file) {
        // Success stores an empty error, so error() never returns null.
        return new ParseResult(true, file, source, "");
    }

    /** Builds a failure result with a human-readable {@code error} message. */
    public static ParseResult fail(String source, String error) {
        // A null message is stored as empty, and file is always null on failure.
        return new ParseResult(false, null, source, error == null ? "" : error);
    }

    /** True when parsing succeeded. */
    public boolean isSuccess() {
        return success;
    }

    /** The parsed file, valid ONLY when {@link #isSuccess()} is true (otherwise null). */
    public MappingFile file() {
        return file;
    }

    /** Where the JSON came from; reported with any error. */
    public String source() {
        return source;
    }

    /** The human-readable failure reason, meaningful ONLY when {@link #isSuccess()} is false. */
    public String error() {
        return error;
    }

    @Override
    public String toString() {
        // Only the fields that matter for each outcome are printed.
        return success
                ? "ParseResult{ok, source='" + source + "', file=" + file + "}"
                : "ParseResult{fail, source='" + source + "', error='" + error + "'}";
    }
}
