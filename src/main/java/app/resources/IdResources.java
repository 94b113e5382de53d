/*
 * Holds three fixed integer identifiers as constants, each assigned once in its own static
 * initializer block.
 */
package app.resources;

public final class IdResources {
    public final static int firstId;

    static {
        firstId = 2131296503;
    }

    public final static int secondId;

    static {
        secondId = 2131296753;
    }

    public final static int thirdId;

    static {
        thirdId = 2131296807;
    }
}
