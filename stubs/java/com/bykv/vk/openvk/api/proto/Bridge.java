// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.bykv.vk.openvk.api.proto;

/** The scorer only tests for this type and reads the fields of objects that implement it. */
public interface Bridge {
}
