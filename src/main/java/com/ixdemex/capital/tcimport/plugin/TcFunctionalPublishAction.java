/*
 * Publishes the open functional design. execute loads the configuration, then extract turns each
 * function and each function signal into FunctionDef and SignalDef records; extractEndpoints
 * derives a signal's source and targets from the functions that own its pins. PublishService
 * delivers the bundle and returns an outbox path. Ids come from externalId, which falls back from
 * the configured property to "Element ID" and then to the object id. Counts gather in one
 * ImportReport, whose summary goes to the output tab; any exception leads to an error dialog and a
 * false return.
 */
package com.ixdemex.capital.tcimport.plugin;

import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXAbstractPinList;
import com.mentor.chs.api.IXConnectivity;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.capture.IXFunction;
import com.mentor.chs.api.capture.IXFunctionDesign;
import com.mentor.chs.api.capture.IXFunctionSignal;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.capture.IXFunctionDesignAction;
import com.ixdemex.capital.tcimport.config.ImportConfig;
import com.ixdemex.capital.tcimport.model.FunctionDef;
import com.ixdemex.capital.tcimport.model.ImportBundle;
import com.ixdemex.capital.tcimport.model.ImportReport;
import com.ixdemex.capital.tcimport.model.SignalDef;
import com.ixdemex.capital.tcimport.publish.PublishService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Action on the FUNCTIONAL design: extracts the open functional design
 * (functions, function signals, and each signal's source/target function
 * endpoints) into the {@link ImportBundle} exchange format and publishes it to
 * Teamcenter through the {@link PublishService}.
 */
public class TcFunctionalPublishAction implements IXFunctionDesignAction {

  /**
   * The same tab name as the one the assign-parent action writes to.
   */
  private static final String OUTPUT_TAB = "Teamcenter Publish";

  @Override public String getName() { return "Publish to Teamcenter (Functional)..."; }

  @Override
  public String getDescription() {
    return "Publish the functional design (functions, signals, directed endpoints) to Teamcenter.";
  }
  @Override public String getVersion() { return "2512.0.1"; }
  @Override public String getLongDescription() {
    return "Extracts the open functional design into the neutral exchange format and "
      + "delivers it to Teamcenter (outbox file + optional REST).";
  }
  @Override public Integer getMnemonicKey() { return null; }
  @Override public Icon getSmallIcon() { return null; }
  // Publishing extracts and delivers; it does not modify the open design, so it is
  // safe on a read-only diagram.
  @Override public boolean isReadOnly() { return true; }
  @Override
  public IXAction.Trigger[] getTriggers() {
    return new IXAction.Trigger[] { IXAction.Trigger.MainMenu, IXAction.Trigger.ContextMenu };
  }
  @Override public boolean isAvailable(IXApplicationContext context) {
    return context.getCurrentDesign() instanceof IXFunctionDesign;
  }

