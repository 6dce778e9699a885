/*
 * Talks to the license server over HTTP: it activates a license, normally or forced, updates,
 * checks and releases an activation, and builds evaluation and license-request URLs. The
 * ActivationResponse constructor sends the activate request and sorts the outcome into one of a
 * few states, which allocateLicenseInternal turns into a License or an exception. Requests go
 * either to the server chosen by getServerConnection or to the site link from SiteUrls. Replies
 * are parsed with LicenseResponse, and their result field is compared against the three status
 * constants. Reply text is passed through maskKey before it is logged.
 */
package com.alvero.license;

import com.alvero.Natives;
import com.alvero.agent.AgentPaths;
import com.alvero.service.requests.ActivateRequest;
import com.alvero.service.requests.CheckActivationRequest;
import com.alvero.service.requests.EvaluationRequest;
import com.alvero.service.requests.LicenseRequestPage;
import com.alvero.service.requests.PingRequest;
import com.alvero.service.requests.ReleaseRequest;
import com.alvero.service.requests.UpdateActivationRequest;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.SiteUrls;
import com.alvero.ui.FileOpener;
import com.alvero.util.BoolFlag;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.ServerInfo;
import com.alvero.util.Logger2.Log;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseActivator {
  /**
   * Values of the reply's result field: ok is matched exactly, while the two error statuses are
   * matched as prefixes.
   */
  @NotNull
  private static final String STATUS_OK = "ok";
  @NotNull
  private static final String STATUS_INTERNAL_ERROR = "internal_error";
  @NotNull
  private static final String STATUS_ACTIVATION_ERROR = "activation_error";

  /**
   * Outcome of updateActivation when the server answered with a known status: success is true for
   * ok and false for activation_error, and payload holds the server's payload in both cases.
   */
  public static final class ActivationResult {
    public final boolean success;
    @NotNull
    public final String payload;

    public ActivationResult(boolean success, @NotNull String payload) {
      this.success = success;
      this.payload = payload;
    }
  }

  /**
   * Result of one activate call; the constructor performs the request. Callers check the fields in
   * order: a non-null errorResponse means sending failed, otherwise a non-null error holds a
   * message, otherwise license holds the parsed key.
   */
  public static final class ActivationResponse {
    @NotNull
    public final ServerInfo response;
    @Nullable
    public final LicenseKey license;
    @Nullable
    public final String error;
    /**
     * Set only when sending threw IOException; allocateLicenseInternal passes it to
     * ServerUnreachableException.
     */
    @Nullable
    public final ServerInfo errorResponse;

    public ActivationResponse(@NotNull ServerKey serverKey, boolean forced) {
      ActivateRequest request =
        new ActivateRequest(
          getServerConnection(serverKey),
          serverKey.getName(),
          Natives.getHostId(),
          "Northwind Observer 2021.6-b257",
          Ui.getClientId(),
          ExpirationDates.EXPIRATION,
          Natives.getPid(),
          forced,
          Natives.getHostName(),
          Settings.USER_NAME.getValue(""));
      // The URL is captured before sending so it is available even when send throws.
      response = request.getUrl();
      IOException e = null;
      // code stays 0 and data stays empty when send throws, and the log line below is written in
      // both cases.
      int code = 0;
      String data = "";
      try {
        HttpRequest result = request.send();
        code = result.getStatusCode();
        data = result.getContent();
      } catch (IOException ex) {
        e = ex;
      }
      Log.info("Activate; code=" + code);

      // On a send failure only errorResponse is set, and that is the field allocateLicenseInternal
      // checks first.
      if (e != null) {
        Log.error("Activation failed with IOException", e);
        license = null;
        error = null;
        errorResponse = response;
        return;
      }
      String status;
      String payload;
      // A ParseException from parsing or from the field lookups becomes the "response cannot be
      // parsed" error.
      try {
        LicenseResponse r = LicenseResponse.parse(data);
        status = r.getRequired("result");
        payload = r.getString("payload");
      } catch (LicenseResponse.ParseException ex) {
        Log.error(ex);
        license = null;
        error = "response cannot be parsed";
        errorResponse = null;
        return;
      }
      // Because the error statuses are prefix matches, a result that starts with activation_error
      // and goes on with more text still selects that branch. For an internal error the payload is
      // appended to a fixed message, for an activation error the payload is used alone, and any
      // other status is reported as an invalid response.
      if (status.equals(STATUS_OK)) {
        license = LicenseKey.parse(payload);
        error = null;
        errorResponse = null;
      } else {
        license = null;
        if (status.startsWith(STATUS_INTERNAL_ERROR)) {
          error = "Activation failed due to a service error.\n\n" + payload;
          errorResponse = null;
        } else if (status.startsWith(STATUS_ACTIVATION_ERROR)) {
          error = payload;
          errorResponse = null;
        } else {
          error = "invalid response";
          errorResponse = null;
        }
      }
    }
  }

  /**
   * Shows the server message above a read-only, wrapping text area that holds the URL, so the user
   * can copy the link and open it by hand.
   */
  public static void showManualLink(@NotNull String serverResponse, @NotNull ServerInfo response) {
    GridBagPanelBuilder panel = new GridBagPanelBuilder(1);
    panel.addSpanningText(serverResponse);
    panel.addBlankRow();
    panel.addSpanningText("To continue, manually open this link in a web browser:");
    panel.addSmallGap();
    JTextArea textArea = SwingUtils.createTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    // The parameter is added to the passed object before toUrlString is read, so the shown link
    // includes it and the caller's ServerInfo keeps it afterwards.
    response.addParameter("copy_url", 1L);
    SwingUtils.setText(textArea, response.toUrlString());
    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(new Dimension(200, 100));
    panel.addFillSpanning(scrollPane);
    MessageDialogs.showOption(panel.createPanel(), "Northwind Observer 2021.6-b257", new String[]{"OK"}, 0, null, null, false, textArea);
  }

  @NotNull
  public static License allocateLicense(@NotNull ServerKey serverKey) throws LicenseException {
    return allocateLicenseInternal(serverKey, false);
  }

  /**
   * Runs one activate request and converts its ActivationResponse. errorResponse becomes
   * ServerUnreachableException, then error becomes a LicenseException carrying that message, and
   * otherwise the key text is parsed by LicenseManager into the License's data. forced is passed
   * to the request unchanged.
   */
  @NotNull
  private static License allocateLicenseInternal(@NotNull ServerKey serverKey, boolean forced) throws LicenseException {
    ActivationResponse activation = new ActivationResponse(serverKey, forced);
    if (activation.errorResponse != null) {
      throw new ServerUnreachableException(activation.errorResponse);
    }
    if (activation.error != null) {
      throw new LicenseException("License cannot be allocated: " + activation.error);
    }
    LicenseKey key = activation.license;
    // A null key with neither error field set means an ok status produced no key; this case is
    // handed to Assertions.fail.
    if (key == null) {
      Assertions.fail();
    }
    String text = key.getText();
    LicenseData licenseData = LicenseManager.parseLicense(text, true);
    return new License(serverKey, activation.license, licenseData);
  }

  /**
   * Only floating licenses are released. Because of the short-circuit, no release request is sent
   * for any other license, and the result is whatever trySend reports.
   */
  public static boolean canRelease(@NotNull License license) {
    return license.isFloating() && createReleaseRequest(license).trySend();
  }

  /**
   * Sends a check-activation request for the license's version, host id and client id to the
   * server taken from the license data, and returns trySend's result.
   */
  public static boolean checkValid(@NotNull License license) {
    return new CheckActivationRequest(
      getServerConnection(license.getLicenseData()),
      license.getVersion(),
      Natives.getHostId(),
      Ui.getClientId()).trySend();
  }

  /**
   * Same as allocateLicense, but with the forced flag set on the activate request.
   */
  @NotNull
  public static License allocateLicenseForced(@NotNull ServerKey serverKey) throws LicenseException {
    return allocateLicenseInternal(serverKey, true);
  }

  /**
   * Sends the license's activation to the server. A non-null result comes back only for ok
   * (success true) or activation_error (success false). Null covers every other outcome: send
   * threw, the reply did not parse, or the server reported an internal error or an unknown status.
   */
  @Nullable
  public static ActivationResult updateActivation(@NotNull ServerKey serverKey, @NotNull License license) {
    UpdateActivationRequest request = new UpdateActivationRequest(getServerConnection(serverKey),
      license.getVersion(),
      Natives.getHostId(),
      Ui.getClientId(),
      license.activation);
    IOException e = null;
    int code = 0;
    String serializedResponse = null;
    try {
      HttpRequest result = request.send();
      code = result.getStatusCode();
      serializedResponse = result.getContent();
    } catch (IOException ex) {
      e = ex;
    }
    // The text is set to empty if null, so the log line and maskKey below never see null, even
    // after a failed send.
    serializedResponse = StringUtils.nullToEmpty(serializedResponse);
    // The log line comes before the failure check, so a failed send is still recorded, with code
    // 0.
    Log.info("message=" + buildLogMessage(serverKey, code, serializedResponse));
    if (e != null) {
      Log.error("Cannot update activation", e);
      return null;
    }

    String status;
    String payload;
    try {
      LicenseResponse r = LicenseResponse.parse(serializedResponse);
      status = r.getRequired("result");
      payload = r.getString("payload");
    } catch (LicenseResponse.ParseException e1) {
      Log.warn("Response could not be parsed; serializedResponse=\"" + maskKey(serializedResponse) + '\"', e1);
      return null;
    }
    if (status.equals(STATUS_OK)) {
      return new ActivationResult(true, payload);
    } else if (status.startsWith(STATUS_ACTIVATION_ERROR)) {
      return new ActivationResult(false, payload);
    } else {
      // These cases are only logged, and the reply text is masked before logging.
      if (status.startsWith(STATUS_INTERNAL_ERROR)) {
        Log.info("Server reported internal error: " + payload);
      } else {
        Log.info("Unexpected response from server: " + maskKey(serializedResponse));
      }
      return null;
    }
  }

  // Hides the text between the "AM" and "MA" markers so that keys do not reach the log
  @NotNull
  private static String maskKey(@NotNull String serializedResponse) {
    String start = "AM";
    int i = serializedResponse.indexOf(start);
    // If either marker is missing, the text is returned unchanged.
    if (i == -1) {
      return serializedResponse;
    }

    String end = "MA";
    int j = serializedResponse.indexOf(end, i);
    if (j == -1) {
      return serializedResponse;
    }

    // Only the first pair of markers is handled, and the end search starts at the start marker's
    // index. Example: for "xAMsecretMAy", i=1 and j=9, giving "xAM" + "..." + "y" = "xAM...y"; the
    // start marker is kept, but the end marker is dropped along with the key.
    return serializedResponse.substring(0, i + start.length()) + "..." + serializedResponse.substring(j + end.length());
  }

  @NotNull
  private static ReleaseRequest createReleaseRequest(@NotNull License license) {
    return new ReleaseRequest(
      getServerConnection(license.getLicenseData()),
      license.getVersion(),
      Natives.getHostId(),
      Ui.getClientId());
  }

  /**
   * Requires a valid key, checked through Assertions.fail. Uses the key's server URL when it has
   * one, otherwise the site link from SiteUrls.
   */
  @NotNull
  private static ServerInfo getServerConnection(@NotNull ServerKey serverKey) {
    if (!serverKey.isValid()) {
      Assertions.fail();
    }
    ServerInfo result = serverKey.getServerUrl();
    return result != null ? result : SiteUrls.resolveSiteLink("");
  }

  /**
   * Formats the server address, status code and masked text for the log; a null key prints as
   * null.
   */
  @NotNull
  private static String buildLogMessage(@Nullable ServerKey serverKey, int code, @NotNull String message) {
    return "shls=" +
      (serverKey != null ? serverKey.getServerAddress() : null) +
      ";  code=" + code +
      "; text=" + maskKey(message);
  }

  /**
   * Builds, but does not send, the evaluation request and returns its URL. The restricted flag is
   * set when LicenseManager treats the current agent platform as restricted.
   */
  @NotNull
  public static ServerInfo getEvalServer() {
    boolean localOnly = LicenseManager.isRestrictedPlatform(AgentPaths.getCurrentPlatform().getPlatformId());
    EvaluationRequest request = new EvaluationRequest(
      SiteUrls.resolveSiteLink(""),
      Natives.getEvalId(),
      Natives.getHostName(),
      Settings.USER_NAME.getValue(""));
    request.setRestricted(localOnly);
    return request.getUrl();
  }

  /**
   * Opens the license-request page for the license's version in a browser when the site answers a
   * ping; otherwise the same URL is shown in the manual-link dialog.
   */
  public static void requestLicense(@NotNull License2 license) {
    LicenseRequestPage request = new LicenseRequestPage(SiteUrls.resolveSiteLink(""), license.getVersion());
    if (canConnectToServer()) {
      FileOpener.open(request.getUrl().toUrlString());
    } else {
      showManualLink("Cannot connect to Northwind server.", request.getUrl());
    }
  }

  /**
   * The lambda stores the ping result in a BoolFlag because a lambda cannot assign a local
   * variable; the flag is read right after the ProgressTask is created.
   */
  private static boolean canConnectToServer() {
    BoolFlag result = new BoolFlag();
    new ProgressTask("Connecting to the License Server...", 0, monitor -> {
      monitor.setIndeterminate(true);
      result.set(pingServer());
    });
    return result.get();
  }

  /**
   * The site counts as reachable when send returns without throwing, and the reply is not
   * inspected. Any Throwable, including errors, counts as unreachable.
   */
  private static boolean pingServer() {
    try {
      ServerInfo serverInfo = SiteUrls.resolveSiteLink("");
      new PingRequest(serverInfo).send();
    } catch (Throwable e) {
      return false;
    }
    return true;
  }
}
