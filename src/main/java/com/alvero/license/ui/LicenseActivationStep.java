package com.alvero.license.ui;

import com.alvero.license.License;
import com.alvero.license.LicenseActivator;
import com.alvero.license.LicenseException;
import com.alvero.license.LicenseKey;
import com.alvero.license.LicenseManager;
import com.alvero.license.LicenseManager2;
import com.alvero.license.LicenseUtils;
import com.alvero.license.ServerKey;
import com.alvero.license.TokenStatus;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Assertions;
import com.alvero.util.MnemonicText;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * This class is responsible for activating a license within the license wizard.
 * It provides a panel for entering a license key and handles the activation process.
 * </p>
 *
 * <p>
 * It implements the {@link WizardStep} interface and is designed to be used as a step
 * in a wizard-like interface for license management.
 * </p>
 *
 * @see WizardStep
 */
public class LicenseActivationStep implements WizardStep<WizardState> {

	/**
	 * The panel used for license key input.
	 */
	@NotNull
	private final KeyInputPanel keyPanel = new KeyInputPanel();

	/**
	 * The license wizard associated with this step.
	 */
	@NotNull
	private final LicenseWizard wizard;

	/**
	 * The license manager for managing licenses.
	 */
	@NotNull
	private final LicenseManager2 licenseManager;

	/**
	 * The context for notifications.
	 */
	@NotNull
	private final NotificationManager serverContext;

	/**
	 * Constructs a {@code LicenseActivationStep} with the specified wizard, license manager, and notification context.
	 *
	 * @param wizard         The license wizard.
	 * @param licenseManager The license manager.
	 * @param serverContext  The notification context.
	 * @throws IllegalArgumentException if any of the parameters are {@code null}.
	 */
	public LicenseActivationStep(@NotNull LicenseWizard wizard, @NotNull LicenseManager2 licenseManager, @NotNull NotificationManager serverContext) {
		this.wizard = wizard;
		this.licenseManager = licenseManager;
		this.serverContext = serverContext;
	}

	@Override
	public @NotNull JComponent getComponent() {
		return keyPanel;
	}

	/**
	 * Called when the wizard enters this step.
	 *
	 * @param wizardState The wizard state.
	 * @return always {@code false}.
	 * @throws IllegalArgumentException if {@code wizardState} is {@code null}.
	 */
	public boolean handleRequest(@NotNull WizardState wizardState) {
		ToolbarAction activate = wizard.getNextAction();
		activate.setMnemonicText(MnemonicText.parse("Activate{A}"));
		wizard.setActions(wizard.getBackAction(), activate, wizard.getCancelAction());
		wizard.setDefaultAction(activate);
		keyPanel.keyArea.setText(wizardState.key);
		return false;
	}

	/**
	 * Validates the input in the key panel.
	 *
	 * @param wizardState The wizard state.
	 * @param dir         The navigation direction.
	 * @return {@code null} if the input is valid.
	 * @throws ProfilerException if no key has been entered.
	 * @throws IllegalArgumentException if any of the parameters are {@code null}.
	 */
	@Nullable
	public String validate(@NotNull WizardState wizardState, @NotNull WizardPage.Direction dir) {
		// Text is trimmed before it is stored, so whitespace picked up when pasting is dropped.
		String key = keyPanel.keyArea.getText().trim();
		// Going back stores the text unchecked, even when empty, so it reappears when the user
		// returns.
		if (dir == WizardPage.Direction.BACKWARD) {
			wizardState.key = key;
			return null; // Ok
		}

		// Only emptiness is checked here, and the full text is stored, not the extracted part. For
		// example, "x/m/manage?t=" extracts to "" and is rejected.
		if (extractKeyFromUrl(key).isEmpty()) {
			throw new ProfilerException("Please paste your license key into the text area");
		}

		wizardState.key = key;
		// Activated here, before the wizard asks isNextStep where to go.
		activateLicense(wizardState);
		return null; // Ok
	}

	/**
	 * Activates the license using the provided wizard state.
	 *
	 * @param wizardState The wizard state.
	 * @throws IllegalArgumentException if {@code wizardState} is {@code null}.
	 */
	public final void activateLicense(@NotNull WizardState wizardState) {
		// Both outcomes are cleared first. canNavigateTo expects exactly one of them to be set
		// afterwards: context on success, owner on failure.
		wizardState.context = null;
		wizardState.owner = null;

		final String keyText = wizardState.key;

		License license;
		try {
			// A key that parses locally is activated without the server. null means the text is
			// not such a key, and the server path below is tried.
			license = loadLicense(keyText);
			if (license != null) {
				applyLicense(wizardState, license);
				return;
			}
		} catch (LicenseException ex) {
			// Failures are stored rather than thrown, and canNavigateTo then leads to
			// ActivationPanel.
			wizardState.owner = ex;
			return;
		}

		new ProgressTask("Connecting to the License Server...", 0, monitor -> {
			monitor.setIndeterminate(true);
			try {
				License license1 = fetchLicenseFromServer(keyText);
				applyLicense(wizardState, license1);
			} catch (LicenseException ex) {
				wizardState.owner = ex;
			}
		});
	}

	/**
	 * Applies the fetched license to the wizard state and license manager.
	 *
	 * @param wizardState The wizard state.
	 * @param license     The fetched license.
	 * @throws IllegalArgumentException if any of the parameters are {@code null}.
	 */
	private void applyLicense(@NotNull WizardState wizardState, @NotNull License license) {
		wizardState.context = license;
		wizardState.activated = true;

		licenseManager.setLicense(license);
		// Reporting is queued via SwingUtils.invokeLater instead of running inside this call.
		SwingUtils.invokeLater(() -> LicenseManager.reportActivation(license, serverContext));
	}