  @Override public boolean execute(IXApplicationContext context) {
    IXOutputWindow out = context.getOutputWindow();
    try {
      // The configuration is read again on every run, so edits to the file take effect without a
      // restart.
      ImportConfig config = ImportConfig.load(resolveConfigPath());
      IXFunctionDesign design = (IXFunctionDesign) context.getCurrentDesign();
      ImportReport report = new ImportReport();
      ImportBundle bundle = extract(design, config, report);
      PublishService publisher = new PublishService(config);
      // The report already holds extract's counts and is passed on so publish can add to it before
      // the summary is printed.
      Path outbox = publisher.publish(bundle, designName(design), report);
      out.println(OUTPUT_TAB, "<b>Publish to Teamcenter (Functional)</b><br>"
        + report.summary().replace("\n", "<br>"));
      JOptionPane.showMessageDialog(context.getParentFrame(),
        "Published functional design:\n" + bundle.functions.size() + " functions, "
          + bundle.signals.size() + " signals.\n\nOutbox: " + outbox.toAbsolutePath(),
        getName(), JOptionPane.INFORMATION_MESSAGE);
      return true;
    } catch (Exception e) {
      // The output tab gets the exception's toString, which includes its class, while the dialog
      // shows only the message.
      out.println(OUTPUT_TAB, "Publish failed: " + e);
      JOptionPane.showMessageDialog(context.getParentFrame(), "Publish failed: " + e.getMessage(),
        getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  // ---------------------------------------------------------------- extraction

  private ImportBundle extract(IXFunctionDesign design, ImportConfig config, ImportReport report) {
    ImportBundle bundle = new ImportBundle();
    bundle.meta.schemaVersion = "1.1";
    bundle.meta.source = "capital-systems-architect";
    bundle.meta.project = designName(design);
    bundle.meta.comment = "Published from Capital Systems Architect (functional design) by the "
      + "Ixdemex TC Integration plugin.";
    // Read once and used for functions, signals and endpoints alike, so endpoint ids match the ids
    // in bundle.functions.
    final String idProp = config.externalIdProperty();

    IXConnectivity conn = design.getConnectivity();

    // Functions
    for (IXFunction fn : conn.getFunctions()) {
      FunctionDef def = new FunctionDef();
      def.id = externalId(fn, idProp);
      // An empty Name is stored as null, not as an empty string.
      def.name = attr(fn, "Name");
      bundle.functions.add(def);
      report.count("functions published");
    }

    // Signals + their source/target function endpoints (via the signal's abstract pins).
    for (IXFunctionSignal signal : conn.getFunctionSignals()) {
      SignalDef def = new SignalDef();
      def.id = externalId(signal, idProp);
      def.name = attr(signal, "Name");
      // Endpoints are filled in before the signal is added to the bundle.
      extractEndpoints(signal, def, idProp);
      bundle.signals.add(def);
      report.count("signals published");
    }
    return bundle;
  }

  /**
   * Walks the signal's abstract pins -> owning functions, and splits them into
   * directed endpoints by the pin {@code Direction}: the first function with an
   * "Out" pin is the signal source; every other involved function is a target.
   */
  private void extractEndpoints(IXFunctionSignal signal, SignalDef def, String idProp) {
    Set<IXAbstractPin> pins = signal.getAbstractPins();
    // With no pin set, the endpoints stay as SignalDef created them.
    if (pins == null) {
      return;
    }
    // Keeps the pin set's iteration order, so "first" below means first in that order.
    Map<String, Boolean> sawOut = new LinkedHashMap<>();   // functionId -> had an Out pin (ordered)
    for (IXAbstractPin pin : pins) {
      IXAbstractPinList owner = pin.getOwner();
      // Pins owned by anything other than a function contribute no endpoint.
      if (!(owner instanceof IXFunction)) {
        continue;
      }
      IXFunction fn = (IXFunction) owner;
      String fid = externalId(fn, idProp);
      String direction = attr(pin, "Direction");
      // The prefix test ignores case, so "Out" and "OUTPUT" count as outputs; "InOut", a null
      // direction, and any other value do not.
      boolean isOut = direction != null && direction.toLowerCase(Locale.ROOT).startsWith("out");
      // logicalOr makes a function with both In and Out pins on this signal count as having an Out
      // pin.
      sawOut.merge(fid, isOut, Boolean::logicalOr);
    }
    // For example, F1 In, F2 Out and F3 Out give {F1: false, F2: true, F3: true}, so F2 is the
    // source and F1 and F3 are targets. With no Out pin at all, the source stays null and every
    // function becomes a target.
    for (Map.Entry<String, Boolean> e : sawOut.entrySet()) {
      if (def.sourceFunctionId == null && e.getValue()) {
        def.sourceFunctionId = e.getKey();
      } else {
        def.targetFunctionIds.add(e.getKey());
      }
    }
  }

  private String externalId(IXObject obj, String idProp) {
    String id = obj.getProperty(idProp);
    if (id == null || id.isEmpty()) {
      // An empty value is treated the same as a missing one at each fallback step.
      id = obj.getProperty("Element ID");
    }
    return (id == null || id.isEmpty()) ? obj.getID() : id;
  }

  private String attr(IXObject obj, String name) {
    String v = obj.getAttribute(name);
    return (v == null || v.isEmpty()) ? null : v;
  }

  private String designName(IXFunctionDesign design) {
    String n = design.getAttribute("Name");
    // An empty Name falls back to the design id, so both meta.project and the publish name are
    // non-empty.
    return (n == null || n.isEmpty()) ? design.getID() : n;
  }

  /**
   * Looks in the same order as the other actions: the tcimport.config property, then a file beside
   * the plugin jar, then config/ relative to the working directory.
   */
  private Path resolveConfigPath() {
    String override = System.getProperty("tcimport.config");
    if (override != null) {
      return Paths.get(override);
    }
    try {
      Path jar = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
      Path beside = jar.getParent().resolve("tc-connection.properties");
      if (Files.isRegularFile(beside)) {
        return beside;
      }
    } catch (Exception ignored) {
      // fall through
    }
    return Paths.get("config/tc-connection.properties");
  }
}
