package com.mivorio.dev677517.app706265;

/** The hardware canvas's maximum bitmap size, recorded by MaxTextureSizeLinearLayout on its first draw. */
public class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
