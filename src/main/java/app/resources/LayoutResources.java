/*
 * Holds three fixed integer layout identifiers as constants, each assigned once in its own static
 * initializer block.
 */
package app.resources;

public final class LayoutResources {
    public final static int firstLayoutId;

    static {
        firstLayoutId = 2131492906;
    }

    public final static int secondLayoutId;

    static {
        secondLayoutId = 2131492908;
    }

    public final static int thirdLayoutId;

    static {
        thirdLayoutId = 2131492909;
    }
}
