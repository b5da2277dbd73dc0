package com.me.edr.jersey;

/**
 * Names of the REST APIs this module gives the host; the host mounts each under /api/<name>/.
 */
public class EDRProvider {
    /**
     * Changing this value moves every EDR endpoint to another /api/ path.
     */
    public static final String EDRAPI = "edr";
}
