package calrelor;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 *                        Public Class JPairEditor
 *                          - Extends JPanel
 *                          - implements MouseListener
 *                          - implements MouseMotionListener
 *                          - implements KeyListener
 *                          - implements AdjustmentListener
 *                          - implements FocusListener
 *                          - implements MouseWheelListener
 *
 ********************************************************************
 * Class Definition
 ********************************************************************/
public class JPairEditor extends JPanel implements
                MouseListener, MouseMotionListener, KeyListener,
                AdjustmentListener, FocusListener, MouseWheelListener {
/*******************************************************************/

    //=================================================================
    // Data Member Definition
    //=================================================================
    //---------------------------
    // Editor Display Data Members
    //---------------------------
    JScrollBar sb;
        // scroll bar on right of display area
    JPairPanel panel;

    private StringBuffer text;
        // text contained in the editor
    private Font font = new Font("Monospaced", Font.PLAIN, 11);
        // font used by the editor
    private FontMetrics fn = getFontMetrics(font);
        // font metrics
    private int textH = fn.getHeight();
        // character height of the font
    private int textW = fn.charWidth('F');
        // character width of the font
    private int maxA = fn.getAscent();
        // ascent above baseline
    private int maxD = fn.getDescent();
        // descent below baseline
    private int pos;
        // position of the cursor in the text
    private int otherPos;
        // used to maintain highlighted areas
        // formed by user.
    private int topPos;
        // index of the 1st char element in the
        // display
    private int charsPerLine;
        // number of chars per display row
    private int linesPerPanel;
        // number of display rows in the
        // display area
    private boolean insertMode;
        // insert vs. overwrite
    private boolean isEditable;
        // args passed into the constructor
        // may disable editing
    private Vector<Token> tokens;
        // list of tokens being followed
        // by this editor used for highlighting.
    private String allowedChars;
        // list of chars that may appear in the
        // parameters of the tokens
    private static final Color DEFAULT_ERROR_COLOR = new Color(255,90,90);
        // The default color used to highlight
        // erroneous entries
    private Color errorColor;
        // pink = default - may be specified
        // via constructor
    private Timer endOfLineTimer;
        // restarted on each edit; when it fires,
        // end-of-line error checking resumes.
    private boolean checkEndOfLineError = true;
        // after 750ms timout, assume host has
        // not been entering string starting
        // with a number. i.e. "FF'31'FF"
        // right after string open ' char.
    private int tempPos;
        // used in mouse draggin to calculate
        //   otherPos.

    //-------------------------
    // Undo/Redo stuff
    //-------------------------
    private UndoRedo[] undoRedo;
        // used to implement undo/redo
    private int undoHead;
        // position where next undo/redo info is stored
    private int undoCount;
        // # of undo available
    private int undoMax;
        // # of redo available
    private static final int REDO_LEN = 100;
        // max of undo/redo to keep track

    //-------------------------
    // Misc Data
    //-------------------------
    private boolean displayHEXlabels;
        // option for left side labels (0,1,2,3...)
        // or (0,1,2,3...A,B,C...) HEX
        // true = HEX, false = decimal.
    private boolean highlight;
        // option to show/hide string parameter highlighting

    //-------------------------
    // Popup Data Members
    //-------------------------
    private JPopupMenu popup;
        // edit popup menu

    private String findStr;
        // target of find operation

    private JMenuItem undoItem;
    private JMenuItem redoItem;
    private JMenuItem copyItem;
    private JMenuItem cutItem;
    private JMenuItem pasteItem;
    private JMenuItem deleteItem;
    private JMenuItem selectAllItem;
    private JMenuItem findItem;
    private JMenuItem nextItem;
    private JMenuItem gotoItem;
    private JMenuItem findErrorItem;
    private JCheckBoxMenuItem showASCIIitem;
    private JMenuItem printItem;

    private String headerString;
        // text displayed at top of page when
        // printing.
    private PrinterJob  printerJob;
        // used for printing support
    private PageFormat pageFormat = null;
        // used for printing support

    private JCheckBoxMenuItem stringModeItem;
        // when selected, typed chars are entered as ' prefixed pairs.



    //=================================================================
    // Nested Classes
    //=================================================================
    private class Token {
    // class used to store token definitions
        public String token;
            // phrase to follow that indicates parameters
            // i.e. !F7*50*0B => token is "!F7"
        public int position;
            // after position # of chars.
        public Color tokenColor;
            // display color
        public int paramCount;
            // # of parameters to expect after this token
            // i.e. !F7*50*0B is 2 parameters
        public Color paramColor;
            // color used for expected parameters
        public String[][] paramTokens;
            // valid strings for each parameter, indexed by parameter number.

        //--------------------------------
        // Token Receive Constructor
        //--------------------------------
        public Token(String token, int position, Color tokenColor,
                        int paramCount, Color paramColor,
                        String[][] paramTokens) {
        // Constructor
            this.token = token;
            this.position = position;
            this.tokenColor = tokenColor;
            this.paramCount = paramCount;
            this.paramColor = paramColor;
            this.paramTokens = paramTokens;
        }
    }


    private class UndoRedo {
    // Nested Class - Used for undo/redo of text info.
        public static final byte NONE = 0;
        public static final byte DELETE = 1;
        public static final byte INSERT = 2;
        public static final byte REPLACE = 3;
            // kind of operation that needs to be done
            // to perform desired undo/redo operation

        public byte operation;
            // kind of redo/undo operation = NONE,DELETE,INSERT or REPLACE
        public String oldText;
            // string reflecting location prior to operation
        public String newText;
            // string reflecting location after operation
        public int start;
            // start location of text block
        public int pos;
            // value of pos before operation
        public int afterPos;
            // value of pos after the operation

        //--------------------------------
        // UndoRedo Constructor
        //--------------------------------
        public UndoRedo() {
        // Constructor
            operation = NONE;
        }
    }

    //=================================================================
    // Generic Methods
    // JPairEditor is extremely self contained.
    //=================================================================
    //--------------------------------
    // Constructor
    //--------------------------------

    public JPairEditor(String text, String allowedChars, Color errorColor, String header) {
    // maintains data collected
        sb = new JScrollBar(Adjustable.VERTICAL);
        sb.addAdjustmentListener(this);

        panel = new JPairPanel(this);
        
        headerString = header;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(panel);
        add(sb);

        addMouseListener(this);
        addKeyListener(this);
        addFocusListener(this);
        addMouseWheelListener(this);
        addMouseMotionListener(this);

        undoRedo = new UndoRedo[REDO_LEN];
        for (int i = 0; i < undoRedo.length; i++) undoRedo[i] = new UndoRedo();
        undoCount = 0;
        undoHead = 0;
        undoMax = 0;

        setText(text);
        this.allowedChars = allowedChars;
        this.errorColor = errorColor;
        insertMode = true;
        isEditable = true;
        tokens = new Vector<Token>();
        displayHEXlabels = false;
        highlight = true;
        setMinimumSize(new Dimension(100,30));
 
        // create popup menu.
        popup = new JPopupMenu();
        undoItem = new JMenuItem(new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent e) { undo(); }
        });
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        undoItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(undoItem);

        redoItem = new JMenuItem(new AbstractAction("Redo") {
            public void actionPerformed(ActionEvent e) { redo(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        redoItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(redoItem);
        popup.addSeparator();

        copyItem = new JMenuItem(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) { copy(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        copyItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(copyItem);

        cutItem = new JMenuItem(new AbstractAction("Cut") {
            public void actionPerformed(ActionEvent e) { cut(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
        cutItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(cutItem);

        pasteItem = new JMenuItem(new AbstractAction("Paste") {
            public void actionPerformed(ActionEvent e) { paste(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        pasteItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(pasteItem);

        deleteItem = new JMenuItem(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) { delete(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        deleteItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(deleteItem);

        selectAllItem = new JMenuItem(new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) { selectAll(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        selectAllItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(selectAllItem);
        popup.addSeparator();

        findItem = new JMenuItem(new AbstractAction("Find...") {
            public void actionPerformed(ActionEvent e) { findNext(true); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        findItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(findItem);

        nextItem = new JMenuItem(new AbstractAction("Find Next") {
            public void actionPerformed(ActionEvent e) { findNext(false); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
        nextItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(nextItem);

        findErrorItem = new JMenuItem(new AbstractAction("Find Next Error") {
            public void actionPerformed(ActionEvent e) { findNextError(true); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
        findErrorItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(findErrorItem);

        gotoItem = new JMenuItem(new AbstractAction("Goto...") {
            public void actionPerformed(ActionEvent e) { gotoByte(); }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK);
        gotoItem.getAction().putValue(Action.ACCELERATOR_KEY, key);
        popup.add(gotoItem);
        popup.addSeparator();

        showASCIIitem = new JCheckBoxMenuItem("Show ASCII", true);
        popup.add(showASCIIitem);

        stringModeItem = new JCheckBoxMenuItem("String Entry Mode", false);
        stringModeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        popup.add(stringModeItem);

        printItem = new JMenuItem(new AbstractAction("Print Data...") {
            public void actionPerformed(ActionEvent e) { print(); }
        });
        popup.add(printItem);

        // A one-shot 750 ms timer; each edit restarts it, and when it fires strict checking of a
        // trailing half pair resumes and the panel repaints.
        endOfLineTimer = new Timer(750, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkEndOfLineError = true;
                repaint();
            }
        });
        endOfLineTimer.setRepeats(false);
    }
    

    public void setShowASCII(boolean b) {
        showASCIIitem.setSelected(b);
    }

    public boolean getShowASCII() {
        return showASCIIitem.isSelected();
    }

    public JPairEditor(String text, String allowedChars, String header) {
        this(text, allowedChars, DEFAULT_ERROR_COLOR, header);
    }

    public Color getErrorColor() {
        return errorColor;
    }


    private void updatePopup() {
        //------------------------
        // Enable/Disable Undo/Redo menu items
        //------------------------
        redoItem.setEnabled(undoCount < undoMax);
        undoItem.setEnabled(undoCount > 0);
        //------------------------
        // Enable/Disable Copy Menu item
        //------------------------
        copyItem.setEnabled(isBlockSelected());
        //------------------------
        // Enable/Disable Paste Menu item
        //------------------------
        pasteItem.setEnabled(isEditable);
        //------------------------
        // Enable/Disable Cut Menu item
        //------------------------
        cutItem.setEnabled(isEditable && isBlockSelected());
        //------------------------
        // Enable/Disable Delete Menu item
        //------------------------
        deleteItem.setEnabled(isEditable && pos < text.length());
        //------------------------
        // Enable/Disable Select All item
        //------------------------
        selectAllItem.setEnabled(text.length() > 0);
        //------------------------
        // Enable/Disable Find Menu items
        //------------------------
        findItem.setEnabled(text.length() > 0);
        nextItem.setEnabled(text.length() > 0 && (isBlockSelected() || (findStr != null && findStr.length() > 0)));
        //------------------------
        // Enable/Disable Find Error item
        //------------------------
        findErrorItem.setEnabled(isEditable && text.length() > 0);
        //------------------------
        // Enable/Disable Goto Item
        //------------------------
        gotoItem.setEnabled(text.length() > 0);
        stringModeItem.setEnabled(isEditable);
    }

    private String filterText(String str) {
    // removes invalid characters from the string
    // that do not appear in the selected font.
        if (str == null) return null;
        StringBuffer newString = new StringBuffer(str);
        int len = str.length();
        boolean isLiteral = false;
        // The index does not advance on a delete, because the next char has shifted into slot i.
        for(int i = 0; i < len;) {
            char c = newString.charAt(i);
            // Pairs start on even indexes, so only the first char of a pair decides whether the
            // pair is literal; a space is kept only as the second char of a pair that begins with
            // a quote.
            if ((i&1) == 0) isLiteral = (c == '\'');
            // Deleting shifts later chars, so pair alignment can change for the rest of the string
            // after the first removed char.
            if ((c == ' ' && !isLiteral) || c == '\n' || !font.canDisplay(c)) {
                newString.deleteCharAt(i);
                len--;
            }
            else i++;
        }
        return newString.toString();
    }


    public void setHEXlabels(boolean enable) {
    // sets the numbering scheme used for the left side of the editor
    // true = HEX, false = Decimal.
        displayHEXlabels = enable;
        repaint();
    }

    public void setHighlight(boolean enable) {
    // options to turn off/on string parameter highlighting.
    // true = highlight, false = don't highlight
        highlight = enable;
        repaint();
    }


    /**********************************
     * METHOD -   public void setEditable(boolean editable)
     *              - all string editing is turned off
     *                 if editable is false
     *********************************/
    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    /**********************************
     * METHOD -   public void setText(String text)
     *              - reflect passed text in the display
     *********************************/
    public void setText(String text) {
        // A null text leaves the editor unchanged; otherwise undo history and cursor are reset.
        if ((text = filterText(text)) != null) {
            this.text = new StringBuffer(text);
            undoCount = 0;
            undoHead = 0;
            undoMax = 0;         
            pos = 0;
            otherPos = 0;
            topPos = 0;
            repaint();
        }
    }

    /**********************************
     * METHOD -   public String getText()
     *              - return a string containting
     *                the text this object is maintaining
     *********************************/
    public String getText() {
        return text.toString();
    }


    /**********************************
     * METHOD -   public void addHighlight(int pos, Color tokenColor)
     *              - highlights an entry added after this token
     *                "pos" characters later
     *********************************/
    public void addHighlight(int pos, Color tokenColor) {
        addHighlightObjects(null, pos, tokenColor, 0, null, null);
    }

    /**********************************
     * METHOD -   public void addHighlight(int pos, Color tokenColor, int parmCnt, Color parmColor)
     *              - highlights an entry added after this token
     *                "pos" characters later with parmCnt parameters expected.
     *********************************/
    public void addHighlight(int pos, Color tokenColor,
                                int parmCnt, Color parmColor) {
        addHighlightObjects(null, pos, tokenColor, parmCnt, parmColor, null);
    }


    /**********************************
     * METHOD -   public void addHighlight(String token, Color tokenColor)
     *              - highlights the token phrase with "tokenColor" as
     *                background.
     *********************************/
    public void addHighlight(String token, Color tokenColor) {
        addHighlightObjects(token, -1, tokenColor, 0, null, null);
    }


    /**********************************
     * METHOD -   public void addHighlight(String token, Color tokenColor,
     *                                        int parmCnt, Color parmColor)
     *              - highlights the "token" phrase in tokenColor with
     *                the next "parmCnt" string parameters highlighted
     *                with parmColor background.
     *********************************/
    public void addHighlight(String token, Color tokenColor,
                                int parmCnt, Color parmColor) {
        addHighlightObjects(token, -1, tokenColor, parmCnt, parmColor, null);
    }

    public void addHighlight(String token, Color tokenColor,
                                int parmCnt, Color parmColor, String[][] parmTokens) {
        addHighlightObjects(token, -1, tokenColor, parmCnt, parmColor, parmTokens);
    }

    private void addHighlightObjects(String token, int position, Color tokenColor,
                                int paramCount, Color paramColor, String[][] paramTokens) {
            tokens.add(new Token(token, position, tokenColor, paramCount, paramColor, paramTokens));
            tokens.trimToSize();
    }

    /**********************************
     * METHOD -   public void removeAllHighlights()
     *              - removes all tokens associated with highlights.
     *********************************/
    public void removeAllHighlights() {
        tokens.removeAllElements();
        repaint();
    }


    /**
     * Deletes the selection or, with alwaysDelete and no selection, the char at pos; the cursor
     * ends at the start of what was removed with no selection left.
     */
    private void deleteBlock(boolean alwaysDelete, boolean undoable, int cursor) {
    // deletes currently selected block.
    // if nothing is selected and alwaysDelete is set,
    // the char at pos is deleted.
        if (pos > otherPos) {
            deleteSegment(undoable, otherPos, pos-otherPos, cursor, otherPos);
            pos = otherPos;
        }
        else if (pos < otherPos)
            deleteSegment(undoable, pos, otherPos-pos, cursor, pos);
        else if (alwaysDelete) deleteSegment(undoable, pos, 1, cursor, pos);
        otherPos = pos;
    }


    private boolean isBlockSelected() {
    // returns true if a block is currently selected
        return (pos != otherPos);
    }


    private String getSelectedBlock() {
    // if a block is currently selected, retrieve it.
        if (pos > otherPos) {
            return text.substring(otherPos, pos);
        } else if (pos < otherPos) {
            return text.substring(pos, otherPos);
        } else return null;
    }


    private int getToken(String token) {
    // return index into token vector of pass token phrase.
        for (int x = 0; x < tokens.size(); x++)
            if (token.toUpperCase().equals(tokens.get(x).token)) return x;
        return -1;
    }


    private int getToken(int pos) {
    // return index into token vector of the token whose
    // position matches the pos parameter.
        for (int x = 0; x < tokens.size(); x++)
            if (tokens.get(x).position == pos) return x;
        return -1;
    }

    private boolean isToken(String str) {
    // determine if pass string is a defined token phrase.
        for (int x = 0; x < tokens.size(); x++)
            if (str.toUpperCase().equals(tokens.get(x).token)) return true;
        return false;
    }

    public void makeCursorVisible() {
    // scrolls the display window so that pos is visible.
        if (pos < topPos)
            topPos = charsPerLine * (pos / charsPerLine);
        else if (pos >= topPos + charsPerLine * linesPerPanel) {
            // This puts the cursor row on the last visible line, and no higher than row 0.
            topPos = charsPerLine * (pos / charsPerLine - linesPerPanel + 1);
            if (topPos < 0) topPos = 0;
        }
        sb.setValue(topPos / charsPerLine);
    }

    static boolean isprint(char ch) {
        return ch >= 0x20 && ch <= 0x7E;
    }

    private String hex2PrintableChar(String hexStr) {
    // converts a hex character to an printable ascii char.
        if (hexStr.length() == 2) {
            if (hexStr.charAt(0) == '\'') return hexStr.substring(1);
            char c;
            try {
                // A pair is shown in the ASCII column as the char with that hex code, or "." when
                // it is not hex or not printable; a quoted pair shows its literal char.
                c = Character.toChars(Integer.parseInt(hexStr, 16))[0];
            } catch (Exception e) {
                return ".";
            }
            return isprint(c) ? String.valueOf(c) : ".";
        } else return " ";
    }


    private void print() {
        //--- create a printer job ---
        printerJob = PrinterJob.getPrinterJob();
        if(pageFormat==null) pageFormat = printerJob.defaultPage();

        pageFormat = printerJob.pageDialog(pageFormat);
        printerJob.setPageable(panel);

        //--- print the job if the user didn't press Cancel ---
        if (printerJob.printDialog()) {
            try {
                printerJob.print();
            } catch (PrinterException ex) {
                JOptionPane.showMessageDialog(this, "Printing failed: " + ex.getMessage());
            }
        }
    }

    public String getByteNumString(int index) {
    // converts byte number to its string representation
    // used in dialogs.
    // POST - returns String representation of index parameter in decimal/HEX
        if (displayHEXlabels)
            return "0x" + Integer.toHexString(index/2).toUpperCase();
        return ""+index/2;
    }


    public int findFirstError() {
    // scans logical receive text for first invalid
    // data field.
    // RETURNS index of the error found, or -1 if none.
        int oldPos = pos;
        // With pos set to -2 the next-error scan starts at index 0, so a pair at 0 is checked too.
        pos = -2;
        int errorIndex = findNextError(false);
        if (errorIndex < 0) {
            pos = oldPos;
            return -1;
        }
        return errorIndex;
    }

    private int findNextError(boolean beep) {
    // scans logical receive text for next invalid
    // data field after "pos".
    // RETURNS index of the error found, or -1 if none.
        int index = (pos%2 == 0) ? pos + 2 : pos + 1;
        if (index >= text.length()) index = 0;
        int errorIndex;

        //---------------------
        // substring search operation is dependent
        // on the "index" value
        //---------------------
        if (index == 0) {
            errorIndex = findFirstError(text.toString());
            // index is 0 here, so the add changes nothing; it keeps both branches returning an
            // absolute index.
            if (errorIndex >= 0) errorIndex += index;
        }
        else {
            errorIndex = findFirstError(text.substring(index));
            //---------------------
            // if sub-string search fails, check
            // the rest of the string from the
            // beginning.
            //---------------------
            if (errorIndex < 0) {
                index = 0;
                errorIndex = findFirstError(text.toString());
            }
            // The substring scan gives offsets relative to index; adding index makes them
            // absolute. After the wrap index is 0.
            if (errorIndex >=0 ) errorIndex += index;
        }
        //---------------------
        // if error was found - select it and return
        //---------------------
        if (errorIndex < 0) {
            if (beep) Toolkit.getDefaultToolkit().beep();
            return -1;
        }
        pos = errorIndex;
        otherPos = pos;
        makeCursorVisible();
        return pos;
    }

    public int findFirstError(String str) {
    // scans the entire string for an error.
    // Rule - parameters can't contain tokens
    //   Exception - tokens can begin string parameters
    // RETURNS indexed location of first error found
    // or -1 if none are found.
        checkEndOfLineError = true;
        boolean paramExpected = false;
        int tokenIndex = 0;
        int paramIndex = 0;
        for(int index = 0; index < str.length(); index += 2) {
            String byteStr;
            // An odd-length tail is padded with a space, so a lone last char is checked as the
            // pair "c ".
            if (index+1 < str.length())       byteStr = str.substring(index, index+2);
            else if (index < str.length())  byteStr = str.substring(index, str.length())+" ";
            else byteStr = "";
            //-------------------------------
            // If a parameter to a token is not expected - string
            // should start with a token here.
            //-------------------------------
            if (!paramExpected) {
                tokenIndex = getToken(byteStr);
                //--- see if this is right after the string
                if (tokenIndex < 0) tokenIndex = getToken(index);
                if (tokenIndex >= 0) {
                    paramExpected = (tokens.get(tokenIndex).paramCount > 0);
                    paramIndex = 0;
                }
                else if (!isValidString(byteStr, null, -1)) return index;
            }
            else {
                if (!isValidString(byteStr, tokens.get(tokenIndex), paramIndex)) return index;
                paramIndex++;
                // Once paramCount pairs have been checked the token is finished, and the next pair
                // is again treated as a possible token.
                if (paramIndex >= tokens.get(tokenIndex).paramCount) paramExpected = false;
            }
        }
        return -1;
    }

    private boolean isValidString(String str, Token token, int paramNum) {
    // return true if current two char string is valid given the
    // the parameters passed into the function.
    // token = token which this parameter follows, or null if not a parameter.
    // paramNum = index number of current parameter
    // POST - returns true if valid, false otherwise.
        if (str.equals("")) return true;
        if (token == null) return isStringAllowed(str, true);
        // When a per-parameter list exists, a parameter index past its end is always an error.
        if (token.paramTokens != null &&
            paramNum >= token.paramTokens.length) return false;
        if (token.paramTokens != null &&
            token.paramTokens[paramNum] != null &&
            token.paramTokens[paramNum].length != 0) {
            for (int x = 0; x < token.paramTokens[paramNum].length; x++) {
                // Right after an edit a half-typed last pair ("X ") matches a listed value if its
                // first char matches, so an entry is not flagged before it is complete.
                if (!checkEndOfLineError && str.charAt(1) == ' ') {
                    if (str.charAt(0) == token.paramTokens[paramNum][x].charAt(0)) return true;
                }
                else if (str.equals(token.paramTokens[paramNum][x])) return true;
            }
            return false;
        }
        else return isStringAllowed(str, false);
    }

    private boolean isStringAllowed(String str, boolean checkPotentialToken) {
    //--------------------
    // Special Case: "'31'22'224435'FF'DD'FF'AA'" format start string "'" tag - allow
    //--------------------
        if (str.charAt(0) == '\'') return true;
    //--------------------
    // Check each character independently if the end-of-line timer has fired.
    // During normal operation, both must satisfy check - u need both characters.
    // Special Case: While timout hasn't hit, only do check on single character.
    //--------------------
        if (!checkEndOfLineError && str.charAt(1) == ' ') {
            if (checkPotentialToken) {
                for (int x = 0; x < tokens.size(); x++)
                    if (tokens.get(x).token != null && str.charAt(0) == tokens.get(x).token.charAt(0)) return true;
            }
            return allowedChars.contains(str.substring(0,1));
        }
        else return (allowedChars.contains(str.substring(0,1)) && allowedChars.contains(str.substring(1,2)));
    }

    private Color invertColor(Color color) {
        // Flipping every RGB bit gives the selection colour; for white it gives black and the
        // other way round, so a selected char stays readable on its swapped background.
        return new Color(~color.getRGB());
    }

    //=================================================================
    // Mouse Handling
    // we want to implement double click selects byte.
    //=================================================================
    //-------------------------------
    // mouseClicked(MouseEvent e)
    // mouseEntered(MouseEvent e)
    // mouseExited(MouseEvent e)
    // mousePressed(MouseEvent e)
    // mouseReleased(MouseEvent e)
    //-------------------------------
    public void mouseClicked(MouseEvent e) {
        // A right click only opens the popup; it keeps the selection its Copy, Cut and Delete act on.
        if (SwingUtilities.isRightMouseButton(e)) return;
        pos = calcTextPosition(e.getX(), e.getY());
        if (!e.isShiftDown()) {
            if (e.getClickCount() == 2) {
                // A double click selects the whole pair under the pointer, cut short at the text
                // end for a lone last char.
                pos &= (~1);
                otherPos = pos+2;
                if (otherPos > text.length()) otherPos = text.length();
            }
            else otherPos = pos;
        }
        makeCursorVisible();
        repaint();
    }

    private boolean maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            updatePopup();
            popup.show(e.getComponent(), e.getX(), e.getY());
            return true;
        }
        return false;
    }

    public void mousePressed(MouseEvent e) {
        requestFocus();
        if (!maybeShowPopup(e))
            tempPos = calcTextPosition(e.getX(), e.getY());
    }
    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }

    //-------------------------------
    //Drag methods
    //-------------------------------
    public void mouseDragged(MouseEvent e) {
        // A drag anchors the selection at the press point; when the drag started after the cursor,
        // one is added so the char under the press point stays inside the selection.
        otherPos = (pos < otherPos) ? tempPos+1 : tempPos;
        if (otherPos > text.length()) otherPos = text.length();
        pos = calcTextPosition(e.getX(),e.getY());
        repaint();
    }
    public void mouseMoved(MouseEvent e) {
    }


    //=================================================================
    // Key Handling Methods
    //-------------------------------
    // keyTyped(KeyEvent e)
    // keyPressed(KeyEvent e)
    // keyReleased(KeyEvent e)
    //-------------------------------
    //=================================================================
    public void keyTyped(KeyEvent e) {
    }


    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        int curPos = pos;
        if (keyCode == KeyEvent.VK_F && e.isControlDown()) findNext(true);
        else if (keyCode == KeyEvent.VK_F3) findNext(false);
        else if (keyCode == KeyEvent.VK_F7) findNextError(true);
        else if (keyCode == KeyEvent.VK_C && e.isControlDown()) copy();
        else if (keyCode == KeyEvent.VK_X && e.isControlDown()) cut();
        else if (keyCode == KeyEvent.VK_V && e.isControlDown()) paste();
        else if (keyCode == KeyEvent.VK_Z && e.isControlDown()) undo();
        else if (keyCode == KeyEvent.VK_Y && e.isControlDown()) redo();
        else if (keyCode == KeyEvent.VK_A && e.isControlDown()) selectAll();
        else if (keyCode == KeyEvent.VK_G && e.isControlDown()) gotoByte();
        else if (keyCode == KeyEvent.VK_QUOTE && e.isControlDown())
            stringModeItem.setSelected( !stringModeItem.isSelected());
        else
        switch(keyCode) {
            case KeyEvent.VK_CAPS_LOCK:
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_SHIFT:
            case KeyEvent.VK_ALT:
            case KeyEvent.VK_F1: break;
            case KeyEvent.VK_UP:
                pos -= charsPerLine;
                if (pos < 0) pos += charsPerLine;
                if (! e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_DOWN:
                // Down moves only while the text reaches a later row, then clamps to the text end
                // on a short last row.
                if (text.length()/charsPerLine > pos/charsPerLine) {
                    pos += charsPerLine;
                    if (pos > text.length()) pos = text.length();
                }
                if (! e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_ENTER:
                // Ctrl+Right and Enter jump to the next pair boundary: from 4 to 6, from 5 to 6.
                if (e.isControlDown() || e.getKeyCode() == KeyEvent.VK_ENTER) pos += 2-(pos%2);
                else pos++;
                if (pos > text.length()) pos = text.length();
                if (! e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_LEFT:
                // Ctrl+Left goes back to the pair start: from 6 to 4, from 5 to 4.
                if (e.isControlDown()) pos -= 2-(pos%2);
                else pos--;
                if (pos < 0) pos = 0;
                if (!e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_PAGE_DOWN:
                pos += linesPerPanel * charsPerLine;
                if (pos > text.length()) pos = text.length();
                if (!e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_PAGE_UP:
                pos -= linesPerPanel * charsPerLine;
                if (pos < 0) pos = 0;
                if (!e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_HOME:
                if (e.isControlDown()) { pos = 0; topPos = 0; }
                else pos -= pos%charsPerLine;
                if (!e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_END:
                if (e.isControlDown()) pos = text.length();
                else pos += charsPerLine - (pos%charsPerLine)-2;
                if (pos >= text.length()) pos = text.length();
                if (!e.isShiftDown()) otherPos = pos;
                makeCursorVisible();
                break;
            case KeyEvent.VK_BACK_SPACE:
                if (isEditable) {
                    if (otherPos == pos) {
                        if (e.isControlDown()) {
                            // Ctrl+Backspace removes back to the start of the pair before the
                            // cursor: 2 chars from an even pos, 1 from an odd pos.
                            pos -= 2 - ( pos%2);
                            if (pos < 0) pos = 0;
                            deleteSegment(true, pos, curPos-pos, curPos, pos);
                        }
                        else if (pos > 0) {
                            pos--;
                            deleteSegment(true, pos, 1, curPos, pos);
                        }
                        otherPos = pos;
                        makeCursorVisible();
                        break;
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    break;
                }
                // a selected block falls through and is deleted
            case KeyEvent.VK_DELETE:
                // Ctrl+Delete with no selection removes up to the end of the current pair: 2 chars
                // from an even pos, 1 from an odd pos.
                if ((e.isControlDown()) && (otherPos == pos) && isEditable) {
                    deleteSegment(true, pos, 2-(pos%2), pos, pos);
                    otherPos = pos;
                } else delete();
                break;
            case KeyEvent.VK_INSERT:
                if (isEditable) insertMode = !insertMode;
                break;
            default:
                if (isEditable && font.canDisplay(e.getKeyChar())) {
                    if (e.isActionKey() || (e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                    char keyChar = e.getKeyChar();
                    // Typing over a selection first deletes it, recorded as its own undo entry.
                    deleteBlock(false, true, curPos);
                    if (stringModeItem.isSelected()) {
                        // In string entry mode every typed char is stored as a quote-prefixed
                        // pair, e.g. typing A inserts "'A" and moves the cursor 2.
                        insertReplaceText(insertMode, true, pos, String.format("'%c", keyChar), pos, pos+2);
                        pos += 2;
                    }
                    else {
                        insertReplaceText(insertMode, true, pos, String.format("%c", keyChar), pos, pos+1);
                        pos++;
                    }
                    otherPos = pos;
                    makeCursorVisible();
                }
                else Toolkit.getDefaultToolkit().beep();
                break;
        }
        repaint();
    }


    private boolean copy() {
        if (pos > otherPos) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(text.substring(otherPos, pos)), null);
            return true;
        } else
        if (pos < otherPos) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(text.substring(pos, otherPos)), null);
            return true;
        } else {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
    }

    private void cut() {
        if (isEditable && copy()) deleteBlock(false, true, pos);
        else Toolkit.getDefaultToolkit().beep();
    }

    private void paste() {
        String str;
        if (isEditable) {
            try {
                str = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null).
                                getTransferData(DataFlavor.stringFlavor);
                str = filterText(str);
                // filterText returns null only for null input, so a null clipboard string pastes
                // nothing.
                if (str == null) return;
                deleteBlock(false, true, pos);
                // Paste always inserts, even in overwrite mode, after any selection has been
                // removed.
                insertReplaceText(true, true, pos, str, pos, pos+str.length());
                pos += str.length();
                otherPos = pos;
            }
            catch (UnsupportedFlavorException ex) { Toolkit.getDefaultToolkit().beep(); }
            catch (IOException ex) { Toolkit.getDefaultToolkit().beep(); }
        } else Toolkit.getDefaultToolkit().beep();
        makeCursorVisible();
    }

    private void selectAll() {
        otherPos = 0;
        pos = text.length();
    }

    private void delete() {
        if (isEditable) {
            deleteBlock(true, true, pos);
            makeCursorVisible();
        }
        else Toolkit.getDefaultToolkit().beep();
    }

    // key released - not used.
    public void keyReleased(KeyEvent e) {}

    //=================================================================
    // Scroll Bar Methods
    //-------------------------------
    // public void adjustmentValueChanged(AdjustmentEvent e)
    //-------------------------------
    //=================================================================
    /**********************************
     * METHOD -   public void adjustmentValueChanged(AdjustmentEvent e)
     *              - call-back used to keep display editor in
     *                synch with the scroll box. First line of
     *                display is addressed by the value
     *                of scroll bar.
     *********************************/
    public void adjustmentValueChanged(AdjustmentEvent e) {
        topPos = charsPerLine * e.getValue();
        repaint();
    }


    //=================================================================
    // Private Methods
    //=================================================================
    //-------------------------------
    // private int calcTextPosition(int x, int y)
    // private void deleteSegment(boolean undoable, int start, int len, int cursor, int cursorAfter)
    // private void undo()
    // private void redo()
    // private void insertReplaceText(boolean insert, boolean undoable,
    //                int start, String str, int cursor, int cursorAfter)
    // public void focusGained(FocusEvent e)
    // public void focusLost(FocusEvent e)
    // public void mouseWheelMoved(MouseWheelEvent e)
    //-------------------------------
    private int calcTextPosition(int x, int y) {
    // given coords of mouse-click (x,y), calculate its
    // textual representation (pos) in the text.
        x -= ((displayHEXlabels) ? 4*textW : 5*textW) + textW;
        int c = x / textW;
        if (c < 0) c = 0;
        // Each displayed pair takes three columns (two chars plus a gap), so every third column is
        // dropped to map screen columns to text chars; e.g. columns 0,1,3,4 map to 0,1,2,3.
        c -= c / 3;
        if (c >= charsPerLine) c = charsPerLine-1;
        // Row 0 is the first data row under the column-label row; the ascent, descent and a 3/4
        // line offset line up the hit area with where paint draws each baseline.
        int r = (y - maxA - 3*textH/4 + maxD) / textH;
        if (r < 0) r = 0;
        if (r >= linesPerPanel) r = linesPerPanel-1;
        int p = topPos + c + r * charsPerLine;
        r = text.length();
        if (p < topPos) p = topPos;
        // A click past the end of the text is moved to the same column on the last text row, then
        // clamped to the text length below.
        if (p > r) p = charsPerLine * (r/charsPerLine) + c;
        if (p > r) p = r;
        return p;
    }

    private void deleteSegment(boolean undoable, int start, int len,
                                int cursor, int cursorAfter) {
    // private method deletes a segment of the text.
        if (start >= text.length()) return;
        if (start < 0) start = 0;
        int endPoint = start + len;
        if (endPoint > text.length()) endPoint = text.length();
        if (undoable) {
            undoRedo[undoHead].operation = UndoRedo.DELETE;
            undoRedo[undoHead].start = start;
            undoRedo[undoHead].pos = cursor;
            undoRedo[undoHead].afterPos = cursorAfter;
            undoRedo[undoHead].oldText = text.substring(start, endPoint);
            // The undo store is a ring of REDO_LEN entries: undoHead wraps to 0 and undoCount
            // stops at the ring size, so the oldest entry is overwritten.
            if (++undoHead == undoRedo.length) undoHead = 0;
            if (undoCount < undoRedo.length) undoCount++;
            // A new edit drops any redo history by making the redo limit equal to the undo count.
            undoMax = undoCount;
        }
        // After any edit the trailing half pair is not flagged until the 750 ms timer restarts
        // end-of-line checking, so typing a pair does not flash the error colour after the first
        // char.
        checkEndOfLineError = false;
        // This uses start+len, not the clamped endPoint; StringBuffer.delete clamps the end to the
        // length itself.
        text.delete(start, start+len);
        text.trimToSize();
        endOfLineTimer.restart();
    }

    private void undo() {
    // undo last edit operation.
        if (undoCount == 0) { Toolkit.getDefaultToolkit().beep(); return; }
        // Undo steps undoHead back with wrap-around to the last recorded entry, then applies the
        // reverse of its operation without recording it.
        if (--undoHead < 0) undoHead = undoRedo.length-1;
        undoCount--;
        switch(undoRedo[undoHead].operation) {
            case UndoRedo.DELETE:
                insertReplaceText(true, false, undoRedo[undoHead].start,
                    undoRedo[undoHead].oldText, 0,0);
                break;
            case UndoRedo.INSERT:
                deleteSegment(false, undoRedo[undoHead].start,
                    undoRedo[undoHead].newText.length(), 0,0);
                break;
            case UndoRedo.REPLACE:
                // A replace that ran past the end also added chars; they go before the old span
                // is written back.
                deleteSegment(false, undoRedo[undoHead].start + undoRedo[undoHead].oldText.length(),
                    undoRedo[undoHead].newText.length() - undoRedo[undoHead].oldText.length(), 0,0);
                insertReplaceText(false, false, undoRedo[undoHead].start,
                    undoRedo[undoHead].oldText, 0,0);
                break;
            default:
                Toolkit.getDefaultToolkit().beep();
                break;
        }
        // After undo the cursor goes back to where it was before the edit.
        pos = undoRedo[undoHead].pos;
        otherPos = pos;
        makeCursorVisible();
    }

    private void redo() {
    // redo last undo operation
        if (undoCount == undoMax) { Toolkit.getDefaultToolkit().beep(); return; }
        undoCount++;
        switch(undoRedo[undoHead].operation) {
            case UndoRedo.INSERT:
                insertReplaceText(true, false, undoRedo[undoHead].start,
                    undoRedo[undoHead].newText, 0,0);
                break;
            case UndoRedo.DELETE:
                deleteSegment(false, undoRedo[undoHead].start,
                    undoRedo[undoHead].oldText.length(), 0,0);
                break;
            case UndoRedo.REPLACE:
                insertReplaceText(false, false, undoRedo[undoHead].start,
                    undoRedo[undoHead].newText, 0,0);
                break;
            default:
                Toolkit.getDefaultToolkit().beep();
                break;
        }
        // After redo the cursor goes to where it was after the edit.
        pos = undoRedo[undoHead].afterPos;
        otherPos = pos;
        // undoHead moves forward only after the entry has been replayed, the mirror of undo's
        // pre-decrement.
        if (++undoHead == undoRedo.length) undoHead = 0;
        makeCursorVisible();
    }

    private void insertReplaceText(boolean insert, boolean undoable,
                    int start, String str, int cursor, int cursorAfter) {
    // private method inserts a segment to the text.
        checkEndOfLineError = false;
        if (undoable) {
            // The undo fields are filled before start is clamped, so the entry keeps the start the
            // caller asked for.
            undoRedo[undoHead].start = start;
            undoRedo[undoHead].pos = cursor;
            undoRedo[undoHead].afterPos = cursorAfter;
            undoRedo[undoHead].newText = str;
        }
        if (start > text.length()) start = text.length();
        if (start < 0) start = 0;
        if (!insert) {
            if (undoable) {
                undoRedo[undoHead].operation = UndoRedo.REPLACE;
                // For a replace, oldText holds only as many chars as the new text will cover, or
                // the rest of the text when the new text runs past the end, so undo can restore
                // exactly that span.
                if (start == 0 && str.length() >= text.length())
                    undoRedo[undoHead].oldText = text.toString();
                else if (start+str.length() <= text.length())
                        undoRedo[undoHead].oldText = text.substring(start, start+str.length());
                else undoRedo[undoHead].oldText = text.substring(start, text.length());
            }
            // StringBuffer.replace clamps the end index, so a replacement past the end also
            // extends the text.
            text.replace(start, start+str.length(), str);
        }
        else {
            if (undoable) undoRedo[undoHead].operation = UndoRedo.INSERT;
            text.insert(start, str);
        }
        if (undoable) {
            if (++undoHead == undoRedo.length) undoHead = 0;
            if (undoCount < undoRedo.length) undoCount++;
            undoMax = undoCount;
        }
        endOfLineTimer.restart();
    }

    //-------------------------------
    // Focus Listener Necessary Methods
    // public void focusGained(FocusEvent e)
    // public void focusLost(FocusEvent e)
    //-------------------------------
    public void focusGained(FocusEvent e) {
        repaint();
    }
    public void focusLost(FocusEvent e) {
        repaint();
    }


    //-------------------------------
    // public void mouseWheelMoved(MouseWheelEvent e)
    //-------------------------------
    public void mouseWheelMoved(MouseWheelEvent e) {
        sb.setValue(sb.getValue() + e.getWheelRotation());
    }


    //=================================================================
    // Command Menu Functions
    // private void findNext(boolean start)
    // private void findString(String str, int start)
    // private void gotoByte()
    // public void deleteAll(boolean undoable)
    //=================================================================
    private void findNext(boolean start) {
    // finds next location of findStr
    // PRE - findStr = the target of the
    //          find operation.
    //       start  = false, begin search from
    //                       current "pos"
    //              = true, begin from location 0
        String str = getSelectedBlock();
        if (str != null) findStr = str;
        if (start) findStr = JOptionPane.showInputDialog(this,
                                    "Enter String to Find\n(case-insensitive)", findStr);
        if (findStr == null || findStr.equals(""))
            Toolkit.getDefaultToolkit().beep();
        else findString(findStr, (start) ? 0 : pos);
    }


    private void findString(String str, int start) {
    // finds next location of findStr
    // PRE - start = location to begin search
    //             ie. pos or 0
    //       str   = string to find
        int i = start;
        while ((i = (text.toString().toUpperCase()).indexOf(str.toUpperCase(), i)) >= 0) {
            // Matches must start on a pair boundary; an odd index is skipped by searching again
            // from one char later.
            if ((i&1) != 1) break;
            i++;
        }
        // A match ends the loop with an even index; -1 means no match. The odd test guards the
        // (i&1) path.
        if (i < 0 || (i&1) != 0) Toolkit.getDefaultToolkit().beep();
        else {
            otherPos = i;
            pos = i + str.length();
            makeCursorVisible();
            repaint();
        }
    }


    private void gotoByte() {
    // interprets user entering a location in the text
    // to go to.  Decimal or HEX is interpreted based
    // upon current numerical display system.
        String str = JOptionPane.showInputDialog(this,
                        "Enter Location to Jump To "
                        + ((displayHEXlabels) ? "(HEX)" : "(Decimal)"));
        if (str != null) {
            try {
                int i = Integer.parseInt(str, (displayHEXlabels) ? 16 : 10);
                // The entered number is a pair number, so it is doubled to get a char index; e.g.
                // 0x10 in HEX gives index 32.
                i *= 2;
                if (i < 0) pos = 0; else
                    pos = (i < text.length()) ? i : text.length();
                otherPos = pos;
                makeCursorVisible();
                repaint();
            }
            catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "Illegal number format found.");
            }
        }
    }

    public void deleteAll(boolean undoable) {
        selectAll();
        // With everything selected deleteBlock removes the whole text as one undoable segment; if
        // undoable is false, setText-style state is not recorded.
        deleteBlock(true, undoable, 0);
        topPos = 0;
        pos = 0;
        otherPos = 0;
        repaint();
    }


    //=================================================================
    // Nested Private Classes
    // Operations to create/mantain and print the
    // mode fill panel.
    //-------------------------------
    // private class JPairPanel extends JPanel
    //=================================================================
    private class JPairPanel extends JPanel implements Pageable, Printable {
    // Panel that draws and prints the editor contents

        private JPairEditor parent;
        private boolean printMode = false;
        Rectangle panelRect = new Rectangle();
        private int lineNoWidth;

        //-------------------------------
        // JPairPanel Constructor
        //-------------------------------
        public JPairPanel(JPairEditor parent) {
            this.parent = parent;
        }

        private void updateLinesAndChars(Graphics g) {
            Rectangle r;
            if (printMode) {
                r = g.getClipBounds();
                // A print page leaves room for the header line above the data.
                r.height -= (maxA + maxD);
            }
            else r = getBounds();
            updateLinesAndChars(r.width, r.height);
        }

        private void updateLinesAndChars(int width, int height) {
        // update linesPerPanel and charsPerLine

            panelRect.width = (printMode) ? width-1 : width;
            panelRect.height = height;

            // Lines exclude the label row (one ascent) and a 2-pixel margin; at least one line is
            // kept so divisions by linesPerPanel and charsPerLine never see zero.
            linesPerPanel = (panelRect.height - maxA - 2) / textH;
            if (linesPerPanel < 1) linesPerPanel = 1;

            lineNoWidth = ((displayHEXlabels) ? 4 : 5);

            if (showASCIIitem.isSelected())
                charsPerLine = 2*(((panelRect.width - 2) / textW - lineNoWidth - 1) / 4);
            else
                charsPerLine = 2*(((panelRect.width - 2) / textW - lineNoWidth) / 3);
            if (charsPerLine < 1) charsPerLine = 1;
        }

        private String getDateTime() {
        // get formatted system date-time
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            Date dateTime = new Date();
            return dateFormat.format(dateTime);
        }

        @Override
        public void paint(Graphics g) {
            updateLinesAndChars(g);
            g.setColor(Color.WHITE);
            g.fillRect(0,0,panelRect.width, panelRect.height);
            g.setColor(Color.BLACK);
            boolean showASCII = showASCIIitem.isSelected();
            //-----------------------
            // first update the scroll bar position
            if (!printMode) {
                // Scroll bar units are display rows; it is not updated while printing so printing
                // does not move the on-screen view.
                sb.setValues( topPos / charsPerLine, linesPerPanel-1, 0, text.length() / charsPerLine);
                sb.setBlockIncrement(linesPerPanel);
            }
            //-----------------------
            // Draw grey label backgrounds when not printing.
            //-----------------------
            int startOfASCII = (lineNoWidth + 3*charsPerLine/2)*textW + textW/2;
            int x,y;
            g.setFont(font);
            if (!printMode) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(0, 0, panelRect.width, maxA+maxD);
                g.fillRect(0, 0,lineNoWidth*textW + textW/2, panelRect.height);
                
                if (showASCII) g.fillRect(startOfASCII, maxD+maxA, panelRect.width, panelRect.height);
                g.setColor(Color.BLACK);
            }
            if (printMode) g.drawRect(0, 0, panelRect.width-1, panelRect.height-1);
            g.drawLine(0, maxA+maxD-1, panelRect.width-1, maxA+maxD-1);
            g.drawLine(lineNoWidth*textW + textW/2, 0, lineNoWidth*textW + textW/2, panelRect.height-1);
            g.drawLine(0, 0, lineNoWidth*textW + textW/2, maxA+maxD-1);
            if (showASCII) g.drawLine(startOfASCII, 0, startOfASCII, panelRect.height-1);

            //-----------------------
            //  Draw Column Labels
            //-----------------------
            x = (lineNoWidth+1)*textW;
            y = maxA;
            for (int j = 0; j < charsPerLine; j+=2) {
                g.drawString(String.format("%02"+((displayHEXlabels) ? "X" : "d"), j/2), x, y);
                x += 3*textW;
            }
            y += textH;

            //-----------------------
            // Draw Data - one row at a time
            //-----------------------
            int index = topPos - charsPerLine;
            if (index < 0) index = 0;
            int tokenIndex = -1;
            int paramIndex = 0;
            Color bgColor = Color.WHITE;
            boolean paramExpected = false;
            for (int i = (index < topPos) ? -1 : 0; i < linesPerPanel; i++) {
                x = 0;
                for (int j = 0; j < charsPerLine; j+=2) {
                    //-------------------------------
                    // Draw the byte number label
                    //-------------------------------
                    if (j == 0 && i >= 0) {
                        g.setColor(Color.BLACK);
                        g.drawString(String.format("%0"+lineNoWidth+((displayHEXlabels) ? "X" : "d"),index/2),
                                textW/3, y);
                        x = (lineNoWidth+1)*textW;
                    }
                    else x += textW;
                    //-------------------------------
                    // At the end of the Edit Buffer
                    //-------------------------------
                    if (index > text.length()) index += 2;
                    else {
                        //-------------------------------
                        // set token (pair) value
                        //-------------------------------
                        String str;
                        if (index+1 < text.length())           str = text.substring(index, index+2);
                        else if (index < text.length())  str = text.substring(index, text.length() ) + " ";
                        else str = "";
                        //-------------------------------
                        // Assign token color for edit buffer char pair
                        //-------------------------------
                        if (!paramExpected) {
                            tokenIndex = getToken(str);
                            if (tokenIndex < 0) tokenIndex = getToken(index);
                            if (tokenIndex >= 0) {
                                bgColor = tokens.get(tokenIndex).tokenColor;
                                paramExpected = (tokens.get(tokenIndex).paramCount > 0);
                                paramIndex = 0;
                            }
                            else bgColor = isValidString(str, null, -1) ? Color.WHITE : errorColor;
                        }
                        else {
                            if (isValidString(str, tokens.get(tokenIndex), paramIndex))
                                bgColor = tokens.get(tokenIndex).paramColor;
                            else
                                bgColor = errorColor;
                            paramIndex++;
                            if (paramIndex >= tokens.get(tokenIndex).paramCount) paramExpected = false;
                        }
                        //-------------------------------
                        // if highlight is off, only show
                        // errored background colors.
                        //-------------------------------
                        if (!highlight && (bgColor != errorColor))
                            bgColor = Color.WHITE;
                        //-------------------------------
                        // toggle character block color if its part of
                        // the current highlight segment
                        //-------------------------------
                        boolean invertFirst =
                                (!printMode &&
                                        ((index >= otherPos && index < pos)
                                        || (index >= pos && index < otherPos))
                                );
                        boolean invertSecond =
                                (!printMode &&
                                        ((index+1 >= otherPos && index+1 < pos)
                                        || (index+1 >= pos && index+1 < otherPos))
                                );
                        //-------------------------------
                        // fill background bgColor, text char = black
                        //-------------------------------
                        if (i >= 0) {
                            g.setColor((invertFirst) ? invertColor(bgColor) : bgColor);
                            g.fillRect(x,y-maxA+1,textW,maxA);
                            g.setColor((invertSecond) ? invertColor(bgColor) : bgColor);
                            g.fillRect(x+textW,y-maxA+1,textW,maxA);
                            //--- draw string char 0
                            if (str.length() >= 1) {
                                g.setColor((invertFirst) ? invertColor(Color.BLACK) : Color.BLACK);
                                g.drawString(""+str.charAt(0),x,y);
                            }
                            //--- draw string char 1
                            if (str.length() > 1) {
                                g.setColor((invertSecond) ? invertColor(Color.BLACK) : Color.BLACK);
                                g.drawString(""+str.charAt(1),x+textW,y);
                            }
                            g.setColor(Color.BLACK);
                            //--- Display ASCII char for pair
                            if (showASCII)
                                g.drawString(hex2PrintableChar(str),
                                    startOfASCII + (j+1)*textW/2, y);

                            for (int k = 0; k < 2; k++) {
                                // The cursor is drawn as a box in overwrite mode and an underline
                                // in insert mode, red in string entry mode, and only when the
                                // editor has focus.
                                if (index == pos && parent.hasFocus() && !printMode) {
                                    if (stringModeItem.isSelected()) g.setColor(Color.RED);
                                    if (!insertMode) g.drawRect(x, y - maxA + 1, textW, maxA);
                                    else g.drawRect(x, y, textW, 1);
                                    if (stringModeItem.isSelected()) g.setColor(Color.BLACK);
                                }
                                x += textW;
                                index++;
                            }
                        }
                        else {
                            x += textW*2;
                            index += 2;
                        }
                    }
                }
                if (i >= 0) y += textH;
            }
        }


        public int print(Graphics g, PageFormat pf, int page) {
        // print a particular page.
        // RETURN: NO_SUCH_PAGE - if page does not exist
        //         PAGE_EXISTS - if page exists and is printed
            Graphics2D g2d = (Graphics2D)g;
            g2d.translate(pf.getImageableX(), pf.getImageableY());
            Rectangle bounds = g2d.getClipBounds();
            // The origin moves below the header line, so the header is drawn at negative y.
            g2d.translate(bounds.x+1, bounds.y+maxA+maxD);
            printMode = true;
            updateLinesAndChars(g2d);
            // Each page holds linesPerPanel rows; a page whose first char is past the text does
            // not exist, which ends the print job.
            int startPos = page * linesPerPanel * charsPerLine;
            if (startPos >= text.length()) {
                printMode = false;
                return NO_SUCH_PAGE;
            }
            String date = getDateTime();
            String pageStr = "Page " + (page + 1);
            //--- draw header text ---
            g2d.setFont(font);
            g2d.setColor(Color.WHITE);
            g2d.fillRect(- bounds.x, - bounds.y - maxA-maxD, bounds.width,maxA+maxD);
            g2d.setColor(Color.BLACK);
            g2d.drawString(headerString + " : " + date, 0, -maxD);
            g2d.drawString(pageStr, bounds.width-fn.stringWidth(pageStr), -maxD);
            // topPos is swapped to the page start for paint and restored after, so printing leaves
            // the screen view as it was.
            int saveTop = topPos;
            topPos = startPos;
            paint(g2d);
            printMode = false;
            topPos = saveTop;
            return PAGE_EXISTS;
        }

        public int getNumberOfPages() {
            boolean oldMode = printMode;
            printMode = true;
            // The height leaves room for the header line, as print() does.
            updateLinesAndChars((int)pageFormat.getImageableWidth(),
                                (int)pageFormat.getImageableHeight() - (maxA + maxD));
            printMode = oldMode;
            int charsPerPage = charsPerLine * linesPerPanel;
            // Pages are rounded up; e.g. 1000 chars at 320 per page gives 4 pages. pageFormat must
            // be set first, which print() does before setPageable.
            return (text.length()+charsPerPage-1) / charsPerPage;
        }

        public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
            return pageFormat;
        }

        public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
            return this;
        }

    }
}   // End of class JPairEditor
