// Stand-in for an obfuscated library class that the application keeps a reference to: only the static instance.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
