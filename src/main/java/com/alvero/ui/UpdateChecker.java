/*
 * Checks an XML update description on the site for a newer version, then runs the notification
 * flow that offers the update, downloads it and stages it for install on restart. fetchUpdate maps
 * network and XML outcomes to one UpdateResult kind. checkOnStartup and
 * checkForUpdatesInteractively decide which kinds reach the user, and showResult builds the
 * matching notification on the event thread. The pendingUpdate field links the steps: showResult
 * records what is shown, DownloadAction reads it to start the download, and fetchUpdate returns it
 * unchanged while a download runs or after it finishes. Every update notification carries
 * DIALOG_KEY, so a new one replaces the previous one.
 */
package com.alvero.ui;

import com.alvero.AppConfig;
import com.alvero.agent.AgentPaths;
import com.alvero.agent.Version;
import com.alvero.component.ExitHandler;
import com.alvero.component.ProfilerAction;
import com.alvero.product.ProductInfo;
import com.alvero.proxy.ProxyConfigPanel;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.ui.laf.theme.ButtonStyle;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Assertions;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.ServerInfo;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.XmlUtils;
import com.alvero.util.concurrent.BackgroundTasks;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class UpdateChecker {
  /**
   * When false, fetchUpdate skips both version comparisons and reports an update for any
   * well-formed description.
   */
  private static final boolean checkVersionEnabled = Settings.getBoolean("yjp.updater.check.version", true);

  @NotNull private static final ServerInfo updatesUrl;

  static {
    // The description URL includes UpdateInstaller.instanceId and is configured with the product
    // id and version name before being fixed as updatesUrl, which FetchFailure and
    // MalformedDescription also include in their log lines.
    final ServerInfo location =
      SiteUrls.resolveSiteLink("/updates_" + UpdateInstaller.instanceId + ".xml");

    final ProductInfo productInfo = new ProductInfo();

    location.configure(productInfo.getId(), Version.getVersionName());

    updatesUrl = location;

    Log.info("UPDATES_URL: " + updatesUrl);
  }

  /**
   * A private marker used as both key and value on notifications, so dismissDialog removes exactly
   * the notifications this class showed.
   */
  @NotNull private static final Object DIALOG_KEY = new Object();

  /**
   * Holds the date of the last automatic check as produced by ValueFormatter.formatIsoDate; an
   * empty value means a check is due.
   */
  @NotNull private final StringSetting lastUpdateCheck;
  @NotNull private final ProxySettingsManager proxySettings;
  @NotNull private final ExitHandler application;
  @NotNull private final NotificationManager dialogs;
  /**
   * The result last passed to showResult, reset to null by showFailure; fetchUpdate and
   * DownloadAction read it to continue an update already under way.
   */
  @Nullable private UpdateResult pendingUpdate;

  public UpdateChecker(
    @NotNull final ExitHandler application,
    @NotNull final SettingsRegistry settings,
    @NotNull final NotificationManager dialogs,
    @NotNull final ProxySettingsManager proxySettings) {
    this.application = application;
    this.dialogs = dialogs;
    lastUpdateCheck = new StringSetting(settings, "yjp.last.update.check");
    this.proxySettings = proxySettings;
  }

  /**
   * Sentinel returned by findWriteBlocker; fillUpdateDialog matches it to show a dedicated
   * explanation instead of the generic no-access text.
   */
  static final String NOT_MAC_APP_REASON = "not_a_mac_app_reason";

  /**
   * Returns null when the installation can be updated in place, otherwise a reason for the user.
   * On macOS the installation directory must lie inside an application bundle's Contents/Resources
   * folder. Otherwise an unwritable root is reported at once, and a writable root leads to a walk
   * of the whole tree.
   */
  @Nullable
  private static String findWriteBlocker() {
    final File root = AgentPaths.getInstallationDir();

    if (AppConfig.IS_MAC && !FileUtils.normalizedPath(root).endsWith(".app/Contents/Resources/")) {
      return NOT_MAC_APP_REASON;
    }

    @Nullable final File blocker;

    if (!root.canWrite()) { // fast check
      blocker = root;
    } else { // detailed check
      try {
        final Holder<File> blockerHolder = new Holder<File>();

        FileUtils.visitTree(root, new FileUtils.FileVisitor() {
          private void checkFile(@NotNull File file) {
            if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            // Any path containing jre64 is skipped, so an unwritable file under such a path never
            // blocks the update.
            if (file.getAbsolutePath().contains("jre64")) return; // excluded from the check

            if (!file.canWrite()) {
              blockerHolder.set(file);

              // Stopping at the first unwritable entry keeps only that one as the reported blocker
              // and avoids walking the rest of the tree.
              stopIterations();
            }
          }

          @Override
          public void visitFile(@NotNull final File aFile) {
            if (aFile == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            checkFile(aFile);
          }

          @Override
          public void visitDirectoryBeforeVisitingContent(@NotNull final File aDirectory) {
            if (aDirectory == null) throw new IllegalArgumentException("Parameter 1 must not be null");

            checkFile(aDirectory);
          }
        });

        blocker = blockerHolder.getValue();
      } catch (final IOException e) {
        Log.error(e);

        // An I/O error during the walk blocks the update with its own reason instead of letting
        // the update proceed.
        return "no access to " + FileUtils.getPath(root) + " (an I/O error occurred)";
      }
    }

    if (blocker != null) {
      return "no write access to " + FileUtils.getPath(blocker);
    } else {
      return null;
    }
  }

  private interface UpdateResult {}

  /**
   * Decides whether an offered download can be installed. Windows skips the write check and other
   * systems run findWriteBlocker. A blocked installation keeps its reason but loses its download
   * location, so fillUpdateDialog shows the reason instead of an Update button. With no location,
   * both fields stay null.
   */
  static class UpdateEligibility {
    @Nullable private final ServerInfo downloadLocation;
    @Nullable private final String blockReason;

    public UpdateEligibility(@Nullable ServerInfo downloadLocation) {
      if (downloadLocation != null) {
        if (AppConfig.IS_WINDOWS) {
          blockReason = null;
        } else {
          blockReason = findWriteBlocker();

          if (blockReason != null) downloadLocation = null;
        }
      } else {
        blockReason = null;
      }

      this.downloadLocation = downloadLocation;
    }
  }

  static class FetchFailure implements UpdateResult {
    /**
     * True only for FileNotFoundException, which checkForUpdatesInteractively reports as a missing
     * description rather than as a connection problem.
     */
    final boolean notFound;

    public FetchFailure(@NotNull final Exception e) {
      if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      notFound = e instanceof FileNotFoundException;

      Log.warn("update check failed; url=" + updatesUrl + "; error=" + e.toString());
    }
  }

  /**
   * A newer update than the running version. size and checksum are filled only when a download
   * location was found; otherwise they are 0 and null.
   */
  static class AvailableUpdate implements UpdateResult {
    @NotNull final String description;
    @NotNull final UpdateEligibility eligibility;
    @Nullable final String checksum;
    final int size;

    public AvailableUpdate(
      @NotNull final String description,
      @Nullable final ServerInfo downloadLocation,
      @Nullable final String checksum,
      final int size) {
      if (description == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      this.description = description;
      eligibility = new UpdateEligibility(downloadLocation);
      this.checksum = checksum;
      this.size = size;
    }
  }

  private static class NoUpdate implements UpdateResult {}

  /**
   * Constructing one logs the raw description text with the URL; the object itself carries no
   * data.
   */
  static class MalformedDescription implements UpdateResult {
    public MalformedDescription(@NotNull final byte[] description) {
      this(StringUtils.bytesToString(description));

      if (description == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    public MalformedDescription(@NotNull final String description) {
      if (description == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      Log.warn("malformed update description; url=" + updatesUrl + "; error=" + description);
    }
  }

  /**
   * Byte counts for a running download: downloadTo adds to downloadedBytes on a background thread
   * and posts refreshProgressText to the event thread.
   */
  static class DownloadProgress implements UpdateResult {
    private final int totalBytes;
    private int downloadedBytes;

    public DownloadProgress(final int toBeDownloadedBytes) {
      totalBytes = toBeDownloadedBytes;
      downloadedBytes = 0;
    }

    /**
     * Held weakly so a dismissed dialog's pane can be collected; while the pane is unset or
     * collected, refreshProgressText does nothing.
     */
    WeakReference<JTextPane> progressPane = new WeakReference<JTextPane>(null);

    private void refreshProgressText() {
      final JTextPane pane = progressPane.get();

      if (pane == null) return;

      pane.setText("<nobr>" + formatProgress(downloadedBytes, totalBytes) + "</nobr>");
    }

    @NotNull
    private String buildProgressText() {
      // The 100% text plus padding characters, used only to size the panel for the widest message
      // before the real figures replace it.
      final String text = formatProgress(totalBytes, totalBytes) + "XXX";

      assert text != null;

      return text;
    }

    @NotNull
    private static String formatProgress(final int done, final int total) {
      final String result = "Downloaded " + ValueFormatter.percentOfTotal(done, total, true) + "% – " +
        ValueFormatter.formatMegabytes(done) + " of " + ValueFormatter.formatMegabytes(total);

      assert result != null;

      return result;
    }
  }

  private static class InstalledUpdate implements UpdateResult {}

  /**
   * Never throws for network or XML problems; each problem maps to a result type. A download in
   * progress or finished is returned as is, so a repeated check shows the current progress or
   * restart prompt instead of fetching again.
   */
  @NotNull
  private UpdateResult fetchUpdate() {
    if (pendingUpdate instanceof InstalledUpdate || pendingUpdate instanceof DownloadProgress) {
      final UpdateResult result = pendingUpdate;

      assert result != null;

      return result;
    }

    final byte[] updateDescriptionData;

    try {
      updateDescriptionData = UpdateInstaller.downloadBytes(updatesUrl);
    } catch (final IOException e) {
      return new FetchFailure(e);
    }

    final Document document;

    try {
      document = XmlUtils.newDocumentBuilder().parse(new ByteArrayInputStream(updateDescriptionData));
    } catch (final Throwable ignored) {
      // Any parse failure, not only I/O, counts as a malformed description.
      return new MalformedDescription(updateDescriptionData);
    }

    final Element documentElement = document.getDocumentElement();
    final Element updateElement = XmlUtils.findChild(documentElement, "update");

    if (updateElement == null) return new MalformedDescription(updateDescriptionData);

    final String versionText;

    try {
      versionText = XmlUtils.childText(updateElement, "app_version_as_3_numbers");
    } catch (final NumberFormatException e) {
      return new MalformedDescription(updateDescriptionData);
    }

    @NotNull final Version latestVersion = new Version(versionText);

    if (!latestVersion.isWellFormed()) return new MalformedDescription(updateDescriptionData);

    // With the check enabled, a build running from sources reports no update only when no site is
    // configured. An installed build reports no update when its version equals or exceeds the
    // latest one.
    if (checkVersionEnabled) {
      if (ClasspathHelper.isRunningFromSources()) {
        if (SiteUrls.isSiteUnset()) return new NoUpdate();
      } else {
        if (Version.CURRENT.compareTo(latestVersion) >= 0) return new NoUpdate();
      }
    }

    @Nullable final ServerInfo downloadLocation;
    final String[] keys;

    // Each platform lists element names in order of preference; Linux, FreeBSD and AIX fall back
    // to the generic zip element. Other systems get no download location but still see the
    // description.
    if (AppConfig.IS_WINDOWS) {
      keys = new String[] { "windows" };
    } else if (AppConfig.IS_MAC) {
      keys = new String[] { "mac" };
    } else if (AppConfig.IS_LINUX) {
      keys = new String[] { "linux", "zip" };
    } else if (AppConfig.IS_FREEBSD) {
      keys = new String[] { "freebsd", "zip" };
    } else if (AppConfig.IS_AIX) {
      keys = new String[] { "aix", "zip" };
    } else {
      keys = null;
    }

    {
      if (keys != null) {
        L:
        {
          // The first element present decides, even when its url attribute is blank, in which case
          // no location is offered; if no element is present, the labelled block ends with no
          // location.
          for (String key : keys) {
            final Element element = XmlUtils.findChild(documentElement, key);

            if (element != null) {
              final String value = StringUtils.trimToNull(element.getAttribute("url"));

              if (value != null) {
                // A url starting with / is a path on the configured site; anything else must parse
                // as a full location.
                if (value.startsWith("/")) {
                  downloadLocation = SiteUrls.resolveSiteLink(value);
                } else {
                  downloadLocation = ServerInfo.parse(value);

                  if (downloadLocation == null) Assertions.fail();
                }
              } else {
                downloadLocation = null;
              }

              break L;
            }
          }

          downloadLocation = null;
        }
      } else {
        downloadLocation = null;
      }
    }

    final String description = XmlUtils.elementText(updateElement);

    // Without a location, size and checksum are not fetched and the update is only announced.
    if (downloadLocation == null) return new AvailableUpdate(description, null, null, 0);

    final int size;

    try {
      // The size comes from a companion file at the download path with .size appended. It must
      // parse as a positive integer or the whole description counts as malformed. It later sizes
      // the output buffer and the total shown in the progress text.
      final Integer s =
        StringUtils.parseInteger(StringUtils.bytesToString(UpdateInstaller.downloadBytes(
          new ServerInfo(downloadLocation).withSuffix(downloadLocation.getPath() + ".size"))));

      if (!(s != null && s.intValue() > 0)) {
        return new MalformedDescription(updateDescriptionData);
      }

      size = s;
    } catch (final IOException e) {
      Log.error(e);

      return new FetchFailure(e);
    }

    final String checksum;

    try {
      // The checksum is read the same way from the .sha256 companion and normalized, and
      // DownloadAction later compares files against it.
      checksum =
        StringUtils.normalizeChecksum(StringUtils.bytesToString(UpdateInstaller.downloadBytes(
          new ServerInfo(downloadLocation).withSuffix(downloadLocation.getPath() + ".sha256"))));
    } catch (final IOException e) {
      Log.error(e);

      return new FetchFailure(e);
    }

    final AvailableUpdate update = new AvailableUpdate(description, downloadLocation, checksum, size);

    assert update != null;

    return update;
  }

  /**
   * The DIALOG_KEY tag added here is what dismissDialog later matches.
   */
  private void showDialog(@NotNull final NotificationModel dialog) {
    if (dialog == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    dialog.putData(DIALOG_KEY, DIALOG_KEY);

    dialogs.show(dialog);
  }

  /**
   * Runs at most once per day. An error left by a previous automatic install is shown instead and
   * ends the check. Otherwise, unless the yk.check.updates setting is off or the app runs from
   * sources, today's date is stored before fetching, so a failed fetch is not retried that day.
   * Only an available update is shown; failures and no-update results stay silent.
   */
  public void checkOnStartup() {
    {
      final String updaterError = UpdateInstaller.lastError;

      if (updaterError != null) {
        final NotificationModel dialog = new NotificationModel(Severity.DANGER);

        dialog.setMessage("<b>Automatic update failed</b>. Reason:\n" +
          updaterError + "\nPlease manually download the latest build from the web site.");

        showDialog(dialog);

        return;
      }
    }

    if (!Settings.getBoolean("yk.check.updates", true)) return;

    if (ClasspathHelper.isRunningFromSources()) return;

    final String today = ValueFormatter.formatIsoDate(System.currentTimeMillis());
    final String lastCheck = lastUpdateCheck.getValue();

    // ISO dates compare correctly as strings, so a stored date equal to today or later skips the
    // check.
    if (!lastCheck.isEmpty() && lastCheck.compareTo(today) >= 0) return;

    lastUpdateCheck.setValue(today);

    BackgroundTasks.run(() -> {
      final UpdateResult updateResult = fetchUpdate();

      if (!(updateResult instanceof AvailableUpdate)) return;

      showResult(updateResult);
    });
  }

  private void dismissDialog() {
    dialogs.dismissByData(DIALOG_KEY);
  }

  /**
   * Reports every outcome to the user. A missing or malformed description becomes a
   * ProfilerException, a connection failure offers proxy configuration, and no update shows a
   * message. Any other result goes to showResult.
   */
  public void checkForUpdatesInteractively() {
    if (ClasspathHelper.isRunningFromSources() && SiteUrls.isSiteUnset()) {
      MessageDialogs.showInfo("Running from sources - no updates");

      return;
    }

    final Holder<UpdateResult> updateResultHolder = new Holder<UpdateResult>();

    new ProgressTask("Checking for Updates", 0, progress -> {
      progress.setIndeterminate(true);

      updateResultHolder.set(fetchUpdate());
    });

    // The holder is read as soon as the ProgressTask is built, so the fetch must have filled it by
    // then.
    final UpdateResult updateResult = updateResultHolder.getRequiredValue();

    if (updateResult instanceof FetchFailure) {
      if (((FetchFailure) updateResult).notFound) {
        throw new ProfilerException("Update description for version " + UpdateInstaller.instanceId + " is missing at " + SiteUrls.buildSiteUrl("") +
          "\nPlease report to support@acme.example");
      }

      // The returned index follows the button array, so 0 means Configure Proxy.
      final int option = MessageDialogs.showOption(
        new EmptyLabel("Cannot connect to " + SiteUrls.buildSiteUrl("") +
          "\n\nIf your machine is connected to the Internet via a proxy,\n" +
          "please configure its setting via \"Settings | Proxy...\""),
        "Error - Acme Observer 2021.6-b257",
        new String[]{ "Configure Proxy", "Close" },
        1,
        MessageDialogs.getInformationIcon(),
        null,
        true
      );

      if (option == 0) {
        new ProxyConfigPanel(proxySettings).configureTitle();
      }

      return;
    }

    if (updateResult instanceof MalformedDescription) {
      throw new ProfilerException("Malformed update description received from " + SiteUrls.buildSiteUrl("") +
        "\nPlease send the logs from " + new File(AppConfig.DATA_DIR, "log").getAbsolutePath() + " to support@acme.example");
    }

    if (updateResult instanceof NoUpdate) {
      MessageDialogs.showInfo("No updates are available at the moment");

      return;
    }

    showResult(updateResult);
  }

  /**
   * Adds a panel under the description: the not-an-app-bundle text, a blocker explanation, or an
   * Update button. When the server gave no location and nothing blocked the update, the dialog
   * keeps only the description.
   */
  private void fillUpdateDialog(@NotNull final AvailableUpdate update, @NotNull final NotificationModel dialog) {
    if (update == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dialog == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    final String blockReason = update.eligibility.blockReason;

    if (update.eligibility.downloadLocation == null && blockReason == null) return;

    final GridBagPanelBuilder builder = new GridBagPanelBuilder();

    builder.add(dialog.getComponent());

    if (NOT_MAC_APP_REASON.equals(blockReason)) {
      final HtmlPaneBuilder paneBuilder = new HtmlPaneBuilder();

      paneBuilder.setForeground(dialog.getForeground());
      paneBuilder.setLinkColor(dialog.getLinkColor());

      paneBuilder.setText("<html><br>This installation <b>cannot be updated automatically</b>, because<br>" +
        "it was not installed as a macOS application, but likely with<br>" +
        "a generic cross platform ZIP archive.<br><br>" +
        "<b>Please download and install the update manually</b>.<br><br>" +
        "To allow automatic updates in the future, please install<br>" +
        "Acme Observer from the dedicated macOS bundle.</html>");

      builder.addSpanning(paneBuilder.build()).setWeightX(1);
    } else if (blockReason != null) {
      final HtmlPaneBuilder paneBuilder = new HtmlPaneBuilder();

      paneBuilder.setForeground(dialog.getForeground());
      paneBuilder.setLinkColor(dialog.getLinkColor());

      // On these macOS versions the blocker is attributed to path randomization, and the stored
      // check date is cleared so the next startup checks again.
      if (isSierraOrLater()) {
        paneBuilder.setText("<html><br><b>Important</b>: this installation cannot be updated automatically,<br>" +
          "due to Gatekeeper's path randomization introduced in macOS Sierra.<br><br>" +
          "To enable this and further updates, try to exit the application,<br>" +
          "move it to another directory via Finder, then start it again.<br><br>" +
          "If this doesn't help, please download and install the update manually.<br></html>");

        lastUpdateCheck.setValue("");
      } else {
        paneBuilder.setText("<html><br><b>Important</b>: this installation cannot be updated automatically:<br>" +
          blockReason + ".<br><br>" +
          "<b>Please download and install the update manually</b>.<br><br>" +
          "To allow automatic updates in the future, please install<br>" +
          "Acme Observer under your regular user account,<br>" +
          "i.e. not as root, not with 'sudo'.</html>");
      }

      builder.addSpanning(paneBuilder.build()).setWeightX(1);
    } else {
      // The label shows the download size from the .size companion. Clicking runs DownloadAction,
      // which reads the pendingUpdate that showResult recorded.
      final JButton updateButton = SwingUtils.createPushButton("Update (" + ValueFormatter.formatMemory(update.size) + ")");

      updateButton.setOpaque(false);
      ButtonStyle.PRIMARY.apply(updateButton, true);

      updateButton.addActionListener(new com.alvero.ui.UpdateChecker.DownloadAction());

      builder.addSpanning(updateButton).setAnchor(Anchor.CENTER).setInsetTop(Spacing.scale(1.4));
    }

    final JPanel panel = builder.createPanel();

    panel.setOpaque(false);

    dialog.setComponent(panel);
  }

  /**
   * Builds the progress dialog around a single text pane that refreshProgressText later updates
   * through the weak reference.
   */
  private static void fillDownloadDialog(@NotNull final DownloadProgress progress, @NotNull final NotificationModel dialog) {
    if (progress == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dialog == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    dialog.setTitle("Downloading Update");

    final HtmlPaneBuilder paneBuilder = new HtmlPaneBuilder();

    paneBuilder.setText(progress.buildProgressText());
    paneBuilder.setForeground(dialog.getForeground());
    paneBuilder.setLinkColor(dialog.getLinkColor());

    final JTextPane pane = paneBuilder.build();

    final GridBagPanelBuilder builder = new GridBagPanelBuilder();

    builder.addSpanning(pane).setWeightX(1);

    final JPanel panel = builder.createPanel();

    panel.setOpaque(false);

    // Freezing the preferred size computed from the widest text keeps the dialog from resizing as
    // the numbers change; the real figures are set only afterwards.
    panel.setPreferredSize(panel.getPreferredSize());
    progress.progressPane = new WeakReference<JTextPane>(pane);
    progress.refreshProgressText();

    dialog.setComponent(panel);
  }

  /**
   * Restart Now runs RestartAction. Restart Later only dismisses this dialog and leaves
   * pendingUpdate as an InstalledUpdate, so a later interactive check shows this prompt again.
   */
  private void fillRestartDialog(@NotNull final NotificationModel dialog) {
    if (dialog == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    dialog.setTitle("");

    dialog.setMessage("<b>Update downloaded</b> and will be installed after\nAcme Observer restarts.");

    final GridBagPanelBuilder builder = new GridBagPanelBuilder(2);

    builder.addFillSpanning(dialog.getComponent());

    builder.addBlankRow();

    final JButton restartButton = SwingUtils.createPushButton("Restart Now");

    restartButton.setOpaque(false);

    ButtonStyle.PRIMARY.apply(restartButton, true);
    restartButton.addActionListener(new com.alvero.ui.UpdateChecker.RestartAction());

    builder.add(restartButton).setWeightX(1).setAnchor(Anchor.EAST);

    final JButton later = SwingUtils.createPushButton("Restart Later");

    later.setOpaque(false);

    later.addActionListener(event -> dialogs.dismiss(dialog));

    builder.add(later).setWeightX(1).setAnchor(Anchor.WEST).insets.left = Spacing.scale(1.0);

    dialog.setComponent(builder.createOpaquePanel());
  }

  /**
   * Accepts only AvailableUpdate, DownloadProgress and InstalledUpdate; any other type throws. The
   * dialog is filled and swapped on the event thread.
   */
  private void showResult(@NotNull final UpdateResult updateResult) {
    if (updateResult == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    pendingUpdate = updateResult;

    final NotificationModel dialog = new NotificationModel(Severity.INFO);

    dialog.setTitle("Update is Available");

    dialog.addLinkListener(new HyperlinkHandler());

    final Runnable fill;

    if (updateResult instanceof AvailableUpdate) {
      final AvailableUpdate update = (AvailableUpdate) updateResult;

      fill = () -> {
        dialog.setMessage(update.description);
        fillUpdateDialog(update, dialog);
      };
    } else if (updateResult instanceof DownloadProgress) {
      final DownloadProgress progress = (DownloadProgress) updateResult;

      fill = () -> fillDownloadDialog(progress, dialog);
    } else if (updateResult instanceof InstalledUpdate) {
      fill = () -> fillRestartDialog(dialog);
    } else {
      throw new UnexpectedTypeException(updateResult);
    }

    EventQueue.invokeLater(() -> {
      fill.run();
      // Dismissing comes before showing because showDialog tags the new dialog with the same key,
      // so dismissing afterwards would remove it too.
      dismissDialog();
      showDialog(dialog);
    });
  }

  /**
   * True only on macOS when the version string starts with 10. and its second part passes
   * StringUtils.isAtLeast against 12. For 10.12.6, the split yields 12 as that part.
   */
  private static boolean isSierraOrLater() {
    if (!AppConfig.IS_MAC) return false;

    final String version = Settings.OS_VERSION.getValue("");

    if (!version.startsWith("10.")) return false;

    final String[] versions = version.split("\\.");

    return versions.length >= 2 && StringUtils.isAtLeast(versions[1], 12);
  }

  /**
   * Clears pendingUpdate so the next fetch goes to the network, logs the reason, and replaces any
   * update dialog with a warning.
   */
  private void showFailure(@NotNull final String reason, @Nullable final Exception e) {
    if (reason == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    pendingUpdate = null;

    Log.error(reason, e);

    EventQueue.invokeLater(() -> {
      dismissDialog();

      final NotificationModel dialog = new NotificationModel(Severity.WARNING);

      dialog.setMessage("<b>Update Failed</b>. Reason:\n" + reason);

      showDialog(dialog);
    });
  }

  /**
   * Streams the location into downloadFile and counts each read into progress as it goes.
   */
  private static void downloadTo(
    @NotNull final ServerInfo location,
    @NotNull final File downloadFile,
    @NotNull final com.alvero.ui.UpdateChecker.DownloadProgress progress) throws IOException {
    if (location == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (downloadFile == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (progress == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    final byte[] buffer = new byte[4096];

    // The buffer capacity is the expected size plus one read buffer, so a download no larger than
    // expected stays in memory and is written when the stream closes.
    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile), progress.totalBytes + buffer.length)) {
      UpdateInstaller.streamDownload(location, inputStream -> {
        int toFlush = 0;

        for (int bytesRead; (bytesRead = inputStream.read(buffer)) != -1; ) {
          toFlush += bytesRead;
          progress.downloadedBytes += bytesRead;

          // Refreshes the UI about every 100 KiB: with full 4096-byte reads, the 25th read brings
          // toFlush to 102400 and resets it.
          if (toFlush >= 100 * 1024) {
            toFlush = 0;

            EventQueue.invokeLater(progress::refreshProgressText);
          }

          outputStream.write(buffer, 0, bytesRead);
        }
      });
    }
  }

  /**
   * Starts the new process through UpdateInstaller and exits with RESTART only if that succeeded.
   * On failure it logs the launch command captured in the holder, and the application keeps
   * running.
   */
  private class RestartAction implements ActionListener {
    @Override
    public void actionPerformed(@NotNull final ActionEvent event) {
      if (event == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      dismissDialog();

      final Holder<String> launchCommand = new Holder<>();

      try {
        UpdateInstaller.restartApplication(launchCommand);
      } catch (final Throwable t) {
        Log.error("Cannot launch Acme Observer UI: " + launchCommand.getValue(), t);

        return;
      }

      application.exit(ProfilerAction.RESTART);
    }
  }

  /**
   * Requires pendingUpdate to be an AvailableUpdate with both a location and a checksum;
   * fetchUpdate fills these together.
   */
  private class DownloadAction implements ActionListener {
    @Override
    public void actionPerformed(@NotNull final ActionEvent event) {
      if (event == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      dismissDialog();

      if (!(pendingUpdate instanceof AvailableUpdate)) Assertions.fail();

      final AvailableUpdate update = (AvailableUpdate) pendingUpdate;
      @Nullable final ServerInfo downloadLocation = update.eligibility.downloadLocation;
      @Nullable final String checksum = update.checksum;
      final int size = update.size;

      if (downloadLocation == null) Assertions.fail();

      if (checksum == null) Assertions.fail();

      final String fileName = StringUtils.lastSegment(downloadLocation.getPath(), '/');

      BackgroundTasks.run(() -> {
        final File destinationDirectory = FileUtils.getDownloadDir();
        final File destinationFile = new File(destinationDirectory, fileName);
        // A file already in the download folder with a matching checksum is reused without
        // downloading.
        final boolean needToDownload = !UpdateInstaller.checksumMatches(destinationFile, checksum);

        if (needToDownload) {
          final DownloadProgress progress = new DownloadProgress(size);

          showResult(progress);

          // Data goes to a .part file and replaces the destination only after its checksum
          // matches, so a failed or corrupt download never sits under the final name.
          final File downloadFile = new File(destinationDirectory, fileName + ".part");

          try {
            downloadTo(downloadLocation, downloadFile, progress);
          } catch (final IOException e) {
            showFailure(e.getMessage() != null ? e.getMessage() : e.toString(), e);

            return;
          }

          if (!UpdateInstaller.checksumMatches(downloadFile, checksum)) {
            showFailure("Update failed: invalid checksum", null);

            return;
          }

          FileUtils.delete(destinationFile);

          //noinspection ResultOfMethodCallIgnored
          downloadFile.renameTo(destinationFile);
        }

        // Whether the file was downloaded now or reused, an UpdateMarker records its path and
        // checksum before the restart prompt replaces the progress dialog.
        new UpdateMarker(destinationFile.getAbsolutePath(), checksum, false).save();

        showResult(new com.alvero.ui.UpdateChecker.InstalledUpdate());
      });
    }
  }
}
