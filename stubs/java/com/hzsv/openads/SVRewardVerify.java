// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads;

/** Result of a reward check, handed to onVideoRewarded. */
public class SVRewardVerify {
    private final boolean reward;
    private final int errorCode;
    private final String errorMsg;

    public SVRewardVerify(boolean reward, int errorCode, String errorMsg) {
        this.reward = reward;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public boolean isReward() {
        return reward;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