	/**
	 * Loads the license from the provided key text.
	 *
	 * @param keyText The key text.
	 * @return The loaded license, or {@code null} if the text is not a license key.
	 * @throws LicenseException if there's an error loading the license.
	 * @throws IllegalArgumentException if {@code keyText} is {@code null}.
	 */
	public static @Nullable License loadLicense(@NotNull String keyText) throws LicenseException {
		final LicenseKey licenseKey = LicenseKey.parse(keyText);
		if (licenseKey != null) {
			return LicenseManager.loadValidLicense(keyText);
		}
		return null;
	}

	/**
	 * Fetches the license from the server using the provided key.
	 *
	 * @param key The key to fetch the license.
	 * @return The fetched license.
	 * @throws LicenseException if there's an error fetching the license.
	 * @throws IllegalArgumentException if {@code key} is {@code null}.
	 */
	private static @NotNull License fetchLicenseFromServer(@NotNull String key) throws LicenseException {
		final License license = LicenseActivator.allocateLicense(parseLicenseKey(key));
		license.runChecks();
		return license;
	}

	/**
	 * Parses the license key and returns a {@link ServerKey}.
	 *
	 * @param rawKey The raw license key.
	 * @return The parsed {@link ServerKey}.
	 * @throws ProfilerException if the key is invalid.
	 * @throws IllegalArgumentException if {@code rawKey} is {@code null}.
	 */
	public static @NotNull ServerKey parseLicenseKey(@NotNull String rawKey) {
		final ServerKey tok = ServerKey.parse(rawKey);
		final String key = tok.getName();
		TokenStatus status = LicenseManager.classifyToken(key);

		// Forms are tried in order: a bare valid key, which gets the "*:" prefix added; a key that
		// already has "*:"; then a server token. For example, a valid "K" is parsed as "*:K".
		if (LicenseUtils.isValidKey(rawKey)) {
			final ServerKey newkey = ServerKey.parse("*:" + rawKey);
			return newkey;
		} else if (rawKey.startsWith("*:") && LicenseUtils.isValidKey(StringUtils.removePrefix(rawKey, "*:"))) {
			final ServerKey oldkey = ServerKey.parse(rawKey);
			return oldkey;
		} else if (LicenseUtils.isYesResponse(rawKey)) {
			switch (status) {
				case VALID_TOKEN:
					// A well-formed token is still rejected if its server address does not
					// resolve, and the resolver's error text is shown.
					final String error = (String) ServerKey.resolveServer(tok.getServerAddress()).getSecond();
					if (error != null) {
						throw new ProfilerException("License server URL is invalid: " + error);
					}
					return tok;
				// These statuses fall through to the generic invalid-key error below.
				case NOT_A_TOKEN:
				case INVALID_CHECKSUM:
					break;
			}
		}
		throw new ProfilerException("The key is invalid. Please ensure you have correctly copied it.");
	}

	/**
	 * Extracts the key from the provided URL.
	 *
	 * @param key The URL containing the key.
	 * @return The extracted key.
	 * @throws IllegalArgumentException if {@code key} is {@code null}.
	 */
	public static @NotNull String extractKeyFromUrl(@NotNull String key) {
		final String prefix = "/m/manage?t=";
		final int pos = key.indexOf(prefix);
		// Only the first occurrence of the marker counts. "a/m/manage?t=XYZ" gives "XYZ", and text
		// without the marker is returned unchanged.
		String result = pos < 0 ? key : key.substring(pos + prefix.length());
		return result;
	}

	/**
	 * Checks if navigation to the specified step is allowed.
	 *
	 * @param wizardState The wizard state.
	 * @param targetStep  The target step for navigation.
	 * @return {@code true} if navigation is allowed, otherwise {@code false}.
	 * @throws IllegalArgumentException if any of the parameters are {@code null}.
	 */
	public boolean isNextStep(@NotNull WizardState wizardState, @NotNull WizardStep<WizardState> targetStep) {
		// An error always leads back to ActivationPanel and a success to LicenseDetailsStep.
		// Having both set, or neither, fails the assertion.
		if (wizardState.owner != null) {
			if (wizardState.context != null) {
				Assertions.fail();
			}
			return targetStep instanceof ActivationPanel;
		} else {
			if (wizardState.context == null) {
				Assertions.fail();
			}
			return targetStep instanceof LicenseDetailsStep;
		}
	}

	/**
	 * The {@code KeyInputPanel} class is a private inner class that represents
	 * the panel where the user can input the license key.
	 *
	 * <p>This panel contains a text area for key input and instructions for the user.
	 *
	 * @see LicenseActivationStep
	 */
	private static final class KeyInputPanel extends JPanel {

		/**
		 * The text area for user input of the license key.
		 */
		@NotNull
		public final JTextArea keyArea = SwingUtils.createTextArea();

		/**
		 * Constructs a {@code KeyInputPanel} and initializes its components.
		 */
		public KeyInputPanel() {
			super(new GridBagLayout());
			// Wrapping keeps a long pasted key visible without horizontal scrolling.
			keyArea.setLineWrap(true);

			GridBagPanelBuilder b = new GridBagPanelBuilder(1);
			b.add(SwingUtils.createTitle("Enter License Key"));
			b.addText("Please paste your license key into the text area below:").setInsetTop(Spacing.scale(1.0));
			b.addFillSpanning(new LabeledScrollPane(keyArea)).setInsetTop(Spacing.scale(0.3));
			b.addTo(this);
		}
	}
}
