package com.alvero.dbrefresh;

/**
 * Reason that has initiated table update request.
 *
 * @see Updatable
 */
public enum UpdateReason {
    /**
     * Update runs regardless of whether an UI component is currently showing.
     */
    UNCONDITIONAL,

    /**
     * User has requested update through UI. Update runs only if UI component is currently showing.
     */
    INITIATED_BY_USER,

    /**
     * Update is initiated by timer. Update runs only if UI component is currently showing.
     */
    INITIATED_BY_TIMER
}
