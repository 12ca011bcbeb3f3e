/*
 * Offers static entry points that each start a new OptionsBuilder with one option set, ready for
 * chaining. Callers share no state, and the private constructor blocks instances.
 */
package com.torlelin.image.xpath;

public class OptionsFactory {

    public static OptionsBuilder withVisible(boolean visible) {

        return new OptionsBuilder().setVisible(visible);

    }

    ;

    public static OptionsBuilder withSkipHidden(boolean skipHidden) {

        return new OptionsBuilder().setSkipHidden(skipHidden);

    }

    public static OptionsBuilder withIncludeChildren(boolean includeChildren) {

        return new OptionsBuilder().setIncludeChildren(includeChildren);

    }

    private OptionsFactory() {
    }

    ;

}
