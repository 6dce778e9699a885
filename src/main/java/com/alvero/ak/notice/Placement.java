/*
 * Side of the notification for the close button; NONE omits it.
 */
package com.alvero.ak.notice;

public enum Placement {
    NONE, LEFT, RIGHT
}
