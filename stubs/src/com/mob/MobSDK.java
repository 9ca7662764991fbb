// Stand-in for the MobTech SDK's consent entry (closed SDK, not served): records the user's privacy-policy answer.
package com.mob;

public class MobSDK {
    private static Boolean policyGranted;

    /**
     * The callback is ignored and never called, unlike MobSDK, which reports the outcome to it.
     */
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
        policyGranted = granted;
    }

    /** The last answer submitted, or null before any. */
    public static Boolean getPolicyGranted() {
        return policyGranted;
    }
}
