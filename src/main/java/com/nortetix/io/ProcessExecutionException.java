package com.nortetix.io;

public class ProcessExecutionException extends Exception {
    private final int exitCode;

    public ProcessExecutionException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
