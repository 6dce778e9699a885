/*
 * Modal page that shows the license agreement and reports the user's choice through a future. The
 * constructor reads /license.html through the notifier's resource lookup and decodes it to text.
 * It renders that text as HTML in a 600 by 500 scroll pane below a short instruction, and relabels
 * the buttons Accept and Decline. Accept completes the future with true and Decline with false,
 * each after the base dialog's own handling.
 */
package com.alvero.license;

import com.alvero.app.Notifier;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.EmptyLabel;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.PageDialog;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.StringUtils;

import java.awt.Dimension;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;

public final class LicenseAgreementDialog extends PageDialog {
   @NotNull
   private final CompletableFuture<Boolean> agreementResult;

   public LicenseAgreementDialog(@NotNull CompletableFuture<Boolean> result, @NotNull Notifier host) {
      super();
      if (result == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (host == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      this.agreementResult = result;
      GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
      builder.add(new EmptyLabel("Please read the following License Agreement.\nUse the scroll bar to view the rest of the agreement.")).setInsetTop(10);
      String agreementText;
      // The stream is closed by try-with-resources; any exception while reading or decoding is
      // rethrown as a RuntimeException, so construction fails instead of showing an empty
      // agreement.
      try (InputStream agreementStream = host.openResource("/license.html")) {
         if (agreementStream == null) {
            Assertions.fail();
         }

         agreementText = StringUtils.decode(FileUtils.readBytes(agreementStream));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      JTextPane agreementPane = (new HtmlPaneBuilder()).build();
      SwingUtils.setHtml(agreementPane, agreementText);
      LabeledScrollPane scrollPane = new LabeledScrollPane(agreementPane);
      scrollPane.setPreferredSize(new Dimension(600, 500));
      builder.addFill(scrollPane);
      this.add(builder.createPanel(), "Center");
      this.getOkButton().setText("Accept");
      this.getCancelButton().setText("Decline");
   }

   @Override
   public void onOk() {
      super.onOk();
      // A future that is already complete keeps its first value, so only the first choice counts.
      this.agreementResult.complete(true);
   }

   @Override
   public void onCancel() {
      super.onCancel();
      this.agreementResult.complete(false);
   }
}
