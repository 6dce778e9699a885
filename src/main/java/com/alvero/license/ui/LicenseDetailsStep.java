package com.alvero.license.ui;

import com.alvero.license.License;
import com.alvero.license.LicenseInfoPanel;
import com.alvero.ui.AbstractLabelFilter;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Icons;
import com.alvero.ui.WizardPage;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Assertions;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code LicenseDetailsStep} class represents a wizard step responsible for displaying
 * license details at the end of the activation wizard.
 *
 * <p>This class is responsible for providing a user interface to show the details of a
 * successfully activated license, including the ability to copy the license properties.
 */
public final class LicenseDetailsStep extends AbstractLabelFilter<WizardState> {

	/**
	 * Panel for displaying license details.
	 */
	@NotNull
	private final DetailsPanel detailsPanel = new DetailsPanel();

	/**
	 * The {@link LicenseWizard} instance for navigation and control.
	 */
	@NotNull
	private final LicenseWizard wizard;

	/**
	 * Icons for the product information.
	 */
	@NotNull
	private final Icons productInfo;

	/**
	 * The currently loaded license.
	 */
	@Nullable
	private License currentLicense;

	/**
	 * Constructs a new {@code LicenseDetailsStep} with the specified wizard and product information.
	 *
	 * @param wizard the {@link LicenseWizard} instance for navigation and control
	 * @param productInfo the product information icons
	 * @throws IllegalArgumentException if either parameter is {@code null}
	 */
	public LicenseDetailsStep(@NotNull LicenseWizard wizard, @NotNull Icons productInfo) {
		this.wizard = wizard;
		this.productInfo = productInfo;
	}

	/**
	 * Returns the title for this wizard step.
	 *
	 * @param state the wizard state
	 * @return the title of the step
	 */
	@Override
	public @Nullable String describe(@NotNull WizardState state) {
		return null;
	}

	/**
	 * Validates the step when navigating in a specified direction; there is nothing to validate here.
	 *
	 * @param state the wizard state
	 * @param dir the direction of navigation
	 * @return always {@code null}
	 */
	@Override
	public @Nullable String validate(@NotNull WizardState state, @NotNull WizardPage.Direction dir) {
		return null;
	}

	/**
	 * Returns the main component of this wizard step, which is the details panel.
	 *
	 * @return the {@link JComponent} for this step
	 */
	@Override
	public @NotNull JComponent getComponent() {
		return detailsPanel;
	}

	/**
	 * Handles entering this wizard step.
	 *
	 * @param state the wizard state
	 * @return always {@code false}
	 */
	@Override
	public boolean handleRequest(@NotNull WizardState state) {
		// LicenseActivationStep allows navigation here only when context is set, so entering
		// without a license fails.
		currentLicense = state.context;
		if (currentLicense == null) {
			Assertions.fail();
		}

		// Only Copy and Close are offered, so there is no way back from this step.
		ToolbarAction close = wizard.getCloseAction();
		close.setText2("Close");
		wizard.setActions(new CopyLicenseAction(), close);
		detailsPanel.showLicense(state);
		return false;
	}

	/**
	 * The {@code DetailsPanel} class is a private inner class that represents
	 * the panel displaying license details.
	 *
	 * @see LicenseDetailsStep
	 */
	private final class DetailsPanel extends JPanel {

		/**
		 * The content panel where detailed license information is displayed.
		 */
		@NotNull
		private final JPanel contentPanel = new JPanel(new BorderLayout());

		/**
		 * Constructs a {@code DetailsPanel} and initializes its components.
		 */
		public DetailsPanel() {
			super(new GridBagLayout());

			GridBagPanelBuilder b = new GridBagPanelBuilder(1);
			b.add(contentPanel);
			b.addVerticalSpacer();
			b.addTo(this);
		}

		/**
		 * Builds and returns a panel with detailed information about the provided license.
		 *
		 * @param state the wizard state containing the current license
		 * @return a {@code JComponent} with detailed license information
		 */
		private JComponent buildLicenseInfo(@NotNull WizardState state) {
			// Reads the license from state again. It is the same value that enterStep stored in
			// currentLicense.
			License license = state.context;
			if (license == null) {
				Assertions.fail();
			}

			GridBagPanelBuilder b = new GridBagPanelBuilder(1);

			final LicenseInfoPanel infoPanel = new LicenseInfoPanel();
			infoPanel.addIconRow(productInfo.productIcon, "Example Monitor 2021.6-b257");
			infoPanel.populate(license);
			b.add(infoPanel.createPanel());
			b.addVerticalSpacer();

			JPanel component = new JPanel(new GridBagLayout());
			b.addTo(component);
			return component;
		}

		/**
		 * Displays the details of the specified license.
		 *
		 * @param state the wizard state containing the current license
		 */
		public void showLicense(@NotNull WizardState state) {
			// Old content is removed first so that re-entering the step shows a single panel.
			// revalidate and repaint make Swing lay out and draw the replaced content.
			contentPanel.removeAll();
			contentPanel.add(buildLicenseInfo(state), BorderLayout.CENTER);
			contentPanel.revalidate();
			contentPanel.repaint();
		}
	}

	/**
	 * The {@code CopyLicenseAction} class is a private inner class representing
	 * the action that allows copying the license details to the clipboard.
	 *
	 * <p>This action is triggered by the user and copies the license properties
	 * to the clipboard in a serialized format.
	 *
	 * @see LicenseDetailsStep
	 */
	private final class CopyLicenseAction extends ToolbarAction {

		/**
		 * Constructs a {@code CopyLicenseAction} and sets its text and mnemonic.
		 */
		public CopyLicenseAction() {
			setText2("Copy License Properties{C}");
		}

		/**
		 * Performs the action of copying the license details to the clipboard.
		 *
		 * @param context the data context for the action
		 */
		@Override
		public void perform(@NotNull DataContext context) {
			// The action is created only in enterStep, after currentLicense has been set.
			if (currentLicense == null) {
				Assertions.fail();
			}
			final String text = currentLicense.getData().serialize();
			// A newline is appended to the serialized properties before copying.
			SwingUtils.copyToClipboard(text + "\n");
			wizard.showCopiedNotice();
		}
	}
}
