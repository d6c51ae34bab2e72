// Stand-in for an obfuscated library class of which the app reads only the static field `a`.
// The library itself is unknown, so this holds just that field.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
