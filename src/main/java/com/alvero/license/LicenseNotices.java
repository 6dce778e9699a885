/*
 * Works out, once in the constructor, how urgently a license needs attention and which texts to
 * show for it. This covers a Severity derived from the days left until its support or subscription
 * end, plus an optional short banner notice and a longer dialog notice. A license with a support
 * end must be unpaid and gets a fixed pair of texts. Other licenses get support or subscription
 * texts by license type, or none while the end is far away. createBannerPanel and createDialog
 * later turn the stored notices into Swing components coloured by that severity, with action
 * buttons that call LicenseActivator.requestLicense.
 */
package com.alvero.license;

import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.FileOpener;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.ColorPair;
import com.alvero.ui2.Theme;
import com.alvero.ui.theme.style.BackgroundStyle;
import com.alvero.ui.laf.theme.ButtonStyle;
import com.alvero.ui.theme.style.ForegroundStyle;
import com.alvero.ui.theme.style.button.ButtonPalette;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;
import com.alvero.util.Settings;
import com.alvero.util.TimeCodec;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LicenseNotices {
    @NotNull
    private final License license;

    @NotNull
    private final Severity severity;

    @Nullable
    private final Notice bannerNotice;

    @Nullable
    private final Notice dialogNotice;

    public static final int supportWarningDays = 90;

    public static final int subscriptionWarningDays = 15;

    public LicenseNotices(@NotNull License license) {

        this.license = license;
        // computeSeverity reads this.license, so the license must be assigned first; the severity
        // is worked out independently of which notice branch follows.
        Severity severity = computeSeverity();
        this.severity = severity;
        if (license.hasSupportEnd()) {
            Instant expirationInstant = license.requireSupportEnd();
            int daysLeft = daysUntil(expirationInstant);
            String remainingTime;
            // daysUntil gives -1 once the end has passed, so a past date also reads as today
            // rather than as a negative count; e.g. daysLeft 5 reads in 5 days.
            if (daysLeft <= 0) {
                remainingTime = "today";
            } else if (daysLeft == 1) {
                remainingTime = "tomorrow";
            } else {
                remainingTime = "in " + daysLeft + " days";
            }

            // Only unpaid licenses are accepted on this path; any other license whose support end
            // is set makes the constructor throw IllegalStateException.
            if (license.isUnpaid()) {
                bannerNotice = new Notice("License is unpaid. Your temporary license key expires " + remainingTime + ".", null, null);
                dialogNotice = new Notice("<b>License is not paid</b>. Your temporary license key expires on\n" + TimeCodec.DATE_FORMAT.format(expirationInstant) +
                        ". Please kindly submit your payment until\n" +
                        "license expiration to not interrupt the service."
                        , null, null
                );
            } else {
                throw new IllegalStateException();
            }
            // Returns early because the final notice fields are already assigned and buildNotices
            // must not assign them again.
            return;
        }
        Pair<Notice, Notice> p = buildNotices();
        this.bannerNotice = p.getFirst();
        this.dialogNotice = p.getSecond();
    }

    @Nullable
    public final Notice getBannerNotice() {
        return this.bannerNotice;
    }

    @Nullable
    public final Notice getDialogNotice() {
        return this.dialogNotice;
    }

    private Pair<Notice, Notice> buildNotices() {
        LicenseType licenseType = this.license.getLicenseType();
        // Perpetual licenses get support-renewal notices and all others get subscription notices;
        // either method may return a pair of nulls.
        return licenseType.isPerpetual() ? supportNotices() : subscriptionNotices();
    }

    @NotNull
    private Pair<Notice, Notice> supportNotices() {
        Instant end = this.license.requireSubscriptionEnd();
        String endDate = TimeCodec.DATE_FORMAT.format(end);
        int daysLeft = daysUntil(end);
        Notice banner, dialog;
        // There are three bands. Past the end (daysUntil is -1) shows the expired texts, 0 to 90
        // days shows the upcoming-renewal texts, and more than 90 days shows nothing; e.g. 40 days
        // left picks the middle band.
        if (daysLeft < 0) {
            banner = new Notice("Support period expired on " + endDate + ".", "Purchase Renewal Now.", (ActionEvent event) -> LicenseActivator.requestLicense(this.license));
            dialog = new Notice("<b>Support contract for your license expired on\n" + endDate + "</b>. To receive bug fixes and\n" + "security updates you need to renew support.", "Purchase Renewal Now",
                    event -> LicenseActivator.requestLicense(this.license));
        } else if (daysLeft <= 90) {
            banner = new Notice("Support contract expires on " + endDate + ".", "Purchase Renewal Now.", event -> LicenseActivator.requestLicense(this.license));
            dialog = new Notice("<b>Support contract for your license expires on " + endDate + " </b>.\n\n" +

                    "To keep using Acme Sentinel without interruption and \n" +
                    "to not miss important security updates and bug fixes, please do not\n" +
                    "forget to renew your license until " + endDate + ".", "Purchase Renewal Now",
                    event -> LicenseActivator.requestLicense(this.license));
        } else {
            banner = dialog = null;
        }
        return new Pair<>(banner, dialog);
    }

    @NotNull
    private Pair<Notice, Notice> subscriptionNotices() {
        Instant end = this.license.requireSubscriptionEnd();
        String endDate = TimeCodec.DATE_FORMAT.format(end);
        int daysLeft = daysUntil(end);
        Notice banner, dialog;
        // Within 15 days, including after the end since daysUntil is then -1, both notices are
        // built without any action button; e.g. 20 days left gives no notices.
        if (daysLeft <= 15) {
            banner = new Notice("Subscription expires on " + endDate + ".", null, null);
            dialog = new Notice("<b>Subscription expires on " + endDate + " </b>.\n\n" +

                    "To keep using Acme Sentinel without interruption,\n" +
                    "please do not forget to renew your subscription until " + endDate + ".", null, null);
        } else {
            banner = dialog = null;
        }

        return new Pair<>(banner, dialog);
    }

    @NotNull
    public final Severity getSeverity() {
        Severity severity = this.severity;
        if (severity == null) throw new IllegalStateException("Method must not return null");
        return severity;
    }

    @Nullable
    public final JComponent createBannerPanel() {
        // No banner notice means no panel at all, so callers must handle null.
        if (this.bannerNotice == null) return null;

        GridBagPanelBuilder builder = new GridBagPanelBuilder(Integer.MAX_VALUE);
        JLabel textLabel = new JLabel(this.bannerNotice.myDescription);
        new ForegroundStyle(this.severity.getForeground()).apply(textLabel);
        builder.add(textLabel).setInsetLeft(Spacing.scale(1.0)).setInsetRight(Spacing.scale(1.0));
        if (this.bannerNotice.actionLabel != null) {
            if (this.bannerNotice.actionListener == null) Assertions.fail();
            // Notice guarantees a listener whenever there is a label, so the assertion above only
            // guards that rule.
            ActionButton actionButton = new ActionButton(this.bannerNotice.actionLabel, this.bannerNotice.actionListener);
            builder.add(actionButton).setInsetRight(Spacing.scale(1.0));
            actionButton.setPalette(new ButtonPalette() {

                @Override
                public void init() {
                    super.init();
                    if (Theme.getCurrent() != Theme.DARK) return;

                    // in the dark theme the button text takes the severity's dark foreground
                    Color fg = LicenseNotices.this.severity.getForeground().dark;
                    this.textColor = new ColorPair(this.textColor.light, fg);
                    this.activeTextColor = new ColorPair(this.textColor, fg);
                    this.overridden = true;
                }
            });
        }
        // The background comes from the same severity as the label text, so banner colours follow
        // computeSeverity.
        final JPanel result = builder.createPanel();
        new BackgroundStyle(this.severity.getBackground()).apply(result);
        return result;
    }

    @Nullable
    public final NotificationModel createDialog() {
        // Setting yk.suppress.license.alert to true hides the dialog for every license, and it is
        // checked before anything else.
        if (Settings.getBoolean("yk.suppress.license.alert", false)) return null;

        if (this.dialogNotice == null) return null;

        NotificationModel m = new NotificationModel(this.severity);
        if (this.dialogNotice.myDescription != null) m.setMessage(this.dialogNotice.myDescription);

        final ActionListener listener = this.dialogNotice.actionListener;
        // Without a listener the model keeps its own component; with one, that component is
        // wrapped in a panel with the action button centered below it.
        if (listener != null) {
            final GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            builder.addFill(m.getComponent());
            String actionLabel = this.dialogNotice.actionLabel;
            // A Notice may carry a listener without a label, so the label is asserted here before
            // the button is built.
            if (actionLabel == null) Assertions.fail();
            JButton button = new JButton(actionLabel);

            ButtonStyle.PRIMARY.apply(button, true);

            button.setOpaque(false);
            button.addActionListener(listener);
            builder.add(button).setInsetTop(Spacing.scale(1.0)).setAnchor(Anchor.CENTER);
            m.setComponent(builder.createOpaquePanel());
        }
        return m;
    }

    @NotNull
    private Severity computeSeverity() {
        Instant supportEnd = this.license.supportEnd;
        // With a support end the result is DANGER within 7 days, including after the end has
        // passed, and WARNING otherwise, never INFO; e.g. 30 days left gives WARNING.
        if (supportEnd != null) {
            int daysUntil = daysUntil(supportEnd);
            if (daysUntil <= 7) {
                Severity severity = Severity.DANGER;
                if (severity == null) throw new IllegalStateException("Method must not return null");
                return severity;
            }
            Severity severity = Severity.WARNING;
            if (severity == null) throw new IllegalStateException("Method must not return null");
            return severity;
        }
        // Without a support end the subscription end must exist, or requireSubscriptionEnd throws.
        // Past it gives DANGER, within warningDays gives WARNING, and later gives INFO; e.g. 30
        // days left is WARNING for a perpetual license (limit 90) but INFO for a subscription
        // (limit 15).
        int daysUntil = daysUntil(this.license.requireSubscriptionEnd());
        if (daysUntil < 0) {
            Severity severity = Severity.DANGER;
            if (severity == null) throw new IllegalStateException("Method must not return null");
            return severity;
        }
        if (daysUntil <= warningDays()) {
            Severity severity = Severity.WARNING;
            if (severity == null) throw new IllegalStateException("Method must not return null");
            return severity;
        }
        Severity severity = Severity.INFO;
        if (severity == null) throw new IllegalStateException("Method must not return null");
        return severity;
    }

    private int warningDays() {
        // These limits match the banding in supportNotices and subscriptionNotices, so with no
        // support end the severity is WARNING or DANGER whenever those methods build notices.
        return (this.license.getLicenseType().isPerpetual()) ? 90 : 15;
    }

    // -1 once the instant has passed
    private static int daysUntil(@NotNull Instant expiration) {
        if (expiration == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // A remaining time of zero or less counts as passed, so the result is either -1 or the
        // value TimeCodec.toDays gives for the positive remaining milliseconds.
        long left = expiration.toEpochMilli() - System.currentTimeMillis();
        if (left > 0L) {
            return TimeCodec.toDays(left);
        }
        return -1;
    }

    /**
     * The event argument is ignored; FileOpener.open gets only the url passed in by the caller.
     */
    private static void openUrl(String url, ActionEvent event) {
        FileOpener.open(url);
    }

    private static void openRenewalUrl(String url, ActionEvent event) {
        FileOpener.open(url);
    }

    public static final class Notice {
        @Nullable
        public final String myDescription;

        @Nullable
        public final String actionLabel;

        @Nullable
        public final ActionListener actionListener;

        /**
         * A notice needs a description or an action label, and a label requires a listener; a
         * listener without a label is allowed.
         */
        public Notice(@Nullable String description, @Nullable String actionLabel, @Nullable ActionListener actionListener) {
            if (description == null && actionLabel == null) Assertions.fail();
            if (actionLabel != null && actionListener == null) Assertions.fail();
            this.myDescription = description;
            this.actionLabel = actionLabel;
            this.actionListener = actionListener;
        }
    }
}
