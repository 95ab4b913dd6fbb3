// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon.exceptions;

public class LookupFailedException extends Exception {

    public LookupFailedException(String message) {
        super(message);
    }
}
