// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.common;

public class AdSessionContext {
}
