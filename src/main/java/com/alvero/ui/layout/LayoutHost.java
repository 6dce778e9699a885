package com.alvero.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a window's content, an optional banner above it, and overlays (balloons, tooltips,
 * floating header parts) that are placed freely on top. A window without one gets a host in its
 * layered pane the first time one is asked for; that host only takes mouse events over its
 * overlays.
 */
public class LayoutHost extends JComponent {
  private static final String KEY = "LayoutHost.instance";
  private @Nullable JComponent content;
  private @Nullable JComponent banner;

  public LayoutHost() {
    this(null);
  }

  public LayoutHost(final @Nullable JComponent content) {
    setLayout(new HostLayout());
    setContent(content);
  }

  /**
   * The host of the nearest window content around the component.
   */
  public static @NotNull LayoutHost of(final @NotNull Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      if (c instanceof LayoutHost) return (LayoutHost)c;
    }
    final JRootPane rootPane = SwingUtilities.getRootPane(component);
    if (rootPane == null) {
      throw new IllegalStateException("Component is not shown in a window: " + component);
    }
    final Object existing = rootPane.getClientProperty(KEY);
    if (existing instanceof LayoutHost) return (LayoutHost)existing;
    final JLayeredPane layeredPane = rootPane.getLayeredPane();
    final LayoutHost host = new LayoutHost();
    host.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
    layeredPane.add(host, JLayeredPane.PALETTE_LAYER);
    layeredPane.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        host.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
        host.validate();
      }
    });
    rootPane.putClientProperty(KEY, host);
    return host;
  }

  public final @Nullable JComponent getContent() {
    return content;
  }

  public final void setContent(final @Nullable JComponent content) {
    if (this.content != null) remove(this.content);
    this.content = content;
    if (content != null) add(content);
    revalidate();
    repaint();
  }

  public final @Nullable JComponent getBanner() {
    return banner;
  }

  /**
   * Shows a component across the top, above the content; null removes it.
   */
  public final void setBanner(final @Nullable JComponent banner) {
    if (this.banner != null) remove(this.banner);
    this.banner = banner;
    if (banner != null) add(banner);
    revalidate();
    repaint();
  }

  /**
   * Overlays are added in front of everything added before them.
   */
  public final void addOverlay(final @NotNull JComponent overlay) {
    add(overlay, 0);
    // Lays out what the overlay holds; overlays keep the bounds their owners gave them.
    validate();
    repaint(overlay.getBounds());
  }

  public final @NotNull Point convertPoint(final @NotNull Component source, final int x, final int y) {
    return SwingUtilities.convertPoint(source, x, y, this);
  }

  public final @NotNull Point convertPoint(final @NotNull Component source, final @NotNull Point point) {
    return SwingUtilities.convertPoint(source, point, this);
  }

  public final @NotNull Rectangle convertRect(final @NotNull Component source, final @NotNull Rectangle rect) {
    return SwingUtilities.convertRectangle(source, rect, this);
  }

  /**
   * The point at the given offset from the component's origin, in this host's coordinates.
   */
  public final @NotNull Point locate(final @NotNull Component component, final @NotNull Point offset) {
    return convertPoint(component, offset.x, offset.y);
  }

  @Override
  public boolean isOptimizedDrawingEnabled() {
    return false;
  }

  /**
   * Without content the host is see-through for the mouse except over its overlays.
   */
  @Override
  public boolean contains(final int x, final int y) {
    if (content != null) return super.contains(x, y);
    for (final Component child : getComponents()) {
      if (child.isVisible() && child.getBounds().contains(x, y)) return true;
    }
    return false;
  }

  private final class HostLayout implements LayoutManager {
    @Override
    public void addLayoutComponent(final String name, final Component comp) {
    }

    @Override
    public void removeLayoutComponent(final Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(final Container parent) {
      final Dimension size = content != null ? content.getPreferredSize() : new Dimension(0, 0);
      if (banner != null) size.height += banner.getPreferredSize().height;
      return size;
    }

    @Override
    public Dimension minimumLayoutSize(final Container parent) {
      final Dimension size = content != null ? content.getMinimumSize() : new Dimension(0, 0);
      if (banner != null) size.height += banner.getMinimumSize().height;
      return size;
    }

    /**
     * Banner and content are laid out; overlays keep the bounds their owners gave them.
     */
    @Override
    public void layoutContainer(final Container parent) {
      int top = 0;
      if (banner != null) {
        top = banner.getPreferredSize().height;
        banner.setBounds(0, 0, getWidth(), top);
      }
      if (content != null) {
        content.setBounds(0, top, getWidth(), getHeight() - top);
      }
    }
  }
}
