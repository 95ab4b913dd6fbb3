// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose objects travel by reference: the receiver gets a proxy implementing the
 * interfaces named in value, and calls on it run back in the sender.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SimonRemote {
    Class<?>[] value();
}
