package com.belrenex.listen;

import java.util.UUID;

/** Made once per process at random, so only the app's own code can send secret-checked actions. */
final class CommandSecret {
    static final String VALUE = UUID.randomUUID().toString();

    private CommandSecret() {}
}
