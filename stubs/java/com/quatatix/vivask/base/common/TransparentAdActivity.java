// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.common;

/** The same ad activity over a transparent window (its theme is set in the manifest). */
public class TransparentAdActivity extends AdActivity {
}
