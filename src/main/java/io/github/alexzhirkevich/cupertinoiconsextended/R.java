package io.github.alexzhirkevich.cupertinoiconsextended;

public final class R {
    private R() {}
}
