package com.alvero.ui;

import java.awt.event.MouseAdapter;

/**
 * Base of the mouse listeners of the UI: every event is ignored unless overridden.
 */
public class MouseAdapterBase extends MouseAdapter {
}
