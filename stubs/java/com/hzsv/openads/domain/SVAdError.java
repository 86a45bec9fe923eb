// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.domain;

/** An ad error: a code and a message. */
public class SVAdError {
    private final int code;
    private final String msg;

    public SVAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /** Read by reflection in UserProfileActivity; same text as getMsg. */
    public String getMessage() {
        return msg;
    }
}
