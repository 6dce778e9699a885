/*
 * Lets an owner switch a component between its full and collapsed form.
 */
package com.alvero.ak.ui;

public interface Collapsible {
    void setCollapsed(boolean collapsed);
}
