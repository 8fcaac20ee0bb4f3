/*
 * Holds a release's code, name and minimum SDK; newerThan accepts it only when it is newer,
 * installable on this device and sensibly named.
 */
package ru.dorrovex.app;

final class ReleaseVersion {
    final int code;
    final String name;
    final int minSdk;
    ReleaseVersion(int code, String name, int minSdk) { this.code = code; this.name = name; this.minSdk = minSdk; }
    boolean newerThan(long current, int sdk) {
        return code > 0 && code > current && minSdk >= 26 && minSdk <= sdk && name != null && !name.trim().isEmpty() && name.length() <= 40;
    }
}
