/*
 * Stand-in for the Capital host, which can't be had here: loads a design from a JSON design file
 * and runs one plugin class against it, the way the host would.
 */
package capitalhost;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXOutputWindow;
import com.mentor.chs.plugin.action.IXAction;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Usage: {@code CapitalHost <plugin class> <design.json>}.
 *
 * <p>An action: prints whether it is available and, when it is, runs it, prints its result and
 * exits (0 when execute returned true). A panel: shows it in the main window; each line read from
 * standard input names another design file, which becomes the current design, and the panel's
 * update is called when it has one. Closing the window calls destroy.
 */
public final class CapitalHost {

    private CapitalHost() {}

    /** The application context over the current design file. */
    public static final class Context implements IXApplicationContext {
        private DesignFile design;
        private Frame parentFrame;

        public Context(Path designFile) throws IOException {
            open(designFile);
        }

        /** Makes the design of another file the current design. */
        public void open(Path designFile) throws IOException {
            this.design = DesignFile.load(designFile);
        }

        public void setParentFrame(Frame frame) {
            this.parentFrame = frame;
        }

        @Override public IXDesign getCurrentDesign() { return (IXDesign) design.top("design"); }
        @Override public IXProject getCurrentProject() { return (IXProject) design.top("project"); }
        @Override public IXOutputWindow getOutputWindow() {
            return (tab, text) -> System.out.println("[" + tab + "] " + text);
        }
        @Override public Frame getParentFrame() { return parentFrame; }

        @Override
        public Set<? extends IXObject> getSelectedObjects(Class<? extends IXObject> type) {
            Set<IXObject> out = new LinkedHashSet<>();
            for (Object o : design.selected()) {
                if (type.isInstance(o)) {
                    out.add((IXObject) o);
                }
            }
            return out;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CapitalHost <plugin class> <design.json>");
            System.exit(2);
        }
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Context context = new Context(Paths.get(args[1]));
        JFrame frame = new JFrame("Capital (stand-in host) - " + plugin.getClass().getSimpleName());
        context.setParentFrame(frame);

        if (plugin instanceof IXAction) {
            IXAction action = (IXAction) plugin;
            SwingUtilities.invokeAndWait(() -> {
                frame.setSize(480, 160);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            });
            boolean available = action.isAvailable(context);
            System.out.println(action.getName() + " isAvailable: " + available);
            boolean result = false;
            if (available) {
                result = action.execute(context);
                System.out.println(action.getName() + " execute returned: " + result);
            }
            System.exit(result ? 0 : 1);
        }

        Method update = null;
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals("update")) {
                update = m;
            }
        }
        Method initialize = plugin.getClass().getMethod("initialize", IXApplicationContext.class);
        Method destroy = plugin.getClass().getMethod("destroy");
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame.add((JPanel) initialize.invoke(plugin, context));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    try {
                        destroy.invoke(plugin);
                    } catch (ReflectiveOperationException ex) {
                        ex.printStackTrace();
                    }
                    System.exit(0);
                }
            });
            frame.setSize(720, 640);
            frame.setVisible(true);
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                context.open(Paths.get(line.trim()));
            } catch (IOException | RuntimeException e) {
                System.out.println("Cannot open " + line.trim() + ": " + e.getMessage());
                continue;
            }
            System.out.println("Current design: " + context.getCurrentDesign().getAttribute("Name"));
            if (update != null) {
                Method m = update;
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        System.out.println("update returned: " + m.invoke(plugin, context));
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }
}
