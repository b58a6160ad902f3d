/*
 * Runtime exception for schema validation failures; its message is built by String.format from the
 * format string and arguments.
 */
package com.tormetia.asm.settings.utils;

/**
 * Exception to report errors in schema
 */
public class MokiASMSchemaValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MokiASMSchemaValidationException(String format, Object... params) {
        super(String.format(format, params));

    }
}
