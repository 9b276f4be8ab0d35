package dev.uch.plugin.web;

/** 428 Precondition Required. */
public class PreconditionRequiredException extends RuntimeException {
    public PreconditionRequiredException(String message) { super(message); }
    /**
     * The message becomes the title of the 428 problem body.
     */
    public Object toProblem() {
        return new ProblemJson("precondition", 428, getMessage());
    }
}
