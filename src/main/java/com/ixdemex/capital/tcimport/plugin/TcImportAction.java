package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;
import com.ixdemex.capital.tcimport.capital.CapitalApiGateway;
import com.ixdemex.capital.tcimport.capital.DryRunGateway;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.engine.ImportEngine;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.source.FileSourceAdapter;
import com.ixdemex.capital.tcimport.source.SourceAdapter;
import com.ixdemex.capital.tcimport.source.TeamcenterRestAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Orchestrates the Teamcenter -&gt; Capital sync: loads a
 * {@link com.ixdemex.capital.tcimport.model.ImportBundle} from the file source
 * or from Teamcenter, verifies it against the open design with a
 * {@link DryRunGateway}, and applies it after confirmation. Output lands in the
 * Capital output window under the "Teamcenter Import" tab.
 */
public class TcImportAction implements IXPlatformArchitectureDesignAction {

  /**
   * Both the verification and the apply reports go to this tab.
   */
  private static final String OUTPUT_TAB = "Teamcenter Import";

  @Override public String getName() { return "Import from Teamcenter..."; }

  @Override
  public String getDescription() {
    return "Sync component/carrier data from Teamcenter and verify functions, signals, "
      + "messages and allocations against it.";
  }
  @Override public String getVersion() { return "2512.0.1"; }
  @Override public String getLongDescription() {
    return "Fetches functions, allocations, signals/networks, requirement links and "
      + "component data from Teamcenter and imports/verifies them against the open "
      + "platform architecture design.";
  }
  @Override public Integer getMnemonicKey() { return null; }
  @Override public Icon getSmallIcon() { return null; }
  /**
   * Not read-only, because the second engine run writes into the open design.
   */
  @Override public boolean isReadOnly() { return false; }
  @Override
  public IXAction.Trigger[] getTriggers() {
    return new IXAction.Trigger[] { IXAction.Trigger.MainMenu, IXAction.Trigger.ContextMenu };
  }
  @Override public boolean isAvailable(IXApplicationContext context) {
    return context.getCurrentDesign() instanceof IXPlatformArchitectureDesign;
  }

  @Override public boolean execute(IXApplicationContext context) {
    IXOutputWindow out = context.getOutputWindow();
    try {
      ImportConfig config = ImportConfig.load(resolveConfigPath());
      // Only "file", in any case, reads the local bundle file; any other mode, null included, uses
      // the Teamcenter REST source.
      SourceAdapter source = "file".equalsIgnoreCase(config.sourceMode())
        ? new FileSourceAdapter(config.resolvePath(config.sourceBundleFile()))
        : new TeamcenterRestAdapter(config);
      IXPlatformArchitectureDesign design = (IXPlatformArchitectureDesign) context.getCurrentDesign();
      // One gateway serves the index, the dry-run existence checks and the real apply.
      CapitalApiGateway capital = new CapitalApiGateway(config, design);

      // Builds the id->element index that the dry-run verification looks up.
      capital.indexDesign(new ImportReport());

      // Dry run first: verify against Capital without writing, using the design
      // index for existence checks.
      ImportEngine dryRun = new ImportEngine(source,
        new DryRunGateway(System.out, capital::exists), true);
      ImportReport verify = dryRun.run();

      // Validation errors stop the action here, before the user is asked anything.
      if (verify.hasErrors()) {
        out.println(OUTPUT_TAB, htmlReport(verify));
        JOptionPane.showMessageDialog(context.getParentFrame(),
          "Validation failed - see the 'Teamcenter Import' output tab.", getName(), JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // The user confirms against the dry-run summary. Cancel or closing the dialog returns false
      // before the apply run.
      int answer = JOptionPane.showConfirmDialog(context.getParentFrame(),
        verify.summary() + "\nApply to the open design?", getName(), JOptionPane.OK_CANCEL_OPTION);
      if (answer != JOptionPane.OK_OPTION) {
        return false;
      }

      // The same source object drives both the dry run and this live run through the real gateway.
      ImportReport report = new ImportEngine(source, capital, false).run();
      out.println(OUTPUT_TAB, htmlReport(report));
      // Report errors or writes rejected by Capital count as a failed import.
      boolean failed = report.hasErrors() || capital.hasFailed();
      if (failed) {
        JOptionPane.showMessageDialog(context.getParentFrame(),
          "Import failed - no changes were applied. See the 'Teamcenter Import' output tab.",
          getName(), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
    } catch (Exception e) {
      // The output tab gets the exception's toString, with its class; the dialog shows only the
      // message.
      out.println(OUTPUT_TAB, "Teamcenter import failed: " + e);
      JOptionPane.showMessageDialog(context.getParentFrame(), "Teamcenter import failed: " + e.getMessage(),
        getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   * Locate tc-connection.properties. Resolution order:
   *  1. -Dtcimport.config=&lt;path&gt; system property (explicit override)
   *  2. tc-connection.properties next to the plugin jar
   *  3. config/ relative to the working directory
   */
  private Path resolveConfigPath() {
    String prop = System.getProperty("tcimport.config");
    if (prop != null) {
      return Paths.get(prop);
    }
    try {
      Path jar = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
      Path beside = jar.getParent().resolve("tc-connection.properties");
      if (Files.isRegularFile(beside)) {
        return beside;
      }
    } catch (Exception ignored) {
      // code source unavailable - fall through
    }
    return Paths.get("config/tc-connection.properties");
  }

  /**
   * The output window renders HTML, so summary newlines become <br>.
   */
  private String htmlReport(ImportReport report) {
    StringBuilder sb = new StringBuilder();
    sb.append("<b>Teamcenter import report</b><br>");
    sb.append(report.summary().replace("\n", "<br>"));
    return sb.toString();
  }
}
