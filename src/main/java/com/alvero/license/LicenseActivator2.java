/*
 * Interactive license manager that loads, refreshes and reports licenses for the desktop UI. When
 * the license changes, onLicenseChanged may start a background re-activation, and then, on the
 * Swing thread, it updates the banner, shows an alert dialog subject to a throttle and shows a
 * success notice when the expiration moved later. requestLicense selects a license inside a
 * progress task. On failure it opens the activation wizard: a LicenseDeniedException gets the
 * plain wizard, and any other LicenseException gets the wizard on its status page. The caller's
 * future is handed to that wizard.
 */
package com.alvero.license;

import com.alvero.component.DisposableRegistry;
import com.alvero.license.ui.LicenseWizard;
import com.alvero.license.ui.WizardState;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.LongSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.SettingsController;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.layout.LayoutHost;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.util.Assertions;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.Settings;
import com.alvero.util.TimeCodec;
import com.alvero.util.concurrent.WorkerThreadFactory;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseActivator2 extends LicenseManager2 {
   // Tags the license alert notifications so they can be dismissed together
   @NotNull
   private static final Object LOCK = new Object();
   /**
    * Supplies the main frame whose banner host shows the license banner.
    */
   @NotNull
   private final SettingsController session;
   /**
    * Shows and dismisses notifications; alerts and renewal notices are each tagged so a later
    * refresh can dismiss them by that tag.
    */
   @NotNull
   private final NotificationManager eventBus;
   /**
    * Persisted epoch-millisecond time of the last alert dialog, stored under yk.last.licenseAlert
    * with 0 as its initial value.
    */
   @NotNull
   private final LongSetting lastAlertTime;
   /**
    * This and environment are only passed through to the activation wizard.
    */
   @NotNull
   private final ProxySettingsManager settings;
   @NotNull
   private final Icons environment;

   public LicenseActivator2(
      @NotNull File licenseFile,
      @NotNull SettingsController session,
      @NotNull NotificationManager eventBus,
      @NotNull SettingsRegistry registry,
      @NotNull DisposableRegistry disposables,
      @NotNull ProxySettingsManager settings,
      @NotNull Icons environment
   ) {
      // The superclass receives the arguments before they are null-checked here.
      super(licenseFile, disposables);
      if (licenseFile == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (session == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (eventBus == null) {
         throw new IllegalArgumentException("Parameter 3 must not be null");
      } else if (registry == null) {
         throw new IllegalArgumentException("Parameter 4 must not be null");
      } else if (disposables == null) {
         throw new IllegalArgumentException("Parameter 5 must not be null");
      } else if (settings == null) {
         throw new IllegalArgumentException("Parameter 6 must not be null");
      } else if (environment == null) {
         throw new IllegalArgumentException("Parameter 7 must not be null");
      }
      this.session = session;
      this.eventBus = eventBus;
      this.lastAlertTime = new LongSetting(registry, "yk.last.licenseAlert", 0L);
      this.settings = settings;
      this.environment = environment;
   }

   /**
    * Runs on a worker thread: clears licenseLoaded and asks LicenseActivator to update the
    * activation of the current license. If a payload comes back, it tries to load that payload as
    * a new license. A payload that fails to load is still saved, wrapped with the current
    * license's data and a LicenseKey built from it with false, rather than being dropped.
    */
   private void fetchLicense() {
      this.licenseLoaded = false;
      License currentLicense = this.currentLicense;
      if (currentLicense == null) {
         Assertions.fail();
      }

      LicenseActivator.ActivationResult result = LicenseActivator.updateActivation(currentLicense.getLicenseData(), currentLicense);
      // With no result the current license is kept as it is.
      if (result == null) {
         return;
      }

      try {
         License freshLicense = LicenseManager.loadLicense(result.payload);
         this.setLicense(freshLicense);
      } catch (LicenseException e) {
         this.saveLicense(new License(currentLicense.getLicenseData(), new LicenseKey(result.payload, false), currentLicense.getData()));
      }
   }

   @Override
   protected void onLicenseChanged(@Nullable License oldValue, @Nullable License newValue) {
      // Re-activation is attempted only when licenseLoaded is set. The single-thread executor is
      // shut down right after submit, so the submitted task still runs, but no further task is
      // accepted.
      if (this.licenseLoaded) {
         ExecutorService scheduler = Executors.newSingleThreadExecutor(new WorkerThreadFactory());
         scheduler.submit(this::fetchLicense);
         scheduler.shutdown();
      }

      // The banner and notification updates are deferred to the Swing event thread.
      SwingUtils.invokeLater(() -> {
         this.refresh(oldValue, newValue);
      });
   }

   private void refresh(@Nullable License oldValue, @Nullable License newValue) {
      EventThreadGuard.checkOffEventThread();
      this.showLicenseAlert(newValue);
      this.showRenewalMessage(oldValue, newValue);
   }

   /**
    * The banner is cleared and earlier tagged alerts are dismissed before anything else, so a null
    * license or a false yk.showLicenseAlert leaves no stale alert behind. Otherwise a banner is
    * always set, and only the dialog is subject to the throttle.
    */
   private void showLicenseAlert(@Nullable License license) {
      LayoutHost host = this.session.getFrame().getBannerHost();
      host.setBanner(null);
      this.eventBus.dismissByData(LOCK);
      if (license == null) {
         return;
      }

      if (!Settings.getBoolean("yk.showLicenseAlert", true)) {
         return;
      }

      long lastShown = this.lastAlertTime.getValue();
      LicenseNotices notices = new LicenseNotices(license);
      host.setBanner(notices.createBannerPanel());
      long currentTime = System.currentTimeMillis();
      // Throttle: if the last alert was shown less than TimeCodec.toMillis(1) ms ago, only the
      // banner is updated; with lastShown 0, any current time at least that span past the epoch
      // goes on to the dialog.
      if (currentTime - lastShown < TimeCodec.toMillis(1L)) {
         return;
      }

      NotificationModel alert = notices.createDialog();
      if (alert != null) {
         // Tagging with LOCK lets the next showLicenseAlert dismiss this alert through
         // dismissByData.
         alert.putData(LOCK, LOCK);
         this.eventBus.show(alert);
         // The time is saved only when a dialog was actually shown, so a null dialog does not
         // start a new throttle window.
         this.lastAlertTime.setValue(currentTime);
      }
   }

   /**
    * Shows a success notice only when both licenses exist and the new expiration is strictly later
    * than the old one. Equal or earlier expirations, and a null old value, show nothing. Any
    * earlier renewal notice, tagged with this manager, is dismissed first.
    */
   private void showRenewalMessage(@Nullable License oldValue, @Nullable License newValue) {
      this.eventBus.dismissByData(this);
      if (newValue == null) {
         return;
      }

      if (oldValue == null || !newValue.getExpiration().isAfter(oldValue.getExpiration())) {
         return;
      }

      NotificationModel event = new NotificationModel(Severity.SUCCESS);
      event.putData(this, this);
      String expiryDate = TimeCodec.DATE_FORMAT.format(newValue.getExpiration());
      // Perpetual licenses get the license wording, and all other types get the subscription
      // wording.
      if (newValue.getLicenseType().isPerpetual()) {
         event.setMessage("<b>Congratulations!</b> Your license\nhas been renewed until " + expiryDate + ".");
      } else {
         event.setMessage("<b>Congratulations!</b> Your subscription\nhas been renewed until " + expiryDate + ".");
      }

      this.eventBus.show(event);
   }

   /**
    * Selects and installs a license inside an indeterminate progress task started on the Swing
    * thread, and completes the future with true on success. A LicenseException instead leaves the
    * future to the wizard chosen by handleActivationError.
    */
   @Override
   protected void requestLicense(@NotNull CompletableFuture<Boolean> future) {
      if (future == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         SwingUtils.invokeLater(() -> {
            new ProgressTask("Obtaining a License...", 0, monitor -> {
               monitor.setIndeterminate(true);

               try {
                  License license = this.selectLicense();
                  this.setLicense(license);
                  future.complete(true);
               } catch (LicenseException e) {
                  this.handleActivationError(e, future);
               }
            });
         });
      }
   }

   /**
    * A denied license leads to the plain activation wizard, and every other LicenseException is
    * treated as a start failure.
    */
   private void handleActivationError(@NotNull LicenseException error, @NotNull CompletableFuture<Boolean> future) {
      if (error == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (future == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (error instanceof LicenseDeniedException) {
         this.promptActivation(future);
      } else {
         this.failStart(error, future);
      }
   }

   /**
    * Builds the wizard, records the exception as the state's owner and pre-fills the last failed
    * server key if one exists. It then opens the status page instantly, so the error is shown
    * first instead of the opening page.
    */
   private void failStart(@NotNull LicenseException exception, @NotNull CompletableFuture<Boolean> future) {
      if (exception == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (future == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else {
         LicenseWizard wizard = this.createActivationDialog(future);
         WizardState state = wizard.state;
         state.owner = exception;
         ServerKey key = this.getLastFailedKey();
         if (key != null) {
            state.key = key.getKey();
         }

         SwingUtils.invokeLater(() -> {
            wizard.showPage(wizard.getStatusPage(), AbstractTabPane.Transition.INSTANTLY);
            wizard.showDialog("Cannot Start Acme Observer");
         });
      }
   }

   private void promptActivation(@NotNull CompletableFuture<Boolean> future) {
      if (future == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         SwingUtils.invokeLater(() -> {
            LicenseWizard wizard = this.createActivationDialog(future);
            wizard.showDialog("Activate Acme Observer");
         });
      }
   }

   /**
    * Creates a fresh WizardState for each dialog, relabels the cancel button Exit{x} and hands the
    * caller's future to the wizard through setActivated.
    */
   @NotNull
   private LicenseWizard createActivationDialog(@NotNull CompletableFuture<Boolean> future) {
      if (future == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         WizardState state = new WizardState();
         LicenseWizard wizard = new LicenseWizard(state, this.settings, this.eventBus, this, this.environment);
         wizard.getCancelButton().setText("Exit{x}");
         wizard.setActivated(future);
         if (wizard == null) {
            throw new IllegalStateException("Method must not return null");
         } else {
            return wizard;
         }
      }
   }
}
