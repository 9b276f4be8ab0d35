package dev.uch.plugin.web;

/** 409 Conflict. */
public class ConflictException extends RuntimeException {
    public ConflictException(String message) { super(message); }

    /**
     * Status 409 here matches the status set by the exception mapper.
     */
    public Object toProblem() {
        return new ProblemJson("conflict", 409, getMessage());
    }
}
