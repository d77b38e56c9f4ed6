/*
 * Shows a running log of timestamped messages in a four-column table, and can save that log to an
 * XML file and load it back. Each row has three entries kept at the same index: the table model
 * row, its event text color in colorVector, and an optional attached object in vector. Every add
 * and remove touches all three, the two lists before the model. addNewEvent drops the oldest row
 * once 500 are shown, and a shared MessagesRenderer paints the colors and fading highlights while
 * a repaint timer runs. writeLog writes rows newest first and readLog inserts each parsed message
 * at the top, so a saved and reloaded log keeps its order.
 */
package calrelor;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MessagesPanel extends javax.swing.JPanel {

    /**
     * Formats each row's time as 24-hour hours, minutes and seconds with no date; the same text is
     * written to the log and read back from it.
     */
    private SimpleDateFormat sdf;
    private DefaultTableModel model;
    /**
     * Row cap for live additions: addNewEvent drops row 0 once the table holds this many.
     */
    private static final int MAX_LINES = 500;
    /**
     * Longest run of data characters written on one line of the log file; longer data is split
     * over several lines.
     */
    private static final int MAX_LEN = 40;
    /**
     * Width bounds for the time column and both data columns; the event column is left without
     * them.
     */
    private static final int MIN_COLUMN_WIDTH = 35;
    private static final int MAX_COLUMN_WIDTH = 1000;
    private static final int STARTING_TIME_COLUMN_WIDTH = 55;
    private static final int STARTING_DATA_COLUMN_WIDTH = 150;
    /**
     * Data longer than this is cut for display, and since writeLog reads its text back from the
     * table, the log holds the cut text too.
     */
    private static final int MAX_MSG_CHARS = 100;
    /**
     * Written as the messageLog version attribute; readLog refuses a file whose version text
     * differs in any way.
     */
    private static final String VERSION = "1";
    /**
     * Object attached to each row, or null, at the same index as the row; it holds objects of any
     * type.
     */
    private Vector vector;
    /**
     * Text color of each row's event cell, by row index; the same Vector is handed to the
     * renderer, which reads it while painting.
     */
    private Vector<Color> colorVector;
    private MessagesRenderer renderer;
    private Color eventColor;
    /**
     * Repaints the table every 100 ms while highlights fade; addNewEvent starts it and it stops
     * itself.
     */
    private Timer fadeRepaintTimer;
    
    /** Creates new form MessagesPanel */
    public MessagesPanel() {
        initComponents();
        vector = new Vector(MAX_LINES);
        colorVector = new Vector<Color>(MAX_LINES);
        eventColor = new Color(0x006400);
        // The renderer registers itself as a listener on the table model here, so it sees every
        // row insert and delete made from now on.
        renderer = new MessagesRenderer(table, colorVector);
        fadeRepaintTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // isFading asks only about the newest fader; once that one has stopped, the
                // finished faders are dropped so those rows paint plain white, and the repaint
                // below shows that.
                if (!renderer.isFading()) {
                    fadeRepaintTimer.stop();
                    renderer.removeFinishedFaders();
                }
                table.repaint();
            }
        });
        model = (DefaultTableModel) table.getModel();
        table.setDefaultRenderer(Object.class, renderer);
        // Column 1, the event column, gets no width bounds here.
        table.getColumnModel().getColumn(0).setMinWidth(MIN_COLUMN_WIDTH);
        table.getColumnModel().getColumn(0).setMaxWidth(MAX_COLUMN_WIDTH);
        table.getColumnModel().getColumn(2).setMinWidth(MIN_COLUMN_WIDTH);
        table.getColumnModel().getColumn(2).setMaxWidth(MAX_COLUMN_WIDTH);
        table.getColumnModel().getColumn(3).setMinWidth(MIN_COLUMN_WIDTH);
        table.getColumnModel().getColumn(3).setMaxWidth(MAX_COLUMN_WIDTH);
        table.getColumnModel().getColumn(0).setPreferredWidth(STARTING_TIME_COLUMN_WIDTH);
        table.getColumnModel().getColumn(2).setPreferredWidth(STARTING_DATA_COLUMN_WIDTH);
        table.getColumnModel().getColumn(3).setPreferredWidth(STARTING_DATA_COLUMN_WIDTH);
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Delete removes every selected row and beeps when nothing is selected.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int rows[] = table.getSelectedRows();
                    if (rows.length == 0) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                    // JTable gives the selection in ascending order, and each removal shifts later
                    // rows up, so going from the highest index down keeps the indices still to be
                    // removed valid.
                    for (int x = rows.length - 1; x >= 0; x--) {
                        removeMessage(rows[x]);
                    }
                    if (model.getRowCount() > 0) {
                        // Selects the row that moved into the place of the last removed one, or
                        // the new last row; e.g. 5 rows with 2 and 3 selected leaves 3 rows, and
                        // index 3 is clamped to 2.
                        int newSelectionIndex = rows[rows.length - 1];
                        if (newSelectionIndex >= model.getRowCount()) newSelectionIndex = model.getRowCount() - 1;
                        table.setRowSelectionInterval(newSelectionIndex, newSelectionIndex);
                    }
                }
            }
        });
        sdf = new SimpleDateFormat("HH:mm:ss");
    }
    
    /**
     * When off, rows added afterwards get no highlight; rows already fading keep fading.
     */
    public void setHighlightsEnabled(boolean highlight) {
        renderer.setHighlightsEnabled(highlight);
    }
    
    public void clearMessages() {
        // Faders go first, so the renderer has none to match against the row deletes that follow.
        renderer.removeAllFaders();
        // Removes from the last row back so each index is still valid when it is reached.
        for (int x = model.getRowCount() - 1; x >= 0 ; x--) {
            removeMessage(x);
        }
    }
    
    public int getMessageCount() {
        return model.getRowCount();
    }
    
    public void addListener(MouseListener l) {
        table.addMouseListener(l);
    }
    
    public int getSelectedRow() {
        return table.getSelectedRow();
    }
    
    private String createTimeStamp() {
        return sdf.format(Calendar.getInstance().getTime());
    }
    
    /**
     * Null for a row at or past the end; otherwise the stored HH:mm:ss text.
     */
    public String getTimeStamp(int row) {
        if (row >= model.getRowCount()) return null;
        return (String) model.getValueAt(row, 0);
    }
    
    /**
     * Plain events use the panel's own event color and carry no data and no object.
     */
    public void addEvent(String event) {
        addNewEvent(eventColor, event, "", "", null);
    }
    
    public void addEvent(String event, String outData, String inData, Object obj) {
        addNewEvent(Color.BLUE, event, outData, inData, obj);
    }
    
    public void addError(String error) {
        addNewEvent(Color.RED, error, "", "", null);
    }
    
    /**
     * Returns the object passed with addEvent for that row, or null for plain events, errors and
     * loaded messages with no object element; an index out of range throws from Vector.
     */
    public Object getObject(int index) {
        return vector.elementAt(index);
    }
    
    /**
     * All three removals happen together so object, color and row stay at matching indices; the
     * model row goes last, which fires the delete event the renderer handles.
     */
    public void removeMessage(int event) {
        vector.remove(event);
        colorVector.remove(event);
        model.removeRow(event);
    }
    
    /**
     * Keeps the first 100 characters and appends three dots, so a 150-character string shows as
     * 103 characters; shorter text is unchanged.
     */
    private String trimForMsg(String str) {
        if (str.length() > MAX_MSG_CHARS) {
            return str.substring(0, MAX_MSG_CHARS) + "...";
        }            
        return str;
    }
    
    private void addNewEvent(Color color, String event, String outData, String inData, Object obj) {
        table.clearSelection();
        // At the cap the oldest row, at the top, is dropped first so the count stays at 500.
        if (model.getRowCount() == MAX_LINES) {
            removeMessage(0);
        }
        // Color and object are added before the row, so they already exist at the new index when
        // the model fires its insert event and the row is painted.
        colorVector.add(color);
        vector.add(obj);
        model.addRow(new Object[] {createTimeStamp(), event, trimForMsg(outData), trimForMsg(inData)});
        // Jumps to the bottom now and again once pending events have run, when the table has grown
        // to hold the new row.
        scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollToEnd();
            }
        });
        // With highlights off no fader is added and the timer stops on its first tick, unless
        // older rows are still fading.
        if (!fadeRepaintTimer.isRunning()) {
            fadeRepaintTimer.start();
        }
    }
    
    /**
     * Brings the first cell of the last row into view.
     */
    public void scrollToEnd() {
        table.scrollRectToVisible(table.getCellRect(model.getRowCount()-1, 0, true));
    }
    
    /**
     * Three spaces per level; a level of zero or less writes nothing.
     */
    private static void writeIndent(BufferedWriter writer, int level) throws IOException {
        while (level-- > 0) {
            writer.write("   ");
        }
    }
    
    /**
     * Writes one message element per row, each holding color, time, event, outData and inData and,
     * when the row has an object, the XML that Object2XML writes for it at the same depth.
     */
    public void writeLog(File file) throws IOException {
        // The writer is closed even when writing fails.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // level tracks indentation: messageLog at 0, message at 1, its fields at 2 and data
            // lines at 3, and it is back at 0 before the closing root tag.
            int level = 0;
            writeIndent(writer, level++);
            writer.write("<messageLog version=\"" + VERSION + "\">\n");
            // Newest row first; readLog inserts each message at the top, which restores the shown
            // order.
            for (int r = table.getRowCount() - 1; r >= 0; r--) {
                writeIndent(writer, level++);
                writer.write("<message>\n");
                writeIndent(writer, level);
                // Eight hex digits of ARGB with alpha first, e.g. Color.BLUE becomes FF0000FF.
                writer.write("<color>" + String.format("%08X", colorVector.get(r).getRGB()) + "</color>\n");
                writeIndent(writer, level);
                // Time is written as is; HH:mm:ss text holds no characters that need escaping.
                writer.write("<time>" + table.getValueAt(r, 0) + "</time>\n");
                writeIndent(writer, level);
                writer.write("<event>" + escape((String) table.getValueAt(r, 1)) + "</event>\n");
                writeIndent(writer, level++);
                writer.write("<outData>\n");
                // Data goes on its own lines one level deeper; the reader strips each newline and
                // the spaces after it to join them again.
                writeString(writer, (String) table.getValueAt(r, 2), level);
                writeIndent(writer, --level);
                writer.write("</outData>\n");
                writeIndent(writer, level++);
                writer.write("<inData>\n");
                writeString(writer, (String) table.getValueAt(r, 3), level);
                writeIndent(writer, --level);
                writer.write("</inData>\n");
                // A row without an object writes no object element and reloads with null.
                if (vector.get(r) != null) {
                    Object2XML.write(vector.get(r), writer, level);
                }
                writeIndent(writer, --level);
                writer.write("</message>\n");
            }
            writeIndent(writer, --level);
            writer.write("</messageLog>\n");
        }
    }
    
    /**
     * Cuts the raw text into 40-character pieces before escaping, so an entity is never split
     * across lines; e.g. 95 characters make lines of 40, 40 and 15, and an empty string still
     * writes one indented empty line.
     */
    private void writeString(BufferedWriter writer, String str, int level) throws IOException {
        while (str.length() > MAX_LEN) {
            writeIndent(writer, level);
            writer.write(escape(str.substring(0, MAX_LEN)) + "\n");
            str = str.substring(MAX_LEN);
        }
        writeIndent(writer, level);
        writer.write(escape(str) + "\n");
    }

    // Text such as a file name with & or quoted data such as '< is written as entities, which the
    // parser turns back into the same text.
    private static String escape(String str) {
        // & is replaced first, because doing it after the others would turn the & of &lt; into
        // &amp;lt;; e.g. a<b&c becomes a&lt;b&amp;c.
        return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * Replaces the shown messages with those in the file: rows are cleared before parsing, and
     * rows completed before a format error stay in the table. A problem recorded by the handler is
     * thrown as XMLException once parsing ends.
     */
    public void readLog(File file) throws IOException, SAXException, XMLException {
        // Highlighting is off while reading so loaded rows do not each get a fade; it is put back
        // however the read ends.
        boolean highlighting = renderer.getHighlightsEnabled();
        renderer.setHighlightsEnabled(false);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Message logs never need external entities; keep them from being resolved
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException ex) { }
        SAXParser parser = null;
        try {
            parser = spf.newSAXParser();
        } catch (ParserConfigurationException ex) { }
        XMLReader reader = parser.getXMLReader();
        // A new handler for each read; startDocument resets its error, depth and object mode.
        XMLhandler handler = new XMLhandler();
        reader.setContentHandler(handler);
        clearMessages();
        // The stream is closed whether parsing ends or fails.
        try (FileInputStream in = new FileInputStream(file)) {
            reader.parse(new InputSource(in));
            if (handler.errorMsg != null) {
                throw new XMLException(handler.errorMsg);
            }
        } finally {
            renderer.setHighlightsEnabled(highlighting);
        }
    }
    
    /**
     * Builds rows from SAX events one message at a time: the fields below collect the parts of the
     * current message, and its row is inserted when the message end tag arrives. level is the
     * depth of the element being handled, with messageLog at 1, and classLevel is the depth of an
     * open object element, or -1 when none is open.
     */
    private class XMLhandler extends DefaultHandler {
        /**
         * Set when a format problem is found; endElement then builds no more rows, and readLog
         * throws it.
         */
        public String errorMsg;
        /**
         * Text seen since the latest start tag; each start tag resets it.
         */
        private String string;
        /**
         * XML text of the object element being read, rebuilt from its tags and text.
         */
        private String classString;
        private String time;
        private String outData;
        private String inData;
        private int level;
        private Object obj;
        private String event;
        private int classLevel;
        private Color color;
        
        @Override
        public void startDocument() {
            errorMsg = null;
            level = 0;
            classLevel = -1;
        }
        
        @Override
        public void endDocument() { }
        
        @Override
        public void startElement(String uri, String localName, String qname, Attributes attr) {
            // Loading is cancelled by clearing CALRELORView.loadingMessages; the exception
            // unwinds out of the parser and through readLog.
            if (!CALRELORView.loadingMessages) throw new NullPointerException("Aborted");
            level++;
            string = "";
            // Inside an object element every tag is copied into classString instead of being
            // checked.
            if (classLevel >= 0 && level >= classLevel) {
                classString += "<" + qname + ">";
            } else {
                switch (level) {
                    case 1:
                        if (!qname.equals("messageLog")) {
                            errorMsg = "Unexpected file type found: " + qname;
                        } else if (attr.getLength() != 1) {
                            errorMsg = "Incorrect number of attributes found for: " + qname;
                        } else if (!attr.getLocalName(0).equals("version")) {
                            errorMsg = "Unrecognized attribute found: " + attr.getLocalName(0);
                        } else if (!attr.getValue(0).equals(VERSION)) {
                            errorMsg = "Unsupported file version found: " + attr.getValue(0);
                        }
                        break;
                    case 2:
                        if (!qname.equals("message")) {
                            errorMsg = "Unexpected token found: " + qname;
                        }
                        // A message without an object element has no attached object
                        obj = null;
                        break;
                    case 3:
                        // Third-level elements are the message fields; any other name is taken as
                        // an object.
                        if (!(qname.equals("time") || qname.equals("event") ||
                                qname.equals("outData") || qname.equals("inData") ||
                                qname.equals("color"))) {
                            try {
                                // Any unknown third-level tag is taken as a class name in the
                                // calrelor package; a class that cannot be created is reported as an
                                // unexpected token.
                                obj = Class.forName("calrelor." + qname).newInstance();
                                classString = "<" + qname + ">";
                                // Marks depth 3 as the object element; deeper tags go to
                                // classString until its end tag.
                                classLevel = level;
                            } catch (Exception ex) {
                                errorMsg = "Unexpected token found: " + qname;
                            }
                        }
                        break;
                    default:
                }
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qname) {
            // After an error only the depth is kept in step.
            if (errorMsg != null) {
                level--;
                return;
            }
            if (!CALRELORView.loadingMessages) throw new NullPointerException("Aborted");
            if (classLevel >= 0 && level >= classLevel) {
                classString += escape(string) + "</" + qname + ">";
                // At the object's own end tag the collected XML is handed to Object2XML, which
                // fills obj; any failure becomes the error message.
                if (classLevel == level) {
                    Object2XML xml = new Object2XML();
                    try {
                        xml.read(obj, classString);
                    } catch (IOException ex) {
                        errorMsg = ex.getMessage();
                    } catch (XMLException ex) {
                        errorMsg = ex.getMessage();
                    } catch (SAXException ex) {
                        errorMsg = ex.getMessage();
                    }
                    // Leaves object mode, so later message fields are checked again.
                    classLevel = -1;
                }
            } else if (qname.equals("time")) {
                time = string.trim();
            } else if (qname.equals("event")) {
                event = string.trim();
            } else if (qname.equals("color")) {
                try {
                    // Parsed as a long because ARGB with full alpha, e.g. FF0000FF = 4278190335,
                    // is beyond int; the cast gives back the same 32 bits and true keeps the
                    // alpha.
                    color = new Color((int) Long.parseLong(string.trim(), 16), true);
                } catch (NumberFormatException ex) {
                    errorMsg = "Illegal number format found: " + string.trim();
                }
            } else if (qname.equals("outData")) {
                // Removes each newline with the indentation after it, joining the 40-character
                // lines written by writeString back into one string.
                outData = string.replaceAll("\n *","");
            } else if (qname.equals("inData")) {
                inData = string.replaceAll("\n *","");
            } else if (qname.equals("message")) {
                // Each message goes to the top, so a file written newest first ends up oldest
                // first; color and object go in before the row, as in addNewEvent.
                colorVector.add(0, color);
                vector.add(0, obj);
                model.insertRow(0, new Object[] {time, event, outData, inData});
            } else if (!qname.equals("messageLog")) {
                errorMsg = "Unexpected token found: " + qname;
            }
            level--;
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            // One element's text may arrive in several calls, so each piece is appended.
            string += String.valueOf(ch, start, length);
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {

        scrollPane = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();

        // Border title and font, scroll pane color and column titles come from the panel's
        // application resource map.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(calrelor.CALRELORApp.class).getContext().getResourceMap(MessagesPanel.class);
        setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("messagePanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("borderFont"))); // NOI18N
        setMinimumSize(new java.awt.Dimension(0, 100));
        setName("messagePanel"); // NOI18N
        setPreferredSize(new java.awt.Dimension(561, 150));

        scrollPane.setBackground(resourceMap.getColor("scrollPane.background")); // NOI18N
        scrollPane.setName("scrollPane"); // NOI18N
        // Each resize of the scroll pane jumps the view to the bottom.
        scrollPane.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                scrollPaneComponentResized(evt);
            }
        });

        // Four String columns, none editable; the constructor casts this model to
        // DefaultTableModel to add and remove rows.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Time", "Event", "Outgoing Data", "Incoming Data"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        table.setFillsViewportHeight(true);
        table.setName("table"); // NOI18N
        // With reordering off, view column indices, as used by writeLog and the renderer, match
        // the model's.
        table.getTableHeader().setReorderingAllowed(false);
        scrollPane.setViewportView(table);
        table.getColumnModel().getColumn(0).setHeaderValue(resourceMap.getString("table.columnModel.title0")); // NOI18N
        table.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("table.columnModel.title1")); // NOI18N
        table.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("table.columnModel.title2")); // NOI18N
        table.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("table.columnModel.title3")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
        );
    }//GEN-END:initComponents

    private void scrollPaneComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_scrollPaneComponentResized
        scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
    }//GEN-LAST:event_scrollPaneComponentResized


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JTable table;
    // End of variables declaration//GEN-END:variables
    
}
