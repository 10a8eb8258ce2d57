/*
 * Passes vertical mouse-wheel scrolling to the nearest enclosing scroll pane that can still move,
 * so a nested pane stuck at its top or bottom hands the scroll to an outer one. install pushes an
 * event queue that first offers every wheel event to redirect. redirect walks from the component
 * under the pointer up to its window, tests each wheel-enabled pane with canMove, and uses
 * firstWithListener to decide when normal dispatch can stay. Panes passed on the way get a larger
 * unit increment from quicken.
 */
package com.brivaro.pos.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseWheelEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public final class DuoWheel {
    /**
     * This is the lowest vertical unit increment quicken sets; bars already at or above it are
     * left unchanged.
     */
    static final int STEP = 40;
    private static boolean installed;

    private DuoWheel() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            @Override protected void dispatchEvent(AWTEvent event) {
                // A true result means redirect already delivered a copy to an outer pane, so the
                // original is dropped; anything else follows normal dispatch.
                if (!(event instanceof MouseWheelEvent
                        && redirect((MouseWheelEvent) event))) {
                    super.dispatchEvent(event);
                }
            }
        });
    }

    static boolean redirect(MouseWheelEvent e) {
        if (!(e.getSource() instanceof Component) || e.getWheelRotation() == 0
                || e.isShiftDown()) {
            return false;
        }
        Component source = (Component) e.getSource();
        Component deepest = SwingUtilities.getDeepestComponentAt(
                source, e.getX(), e.getY());
        if (deepest == null) {
            return false;
        }
        JScrollPane first = null;
        for (Component c = deepest; c != null; c = c.getParent()) {
            if (c instanceof JScrollPane && ((JScrollPane) c)
                    .isWheelScrollingEnabled()) {
                JScrollPane pane = (JScrollPane) c;
                quicken(pane);
                if (first == null) {
                    first = pane;
                }
                if (canMove(pane, e.getWheelRotation())) {
                    // When the innermost pane can move and no deeper component has its own wheel
                    // listener, normal dispatch scrolls it anyway, so nothing is redirected. If a
                    // deeper component does listen, the copy goes straight to this pane.
                    if (pane == first && pane == firstWithListener(deepest)) {
                        return false;
                    }
                    Point p = SwingUtilities.convertPoint(
                            source, e.getPoint(), pane);
                    MouseWheelEvent moved = new MouseWheelEvent(
                            pane, e.getID(), e.getWhen(), e.getModifiersEx(),
                            p.x, p.y, e.getXOnScreen(), e.getYOnScreen(),
                            e.getClickCount(), e.isPopupTrigger(),
                            e.getScrollType(), e.getScrollAmount(),
                            e.getWheelRotation(), e.getPreciseWheelRotation());
                    pane.dispatchEvent(moved);
                    return true;
                }
            }
            if (c instanceof Window) {
                break;
            }
        }
        return false;
    }

    static Component firstWithListener(Component deepest) {
        for (Component c = deepest; c != null; c = c.getParent()) {
            if (c.getMouseWheelListeners().length > 0) {
                return c;
            }
            if (c instanceof Window) {
                break;
            }
        }
        return null;
    }

    static boolean canMove(JScrollPane pane, int rotation) {
        JScrollBar bar = pane.getVerticalScrollBar();
        if (bar == null || !bar.isVisible() || !bar.isEnabled()) {
            return false;
        }
        BoundedRangeModel m = bar.getModel();
        // With minimum 0, maximum 1000, extent 200 and value 800, the test is 800 + 200 = 1000,
        // which is not below 1000, so downward rotation gives false while upward rotation still
        // gives true.
        return rotation < 0
                ? m.getValue() > m.getMinimum()
                : m.getValue() + m.getExtent() < m.getMaximum();
    }

    private static void quicken(JScrollPane pane) {
        Component view = pane.getViewport() == null
                ? null : pane.getViewport().getView();
        // Scrollable views other than JPanel subclasses keep the increments they report
        // themselves.
        if (view instanceof Scrollable && !(view instanceof JPanel)) {
            return;
        }
        JScrollBar bar = pane.getVerticalScrollBar();
        if (bar != null && bar.getUnitIncrement() < STEP) {
            bar.setUnitIncrement(STEP);
        }
    }
}
