package com.ixdemex.capital.tcimport.plugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the option panes that an action shows, in order, and records what they said. A
 * JOptionPane closes when its value is set. Each tick is posted to the EDT afresh, rather than by
 * a Swing Timer, which coalesces its ticks and so stops for good if one of them is lost.
 */
final class Dialogs implements AutoCloseable {

    static final Function<JOptionPane, Object> OK = pane -> JOptionPane.OK_OPTION;
    static final Function<JOptionPane, Object> CANCEL = pane -> JOptionPane.CANCEL_OPTION;

    /** The message of each answered pane: its text, or its component for a component message. */
    final List<Object> messages = new CopyOnWriteArrayList<>();
    private final Deque<Function<JOptionPane, Object>> answers = new ArrayDeque<>();
    private final Map<JOptionPane, Object> answered = new IdentityHashMap<>();
    private final Map<JOptionPane, Long> firstSeen = new IdentityHashMap<>();
    private final ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dialogs");
        t.setDaemon(true);
        return t;
    });

    @SafeVarargs
    Dialogs(Function<JOptionPane, Object>... answers) {
        this.answers.addAll(List.of(answers));
        ticks.scheduleWithFixedDelay(() -> SwingUtilities.invokeLater(this::answer), 50, 50, TimeUnit.MILLISECONDS);
    }

    private void answer() {
        for (Window w : Window.getWindows()) {
            JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w) : null;
            if (pane == null) {
                continue;
            }
            // A pane resets its value when its dialog is first shown, and an answer set before
            // that is lost once the dialog has closed; so a pane is answered 200 ms after it shows.
            long now = System.currentTimeMillis();
            if (now - firstSeen.computeIfAbsent(pane, p -> now) < 200) {
                continue;
            }
            if (!answered.containsKey(pane)) {
                messages.add(pane.getMessage());
                Function<JOptionPane, Object> next = answers.poll();
                answered.put(pane, next != null ? next.apply(pane) : JOptionPane.CLOSED_OPTION);
            }
            pane.setValue(answered.get(pane));
        }
    }

    static <T extends Component> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T hit = find(c, type);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private static JOptionPane find(JDialog dialog) {
        return find(dialog.getContentPane(), JOptionPane.class);
    }

    /** The text of every answered pane, joined. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(m).append('\n');
        }
        return sb.toString();
    }

    @Override
    public void close() {
        ticks.shutdownNow();
    }
}
