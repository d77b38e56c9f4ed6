/*
 * Paints message table cells: the event column's text takes the row's color from a Vector shared
 * with its owner, and the most recently added rows get a background that steps from a highlight
 * color toward white. As a listener on the table model it adds one RowFader per inserted row,
 * dropping the oldest once maxFaders is reached, and, while highlighting is on, drops the fader of
 * a deleted row. Faders are kept in row order and matched to rows by distance from the end, the
 * last fader to the last row. A RowFader only changes its own color on its timer and never
 * repaints, so the owner must repaint while isFading is true.
 */
package calrelor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class MessagesRenderer extends DefaultTableCellRenderer implements TableModelListener {

    private Vector<Color> colorVector;
    private Vector<RowFader> faders;
    private TableModel model;
    private Color fadeColor;
    private int timeBeforeFade;
    private int fadeDuration;
    private boolean highlight = true;
    /**
     * Most rows highlighted at once; an insert at this count removes the oldest fader first.
     */
    private int maxFaders = 15;
    private static final int FADE_TIME_INTERVAL = 100;
    private static final Color DEFAULT_FADE_COLOR = new Color(245, 220, 110);
    private static final int DEFAULT_WAIT_TIME = 2000;
    private static final int DEFAULT_FADE_DURATION = 1000;

    public MessagesRenderer(JTable messagesTable, Vector<Color> colorVector) {
        model = messagesTable.getModel();
        model.addTableModelListener(this);
        this.colorVector = colorVector;
        fadeColor = DEFAULT_FADE_COLOR;
        timeBeforeFade = DEFAULT_WAIT_TIME;
        fadeDuration = DEFAULT_FADE_DURATION;
        faders = new Vector<RowFader>(maxFaders);
    }

    public void setHighlightsEnabled(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean getHighlightsEnabled() {
        return this.highlight;
    }

    public boolean isHighlight() {
        return highlight;
    }

    /**
     * Applies to faders created afterwards; a null color means the default.
     */
    public void setFadingConfig(Color fadeColor, int timeBeforeFade, int fadeDuration) {
        this.fadeColor = (fadeColor == null) ? DEFAULT_FADE_COLOR : fadeColor;
        this.timeBeforeFade = timeBeforeFade;
        this.fadeDuration = fadeDuration;
    }

    public void setMaximumFaders(int maxFaders) {
        this.maxFaders = maxFaders;
    }

    /**
     * Only the newest fader is asked.
     */
    public boolean isFading() {
        if (faders.size() == 0) {
            return false;
        }
        return faders.get(faders.size() - 1).isFading();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hadFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hadFocus, row, column);
        if (column == 1) {
            // Selected cells get white text over the selection background; otherwise the event
            // column takes the row's color.
            c.setForeground(isSelected ? Color.WHITE : colorVector.get(row));
        } else {
            c.setForeground(isSelected ? Color.WHITE : Color.BLACK);
        }
        if (!isSelected) {
            // The faded rows are the last faders.size() rows; e.g. with 10 rows and 3 faders, rows
            // 7 to 9 are faded and row 8 uses faders.get(3 - 2), index 1.
            if (row >= model.getRowCount() - faders.size()) {
                c.setBackground(faders.get(faders.size() - (model.getRowCount() - row)).getColor());
            } else {
                c.setBackground(Color.WHITE);
            }
        }
        return c;
    }

    public void removeAllFaders() {
        faders.removeAllElements();
    }

    public void removeFinishedFaders() {
        for (int x = faders.size() - 1; x >= 0; x--) {
            if (!faders.get(x).isFading()) {
                faders.remove(x);
            }
        }
    }

    public void tableChanged(TableModelEvent e) {
        // Finished faders are cleared on every change, even with highlights off.
        removeFinishedFaders();
        if (!highlight) {
            return;
        }
        if (e.getType() == TableModelEvent.DELETE) {
            if (faders.size() == 0) {
                return;
            }
            // With no rows left all faders go; otherwise only a faded row removes its fader, e.g.
            // 10 rows and 3 faders, deleting row 8 leaves 9 rows, 8 > 6, and index 3 - (10 - 8) =
            // 1 goes, while deleting row 6 touches none.
            if (model.getRowCount() == 0) {
                faders.removeAllElements();
            } else if (e.getLastRow() > model.getRowCount() - faders.size()) {
                // Maps the deleted row to its fader by distance from the end, counted on the
                // model as it was before the row went, one row longer than now.
                faders.remove(faders.size() - (model.getRowCount() + 1 - e.getLastRow()));
            }
        } else if (e.getType() == TableModelEvent.INSERT) {
            // The new fader belongs to the new last row.
            if (faders.size() >= maxFaders) {
                faders.remove(0);
            }
            faders.add(new RowFader(fadeColor, timeBeforeFade, fadeDuration));
        }
    }

    private class RowFader {

        private Timer timer;
        private int totalIterations;
        private int iteration;
        private double red, green, blue;
        private double redInterval, blueInterval, greenInterval;

        public RowFader(Color fadeColor, int timeBeforeFade, int fadeDuration) {
            // With defaults this is 1000 / 100 = 10 steps. At least 2 are kept, because the
            // constructor takes one step and the timer always one more: fewer would divide by zero
            // or step past white.
            totalIterations = Math.max(2, fadeDuration / FADE_TIME_INTERVAL);
            // Each step is the distance to white divided by the step count in int arithmetic, e.g.
            // (255 - 220) / 10 = 3.
            redInterval = (Color.WHITE.getRed() - fadeColor.getRed()) / totalIterations;
            greenInterval = (Color.WHITE.getGreen() - fadeColor.getGreen()) / totalIterations;
            blueInterval = (Color.WHITE.getBlue() - fadeColor.getBlue()) / totalIterations;
            red = fadeColor.getRed();
            green = fadeColor.getGreen();
            blue = fadeColor.getBlue();
            // The first tick comes after timeBeforeFade and later ones every FADE_TIME_INTERVAL,
            // since setDelay leaves the initial delay as set here; with defaults the constructor
            // takes step 1, ticks from 2000 ms to 2800 ms take steps 2 to 10, and the timer then
            // stops.
            timer = new Timer(timeBeforeFade, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateColor();
                }
            });
            timer.setDelay(FADE_TIME_INTERVAL);
            updateColor();
            timer.start();
        }

        private Color getColor() {
            // Truncates each channel to int for painting.
            return new Color((int) red, (int) green, (int) blue);
        }

        private void updateColor() {
            red += redInterval;
            green += greenInterval;
            blue += blueInterval;
            iteration++;
            if (iteration >= totalIterations) {
                timer.stop();
            }
        }

        /**
         * True until the last step stops the timer.
         */
        public boolean isFading() {
            return timer.isRunning();
        }
    }
}
