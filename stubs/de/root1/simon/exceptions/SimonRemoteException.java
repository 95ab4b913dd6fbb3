// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon.exceptions;

/**
 * A remote call failed: its connection is closed, closed while the call waited, or the caller was
 * interrupted while waiting.
 */
public class SimonRemoteException extends RuntimeException {

    public SimonRemoteException(String message) {
        super(message);
    }
}
