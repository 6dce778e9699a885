/*
 * Routes activated hyperlinks by the scheme prefix of the event description. Action links lose
 * their prefix and go to onActionLink, help links are parsed into a HelpTopic, and web links are
 * opened unchanged. Subclasses override these hooks.
 */
package com.alvero.ui;

import com.alvero.actions.HelpAction;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

public class HyperlinkHandler implements HyperlinkListener {
  public HyperlinkHandler() {}

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Hover ENTERED and EXITED events are ignored.
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;

    final String url = e.getDescription();
    // A link with no description goes to Assertions.fail.
    if (url == null) Assertions.fail();

    if (url.startsWith("action://")) {
      onActionLink(url.substring("action://".length()));
    } else if (url.startsWith("help://")) {
      onHelpLink(HelpTopic.parse(url.substring("help://".length())));
    } else if (url.startsWith("http://") || url.startsWith("https://")) {
      onWebLink(url);
    } else {
      throw new UnexpectedTypeException(url);
    }
  }

  /**
   * Does nothing by default; subclasses that emit action links override it.
   */
  public void onActionLink(@NotNull String action) {}

  public void onHelpLink(@NotNull HelpTopic topic) {
    HelpAction.showHelp(topic);
  }

  public void onWebLink(@NotNull String url) {
    FileOpener.open(url);
  }
}
