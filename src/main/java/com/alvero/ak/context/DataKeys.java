/*
 * Shared DataKey constants used to store values in and read them from a DataContext and the
 * per-component supplier registries. Each field is a distinct instance, and the key classes
 * compare by identity, so code must use these same fields and cannot build equal keys. The type
 * parameter fixes what getValue returns for each key.
 */
package com.alvero.ak.context;

import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Selection;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectIndex;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TopicEntry;
import com.alvero.calltree.CallNodeData;
import com.alvero.ui.frame.ConfigEditor;
import com.alvero.ak.actions2.SessionPanel;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class DataKeys {

  @NotNull
  public static final DataKey<AgeRange> SessionKey = new DataKey<>();
  @NotNull
  public static final DataKey<ConfigEditor> FrameKey = new DataKey<>();
  @NotNull
  public static final DataKey<JComponent> ComponentKey = new DataKey<>();
  @NotNull
  public static final DataKey<CallFrame> NodeKey = new DataKey<>();
  @NotNull
  public static final DataKey<HeapClass> ThreadKey = new DataKey<>();
  @NotNull
  public static final DataKey<String> TextKey = new DataKey<>();
  @NotNull
  public static final DataKey<ClassRef> SourceKey = new DataKey<>();
  @NotNull
  public static final DataKey<FieldRef> LocationKey = new DataKey<>();
  /**
   * Filled by ContextUtil.setBindings.
   */
  @NotNull
  public static final DataKey<List<? extends TopicEntry>> BindingsKey = new DataKey<>();
  /**
   * Read by obtainObjects and hasData, where a selection takes priority over IndexKey.
   */
  @NotNull
  public static final DataKey<IncomingRef> SelectionKey = new DataKey<>();
  /**
   * An index of 0 here means "no object" to DataAccessors.
   */
  @NotNull
  public static final DataKey<ObjectIndex> IndexKey = new DataKey<>();
  /**
   * Checked before NodeKey when a MethodInfo is looked up.
   */
  @NotNull
  public static final DataKey<MethodInfo> ValueKey = new DataKey<>();
  @NotNull
  public static final DataKey<NodeRef> ItemKey = new DataKey<>();
  /**
   * Every DataContext constructor seeds this key with a supplier that computes the popup location
   * on request.
   */
  @NotNull
  public static final DataKey<Point> PointKey = new DataKey<>();
  @NotNull
  public static final DataKey<SessionPanel> ViewKey = new DataKey<>();
  /**
   * Starting point for findTabRecord and findSelectedRecord.
   */
  @NotNull
  public static final DataKey<TabbedPane> TabbedKey = new DataKey<>();
  @NotNull
  public static final DataKey<CallNodeData> ScopeKey = new DataKey<>();
  @NotNull
  public static final DataKey<CallFrame> RootNodeKey = new DataKey<>();
  @NotNull
  public static final DataKey<ProfiledThread> MarkerKey = new DataKey<>();
  /**
   * When this key has no value, getMode returns SampleKind.CPU.
   */
  @NotNull
  public static final DataKey<SampleKind> ModeKey = new DataKey<>();
  /**
   * Typed Object because findObjectsOf accepts either an ObjectNode or an int array here.
   */
  @NotNull
  public static final DataKey<Object> ObjectKey = new DataKey<>();
  @NotNull
  public static final DataKey<Selection> FilterKey = new DataKey<>();
}
