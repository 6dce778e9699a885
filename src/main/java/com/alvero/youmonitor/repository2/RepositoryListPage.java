/*
 * Shows the repositories a server reported in a one-column table with no header and, once the user
 * picks one, adds it locally as a server-backed repository. The wizard calls handleRequest,
 * validate and describe with an untyped settings object. Each casts it to RepositoryConnector and
 * forwards to loadRepositories, validate or createRepository. loadRepositories fills
 * RepositoryTableModel from settings.repositories, and createRepository later reads the table's
 * selection, so rows must be loaded before a choice can be made. The model holds the current array
 * and keys each row by its GUID.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.ui.AbstractLabelFilter;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledText;
import com.alvero.ui.TextLabel;
import com.alvero.ui.TextStyles;
import com.alvero.ui.WizardPage;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.util.Checks;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.repository.SyncRepository;
import com.alvero.youmonitor.repository.source.ServerConfigSource;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.awt.Dimension;
import java.io.File;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryListPage extends AbstractLabelFilter {

  @NotNull
  private final JPanel panel;

  @NotNull
  private final TreeTable<RepositoryInfo> table;

  @NotNull
  private final RepositoryTableModel model;
  
  @NotNull
  private final RepositoryManager controller;
  
  /**
   * Orders repositories by name, ignoring case, so "alpha" comes before "Beta". The raw Comparator
   * takes Object arguments and casts them to RepositoryInfo, so any other element type fails with
   * ClassCastException.
   */
  private static final class NameComparator implements Comparator {
    @Override
    public int compare(@NotNull Object a, @NotNull Object b) {
      if (a == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (b == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      return compareNames((RepositoryInfo) a, (RepositoryInfo) b);
    }

    public int compareNames(@NotNull RepositoryInfo a, @NotNull RepositoryInfo b) {
      if (a == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (b == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      return a.getName().compareToIgnoreCase(b.getName());
    }
  }
  
  /**
   * Renders the only column as the repository name and nothing else.
   */
  private static final class NameColumnRenderer extends CellRendererBase<RepositoryInfo> {

    @Override
    protected final void render(@NotNull CellContext<? extends RepositoryInfo> cell) {

      if (cell == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      setText(cell.value.getName());

    }

  }
    
  public RepositoryListPage(@NotNull RepositoryManager controller) {

    if (controller == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    this.controller = controller;
    
    // One-column grid: the title row, then the table filling the space left below it.
    GridBagPanelBuilder b = new GridBagPanelBuilder(1);

    {

      b.add(SwingUtils.createTitle("Repository"));

    }

    {

      model = new RepositoryTableModel();

      TreeTableBuilder<RepositoryInfo> builder = new TreeTableBuilder<>();
      // Auto-sorting is turned off, so NameComparator does not reorder rows on its own.
      table = builder.withSource(model)
          .addColumn(new ColumnDefinition("Name", new NameComparator(), new NameColumnRenderer()))
          .setAutoSort(false)
          .build();
      table.setZebra(false);

      // The header is hidden because there is only one column and the title above already names
      // its content.
      table.getTreeTableHeader().setVisible(false);

      TreeScrollPane tableScroll = new TreeScrollPane(table);
      tableScroll.setBorder(new ThemeBorder(Theme.BORDER_COLOR, 1, 1, 1, 1));
      // A zero preferred size keeps the number of rows from driving the layout; with Fill.BOTH the
      // grid cell sets the size.
      tableScroll.setPreferredSize(new Dimension(0, 0));
      
      // Hint-styled message placed on the scroll pane's label for when there are no rows.
      StyledText emptyText = new StyledText();
      emptyText.append("There are no repositories on the server", TextStyles.HINT);
      
      TextLabel textLabel = tableScroll.getLabel();
      textLabel.setFont(Fonts.getDefaultMonoFont());
      textLabel.setText(emptyText);

      // Fills the cell in both directions and sits one scaled spacing unit below the title.
      b.addFill(tableScroll).setFill(Fill.BOTH).insets.top = Spacing.scale(1.0);

    }

    panel = b.createPanel();

  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return panel;
  }

  /**
   * 
   * Shows the repositories listed in the connection settings.
   * 
   * @param settings the connection settings
   * @return always <code>false</code>
   */
  public boolean loadRepositories(@NotNull RepositoryConnector settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (settings.repository == null) {
      Checks.assertFailed();
    }

    RepositoryInfo[] repositories = settings.repositories;
    
    if (repositories == null) {
      Checks.assertFailed();
    }

    // The model keeps the caller's array itself, not a copy; clearModel is then called on the
    // table.
    model.setRepositories(repositories);
    table.clearModel();

    return false;

  }

  /**
   * 
   * Accepts any input; the selection is checked by {@link #createRepository(RepositoryConnector)}.
   *
   * @param settings the connection settings
   * @param direction the direction
   * @return always <code>null</code>
   */
  @Nullable
  public String validate(@NotNull RepositoryConnector settings, @NotNull WizardPage.Direction direction) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (direction == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    return null;

  }

  /**
   * 
   * Adds the selected repository locally using {@link RepositoryManager#promoteRepository}.
   * 
   * @param settings the connection settings with user choice
   * 
   * @return a message, if no repository is selected, or <code>null</code> otherwise.
   */
  @Nullable
  public String createRepository(@NotNull RepositoryConnector settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // With no row selected, a message is returned and nothing is written to disk or given to the
    // manager.
    RepositoryInfo repositoryInfo = table.getSelectedObject();

    if (repositoryInfo == null) {
      return "Select repository";
    }

    UrlSource source = settings.repository;

    if (source == null) {
      Checks.assertFailed();
    }

    // The directory comes from SyncRepository.findFreeFile, keyed on the repository's GUID. The
    // config source, the stored metadata and the manager all refer to that directory.
    File directory = SyncRepository.findFreeFile(repositoryInfo.getGuid());

    ServerConfigSource configSource = new ServerConfigSource(directory, repositoryInfo, source);

    // Metadata is written into the directory before the manager receives the source; the same
    // source is then published back to the connector.
    RepositoryMetaStore.writeRepositoryInfo(directory, repositoryInfo);
    
    controller.promoteRepository(configSource);
    settings.publish(configSource);

    return null;

  }

  /**
   * Flat model over a single array of repositories: the superclass starts from an empty array, and
   * getElements supplies whatever array setRepositories last stored.
   */
  static class RepositoryTableModel extends TreeModel2 {
    
    /**
     * Starts as an empty array, so getElements yields no rows before loadRepositories runs.
     */
    @NotNull
    private RepositoryInfo[] repositories = new RepositoryInfo[0];
  
    public RepositoryTableModel() {    
      super(new RepositoryInfo[0]);
    }
    
    /**
     * The GUID is the row key, so two entries with the same name but different GUIDs get different
     * keys. A null GUID throws IllegalStateException.
     */
    @NotNull
    public Object keyOf(@NotNull RepositoryInfo element) {
      
      if (element == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      
      String guid = element.getGuid();
      
      if (guid == null) {
        throw new IllegalStateException("Method must not return null");
      }
      
      return guid;
      
    }
        
    /**
     * Both accessors synchronize on the model, so getElements sees the array last stored by
     * setRepositories.
     */
    @NotNull
    protected synchronized RepositoryInfo[] getRepositories() {

      RepositoryInfo[] value = repositories;
      
      if (value == null) {
        throw new IllegalStateException("Method must not return null");
      }
      
      return value;
      
    }
    
    protected synchronized void setRepositories(@NotNull RepositoryInfo[] repositories) {

      if (repositories == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      
      this.repositories = repositories;
      
    }

    @NotNull
    @Override
    public Object getKey(@NotNull Object element) {

      if (element == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      Object key = keyOf((RepositoryInfo) element);

      if (key == null) {
        throw new IllegalStateException("Method must not return null");
      }

      return key;

    }

    @NotNull
    @Override
    protected Object[] getElements() {
      
      RepositoryInfo[] value = getRepositories();
      
      if (value == null) {
        throw new IllegalStateException("Method must not return null");
      }
      
      return value;
      
    }

  }
  
  /**
   * @see RepositoryListPage#validate(RepositoryConnector, WizardPage.Direction)
   */
  @Override
  @Nullable
  public String validate(@NotNull Object settings, @NotNull WizardPage.Direction direction) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (direction == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // The cast makes this call pick the RepositoryConnector overload instead of calling this
    // method again.
    return validate((RepositoryConnector) settings, direction);
      
  }
  
  /**
   * @see RepositoryListPage#loadRepositories(RepositoryConnector)
   */
  @Override
  public boolean handleRequest(@NotNull Object settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }    
    
    return loadRepositories((RepositoryConnector) settings);
    
  }
  
  /**
   * @see RepositoryListPage#createRepository(RepositoryConnector)
   */
  @Override
  @Nullable
  public String describe(@NotNull Object settings) {
    
    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    // This hook commits the selection: a null result means the repository has already been added
    // and published.
    return createRepository((RepositoryConnector) settings);
    
  }  

}
