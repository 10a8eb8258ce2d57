package com.brivaro.pos.sales;

import com.brivaro.format.Formats;
import com.brivaro.pos.customers.CustomerInfoExt;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.payment.PaymentFees;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.payment.PaymentInfoCash;
import com.brivaro.pos.payment.PaymentInfoFee;
import com.brivaro.pos.payment.PaymentInfoFree;
import com.brivaro.pos.payment.PaymentInfoTicket;
import com.brivaro.pos.ui.DuoDeliveriesPanel;
import com.brivaro.pos.ui.DuoDeliveryDialog;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoLoyalty;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Duo's payment screen - multiple payments on one sale.
 */
public final class DuoPayPanel extends JDialog {

  /**
   * What the panel returns: the payments taken and a print flag, or an action chosen instead.
   */
  public static final  class Result {

    public final List<PaymentInfo> payments;
    public final boolean print;
    public final boolean useOldWindow; // card terminal - opens the classic flow
    /**
     * The action chosen instead of payments (split, refund, discount, delivery, parcel).
     * Null means the sale is paid now.
     */
    public final String action;

    /**
     * For a discount 1 percent, 2 a fixed amount; for a send-out the fee kind
     * (0 auto, 1 free, 2 typed). 0 otherwise.
     */
    public final int discountType;
    public final String discountValue;
    /**
     * The constructors leave this null; show() fills it once the panel closes.
     */
    public LocalDate day; // the sale date - filled by show()

    /**
     * A payment result: no action, type 0 and no value.
     */
    Result(List<PaymentInfo> payments, boolean print, boolean useOldWindow) {
      this(payments, print, useOldWindow, null, 0, null);
    }

    Result(List<PaymentInfo> payments, boolean print, boolean useOldWindow,
        String action, int discountType, String discountValue) {
      this.payments = payments;
      this.print = print;
      this.useOldWindow = useOldWindow;
      this.action = action;
      this.discountType = discountType;
      this.discountValue = discountValue;
    }
  }

  // key, label key, icon.
  private static final String[][] METHODS = {
      {"cash", "ui.pay.cash", "Banknote"},
      {"easypay", "ui.pay.easypay", "Smartphone"},
      {"bank", "ui.pay.bank", "Building2"},
      {"ccard", "ui.pay.card", "CreditCard"},
      {"voucherin", "ui.pay.voucher", "Ticket"},
      {"points", "ui.pay.points", "Coins"},
      {"coupon", "ui.pay.coupon", "Percent"},
      {"debt", "ui.pay.debt", "BookOpen"},
      {"discount", "ui.pay.discountbtn", "Tag"},
      {"split", "ui.pay.split", "Split"},
      {"refund", "ui.pay.refund", "RotateCcw"},
      {"free", "ui.pay.free", "Gift"},
      {"delivery", "ui.pay.delivery", "Bike"},
      {"parcel", "ui.pay.parcel", "Package"}
  };

  // Always shown - no setting hides them.
  public static final Set<String> ALWAYS = new HashSet<>(
      Arrays.asList("cash", "easypay", "bank", "ccard"));

  // Shown unless pay.show.<key> turns them off (unset = shown). Delivery and
  // parcel additionally need the delivery module (DuoDeliveriesPanel.on).
  public static final String[] OPTIONAL = {"voucherin", "points", "coupon", "debt",
    "discount", "split", "refund", "free", "delivery", "parcel"
  };

  public static String showKey(String method) {
    // "coupon" gives "pay.show.coupon".
    return "pay.show." + method;
  }

  public static boolean shows(AppView app, String method) {
    // A feature switched off hides its payment methods whatever the settings say; cash has no feature.
    if (!DuoFeatures.allowsPayment(method)) {
      return false;
    }
    // Delivery and parcel additionally need the delivery module
    if (("delivery".equals(method) || "parcel".equals(method))
        && !DuoDeliveriesPanel.on(app)) {
      return false;
    }
    return ALWAYS.contains(method)
        || DuoSettings.flag(app, showKey(method), true);
  }

  // Split and refund leave the panel with an action instead of adding a payment
  private static boolean isAction(String method) {
    // These never become method, because their button goes to act() instead of choose().
    return "split".equals(method) || "refund".equals(method);
  }

  // The fee ways: auto, no fee, or a typed amount.
  private final JToggleButton feeAuto = new JToggleButton();
  private final JToggleButton feeFree = new JToggleButton();
  private final JToggleButton feeTyped = new JToggleButton();
  private final JLabel feeNote = new JLabel(" ");

  // The payments that send the order out of the shop
  private static boolean sendsOut(String method) {
    return "delivery".equals(method) || "parcel".equals(method);
  }

  // Percent or flat amount for the discount row
  private final JToggleButton discountPercent = new JToggleButton("%");
  private final JToggleButton discountAmount = new JToggleButton();

  // Full or part debt payment
  private final JToggleButton creditFull = new JToggleButton();
  private final JToggleButton creditPart = new JToggleButton();
  private static final Color GREEN = new Color(0x059669);
  private static final Color GREEN_SOFT = new Color(0xECFDF5);
  private final AppView app;
  private final double total;
  private final List<PaymentInfo> done = new ArrayList<>();
  private String method = "cash";
  private Result result;
  private final JLabel due = new JLabel();
  private final JPanel paidList = new JPanel();
  /**
   * Indexed like METHODS. An entry stays null when shows() hides that method, so every lookup by
   * index checks for null first.
   */
  private final JToggleButton[] methodButtons = new JToggleButton[DuoPayPanel.METHODS.length];
  private final JPanel extra = new JPanel(new BorderLayout());
  private final JTextField voucherNo = new JTextField();
  private final JLabel voucherInfo = new JLabel();
  private double voucherLeft = -1;
  private final JLabel amountCaption = new JLabel();
  private final JTextField amount = new JTextField();
  // The processor fee, as a cash amount or a percent - shown for the payments
  // that carry a fee (PaymentFees.FEE_KINDS).
  private final JTextField feeCash = new JTextField();
  private final JTextField feePercent = new JTextField();
  private final JPanel feeRow = new JPanel(new GridLayout(1, 2, 10, 0));
  private boolean feeClearing;
  private JTextField target = amount;
  private final JPanel keypad = new JPanel(new GridLayout(4, 3, 6, 6));
  private final JLabel changeCaption = new JLabel();
  private final JLabel change = new JLabel();
  private final JPanel changeRow;
  private boolean print;
  // The sale date - defaults to today, changeable via the date row. Old dates
  // are accepted; future dates refused.
  private LocalDate day = LocalDate.now();
  private final JButton dayButton = new JButton();

  private DuoPayPanel(Window owner, AppView app, double total, CustomerInfoExt customer,
      boolean print, boolean cardTerminal, int vouchersBought) {
    super(owner, AppLocal.getIntString("ui.pay"), ModalityType.APPLICATION_MODAL);
    this.app = app;
    this.vouchersBought = vouchersBought;
    // The customer's points, read once here and valued in money.
    this.pointValue = DuoSettings.number(app, "points.value", 1) > 0
        ? DuoSettings.number(app, "points.value", 1) : 1;
    // Read once at opening. Points spent in this panel are subtracted through pointsUsed(), not by
    // reading the balance again.
    this.pointsHeld = customer == null ? 0
        : DuoLoyalty.points(app, customer.getId()) * pointValue;
    this.total = total;
    this.customer = customer;
    this.print = print;
    this.cardTerminal = cardTerminal;
    setUndecorated(true); // no OS chrome - rounded below

    JPanel root = new JPanel() {
      @Override
      protected void paintComponent(java.awt.Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24);
        g2.setColor(DuoTheme.LINE);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24);
        g2.dispose();
      }
    };
    // Not opaque, so only the rounded rectangle painted above is filled.
    root.setOpaque(false);
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

    JLabel title = new JLabel(AppLocal.getIntString("ui.pay"),
        DuoIcons.get("CreditCard", 18, DuoTheme.PRIMARY), SwingConstants.LEFT);
    title.setFont(DuoTheme.font(Font.BOLD, 16));
    title.setIconTextGap(8);
    due.setFont(DuoTheme.font(Font.BOLD, 20));
    due.setForeground(DuoTheme.PRIMARY);
    JPanel top = new JPanel(new BorderLayout());
    top.setOpaque(false);
    top.add(title, BorderLayout.WEST);
    top.add(due, BorderLayout.EAST);
    put(root, top);

    root.add(Box.createVerticalStrut(8));
    put(root, dayRow()); // the sale date

    // Vouchers sold in this sale are issued to the customer - without one the
    // note warns in red.
    if (vouchersBought > 0) {
      // The "<html>" prefix makes the JLabel render its text as HTML.
      JLabel note = new JLabel("<html>"
          + MessageFormat.format(AppLocal.getIntString(
          customer == null ? "ui.pay.vouchernocustomer" : "ui.pay.voucherfor"),
          vouchersBought, customer == null ? "" : customer.getName()) + "</html>",
          DuoIcons.get("Ticket", 15, customer == null ? DuoTheme.DANGER : DuoTheme.PRIMARY),
          SwingConstants.LEFT);
      note.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
      note.setForeground(customer == null ? DuoTheme.DANGER : DuoTheme.PRIMARY);
      note.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
      put(root, note);
    }

    paidList.setOpaque(false);
    paidList.setLayout(new BoxLayout(paidList, BoxLayout.Y_AXIS));
    put(root, paidList);

    root.add(Box.createVerticalStrut(12));

    // The print toggle - right above the payment methods.
    put(root, printCard());

    root.add(Box.createVerticalStrut(12));

    // Four buttons a row, with as many rows as the shown methods need.
    JPanel methods = new JPanel(new GridLayout(0, 4, 8, 8));
    methods.setOpaque(false);
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < METHODS.length; i++) {
      String[] m = METHODS[i];
      if (!shows(app, m[0])) {
        continue; // hidden methods get no button
      }
      JToggleButton b = new JToggleButton(AppLocal.getIntString(m[1]));
      b.setFont(DuoTheme.font(Font.BOLD, 12.5f));
      b.setMargin(new Insets(4, 2, 4, 2));
      b.setVerticalTextPosition(SwingConstants.BOTTOM);
      b.setHorizontalTextPosition(SwingConstants.CENTER);
      b.setIconTextGap(4);
      b.setFocusable(false);
      b.setBackground(new Color(0xF1F5F9));
      b.setBorderPainted(false);
      b.putClientProperty("JButton.arc", 14);
      b.setPreferredSize(new Dimension(90, 58));
      b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // Restyles on every selection change, including the deselection caused by another button in
      // the group.
      b.addItemListener(e -> styleMethod(b, m[2]));
      b.addActionListener(e -> {
        // The action methods leave at once; the others select the method
        if (isAction(m[0])) {
          act(m[0]);
        } else {
          choose(m[0]);
        }
      });
      group.add(b);
      methods.add(b);
      methodButtons[i] = b;
      styleMethod(b, m[2]);
    }
    put(root, methods);

    root.add(Box.createVerticalStrut(12));

    extra.setOpaque(false);
    put(root, extra);

    amountCaption.setFont(DuoTheme.font(Font.PLAIN, 13));
    amountCaption.setForeground(DuoTheme.MUTED);
    put(root, amountCaption);
    root.add(Box.createVerticalStrut(6));

    amount.setFont(DuoTheme.font(Font.BOLD, 22));
    amount.setHorizontalAlignment(SwingConstants.CENTER);
    amount.setPreferredSize(new Dimension(100, 54));
    amount.putClientProperty("JComponent.roundRect", true);
    // The keypad toggle is the field's trailing button (FlatLaf), so it cannot collide
    // with whatever icon a method puts in the leading position
    amount.putClientProperty("JTextField.trailingComponent", keypadButton());
    amount.getDocument().addDocumentListener(DuoUi.onChange(this::refresh));
    // Enter in the amount runs the same finish() as the Done button.
    amount.addActionListener(e -> finish());

    voucherNo.getDocument().addDocumentListener(DuoUi.onChange(this::lookupVoucher));
    couponNo.getDocument().addDocumentListener(DuoUi.onChange(this::lookupCoupon));
    // Enter in the coupon code runs finish(), which reads the coupon again before paying.
    couponNo.addActionListener(e -> finish());
    // The voucher is looked up as its code is typed; Enter moves on to the amount.
    voucherNo.addActionListener(e -> amount.requestFocusInWindow());
    put(root, amount);

    // The processor fee row - shown only for the payments that take a fee.
    feeRow.setOpaque(false);
    feeRow.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    feeRow.add(feeBox(feeCash, AppLocal.getIntString("ui.pay.feecash")));
    feeRow.add(feeBox(feePercent, AppLocal.getIntString("ui.pay.feepercent")));
    // Mutually exclusive: typing one clears the other.
    feeCash.getDocument().addDocumentListener(DuoUi.onChange(() -> feeTyped(feeCash, feePercent)));
    feePercent.getDocument().addDocumentListener(DuoUi.onChange(() -> feeTyped(feePercent, feeCash)));
    put(root, feeRow);
    for (JTextField f : new JTextField[]{amount, feeCash, feePercent}) {
      f.addFocusListener(new java.awt.event.FocusAdapter() {
        @Override
        public void focusGained(java.awt.event.FocusEvent e) {
          // target follows focus, so the keypad types into whichever of these three fields was
          // focused last.
          target = f;
        }
      });
    }

    keypad.setOpaque(false);
    keypad.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    for (String k : new String[]{"7", "8", "9", "4", "5", "6", "1", "2", "3", "00", "0", "C"}) {
      JButton b = new JButton(k);
      b.setFont(DuoTheme.font(Font.BOLD, 17));
      // Not focusable, so a click leaves the caret in the field being typed and target unchanged.
      b.setFocusable(false);
      b.setPreferredSize(new Dimension(60, 42));
      b.addActionListener(e -> {
        if ("C".equals(k)) {
          target.setText("");
        } else {
          // "00" appends two zeros. C empties only the target field.
          target.setText(target.getText() + k);
        }
      });
      keypad.add(b);
    }
    keypad.setVisible(false);
    put(root, keypad);

    root.add(Box.createVerticalStrut(10));

    changeRow = new JPanel(new BorderLayout()) {
      @Override
      protected void paintComponent(java.awt.Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground());
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.dispose();
      }
    };
    changeRow.setOpaque(false);
    changeRow.setPreferredSize(new Dimension(100, 46));
    changeRow.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
    changeCaption.setFont(DuoTheme.font(Font.BOLD, 14));
    change.setFont(DuoTheme.font(Font.BOLD, 15));
    changeRow.add(changeCaption, BorderLayout.WEST);
    changeRow.add(change, BorderLayout.EAST);
    put(root, changeRow);

    root.add(Box.createVerticalStrut(12));

    JButton cancel = new JButton(AppLocal.getIntString("ui.cancel"));
    cancel.setFont(DuoTheme.font(Font.PLAIN, 15));
    cancel.setBackground(new Color(0xF1F5F9));
    cancel.setBorderPainted(false);
    cancel.setFocusable(false);
    cancel.putClientProperty("JButton.arc", 14);
    // Leaves result null, so show() returns null.
    cancel.addActionListener(e -> dispose());

    JButton finish = new JButton(AppLocal.getIntString("ui.pay.done"),
        DuoIcons.get("CircleCheck", 18, new Color(0x047857)));
    finish.setFont(DuoTheme.font(Font.BOLD, 16));
    finish.setForeground(new Color(0x047857));
    finish.setBackground(new Color(0xD1FAE5));
    // Pin the colours of every state in the FlatLaf style
    finish.putClientProperty("FlatLaf.style",
        "background: #D1FAE5; foreground: #047857; " +
        "hoverBackground: #A7F3D0; pressedBackground: #6EE7B7; " +
        "focusedBackground: #A7F3D0");
    finish.setBorderPainted(false);
    finish.setFocusable(false);
    finish.putClientProperty("JButton.arc", 14);
    finish.addActionListener(e -> finish());

    JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
    buttons.setOpaque(false);
    buttons.setPreferredSize(new Dimension(100, 50));
    buttons.add(cancel);
    buttons.add(finish);
    put(root, buttons);

    setContentPane(root);
    // Keep the undecorated window's shape rounded at every size
    addComponentListener(new java.awt.event.ComponentAdapter() {
      @Override
      public void componentResized(java.awt.event.ComponentEvent e) {
        // Clips the undecorated window to the same 24-pixel arc that root paints. It is set again
        // on every resize because the shape does not follow the size.
        setShape(new java.awt.geom.RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 24, 24));
      }
    });
    // Escape closes without a result, so show() returns null, just as Cancel does.
    getRootPane().registerKeyboardAction(e -> dispose(),
        KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // The shop's default method - only a shown one that takes a payment;
    // otherwise the first button.
    String first = DuoSettings.get(app, "pay.default", "cash");
    // Index 0 (cash) is kept when the setting names an unknown, hidden or excluded method.
    // Discount, send-outs and actions close the panel instead of taking a payment, so they never
    // open selected.
    int index = 0;
    for (int i = 0; i < METHODS.length; i++) {
      if (METHODS[i][0].equals(first)
          && methodButtons[i] != null
          && !isAction(first)
          && !"discount".equals(first)
          && !sendsOut(first)) {
        index = i;
      }
    }
    // Paying with points can be switched off in the settings
    if (methodButtons[5] != null) {
      methodButtons[5].setEnabled(DuoSettings.flag(app, "points.pay", true));
    }
    // setSelected fires the item listener, which restyles the button, but no action event.
    // choose() is therefore called by hand to build the method's row.
    methodButtons[index].setSelected(true);
    choose(METHODS[index][0]);
  }

  /**
   * The sale-date row: the button on the right opens a calendar; future dates are refused.
   */
  private JComponent dayRow() {
    JLabel caption = new JLabel(AppLocal.getIntString("ui.sale.date"),
        DuoIcons.get("Calendar", 15, DuoTheme.MUTED), SwingConstants.LEFT);
    caption.setFont(DuoTheme.font(Font.PLAIN, 13));
    caption.setForeground(DuoTheme.MUTED);
    caption.setIconTextGap(6);
    dayButton.setFont(DuoTheme.font(Font.BOLD, 13.5f));
    dayButton.setFocusable(false);
    dayButton.setMargin(new Insets(4, 12, 4, 12));
    dayButton.putClientProperty("JButton.arc", 12);
    dayButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    dayButton.addActionListener(e -> DuoUi.calendar(dayButton, day, picked -> {
      // A future day is refused and the previous date kept. Today and past days are accepted.
      if (picked.isAfter(LocalDate.now())) {
        DuoUi.error(this, AppLocal.getIntString("ui.sale.datefuture"));
        return;
      }
      day = picked;
      showDay();
    }));
    showDay();

    JPanel row = new JPanel(new BorderLayout(10, 0));
    row.setOpaque(false);
    row.add(caption, BorderLayout.WEST);
    row.add(dayButton, BorderLayout.EAST);
    return row;
  }

  // Today reads as "today" in the normal colours; any other day is highlighted.
  private void showDay() {
    boolean other = !day.equals(LocalDate.now());
    Color color = other ? new Color(0xC2410C) : DuoTheme.TEXT;
    String text = day.format(DateTimeFormatter.ISO_LOCAL_DATE);
    dayButton.setText(other ? text : AppLocal.getIntString("ui.today") + "  " + text);
    dayButton.setIcon(DuoIcons.get("Calendar", 16, color));
    dayButton.setForeground(color);
    dayButton.setBackground(other ? new Color(0xFFEDD5) : new Color(0xF1F5F9));
  }

  /**
   * Leaves with an action (split or refund) instead of payments. Refused when payments are
   * already on the sale - the current method's button is selected again.
   */
  private void act(String what) {
    // The ButtonGroup has already moved the selection to the action's button. The loop selects the
    // current method's button again; method itself never changed.
    if (!done.isEmpty()) {
      DuoUi.error(this, AppLocal.getIntString("ui.pay.actionfirst"));
      for (int i = 0; i < METHODS.length; i++) {
        if (METHODS[i][0].equals(method) && methodButtons[i] != null) {
          methodButtons[i].setSelected(true);
        }
      }
      return;
    }
    // Leaves with no payments, and the caller acts on what.
    result = new Result(new ArrayList<>(), print, false,
        what, 0, null);
    dispose();
  }

  private static JComponent feeBox(JTextField f, String caption) {
    JLabel l = new JLabel(caption);
    l.setFont(DuoTheme.font(Font.PLAIN, 12));
    l.setForeground(DuoTheme.MUTED);
    f.setFont(DuoTheme.font(Font.BOLD, 15));
    f.setHorizontalAlignment(SwingConstants.RIGHT);
    f.setPreferredSize(new Dimension(100, 38));
    f.putClientProperty("JTextField.placeholderText", "0");
    JPanel p = new JPanel(new BorderLayout(0, 4));
    p.setOpaque(false);
    p.add(l, BorderLayout.NORTH);
    p.add(f, BorderLayout.CENTER);
    return p;
  }

  /**
   * The fee fields are mutually exclusive. The clearing of the other field is deferred, so it
   * can never land inside this document's own write.
   */
  private void feeTyped(JTextField typed, JTextField other) {
    if (feeClearing) {
      return; // the echo of our own deferred clear - not a user edit
    }
    // Only a non-blank entry clears the other field. Emptying a field leaves the other one as it
    // is.
    if (!typed.getText().trim().isEmpty() && !other.getText().isEmpty()) {
      feeClearing = true; // clear the other field AFTER these events finish
      // A Document may not be changed from inside its own listener (Swing throws
      // IllegalStateException), so the other field is cleared from the event queue once this
      // notification is over.
      javax.swing.SwingUtilities.invokeLater(() -> {
        // This setText fires the other field's listener while feeClearing is still true, so that
        // call returns at once and never clears this field in turn.
        other.setText(""); // its own events then run with the flag down
        feeClearing = false;
        refresh();
      });
    }
    refresh();
  }

  private static Double number(JTextField f) {
    // "1,250" reads as 1250 and "3%" as 3. A blank or unparseable field gives null.
    String v = f.getText().trim().replace(",", "").replace("%", "");
    if (v.isEmpty()) {
      return null;
    }
    try {
      return Double.valueOf(v);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private boolean takesFee() {
    return PaymentFees.FEE_KINDS.contains(method);
  }

  /**
   * The fee a payment part of this size carries.
   */
  private double fee(double part) {
    // Methods outside PaymentFees.FEE_KINDS carry no fee, whatever the fee fields hold.
    return takesFee() ? PaymentFees.extra(part, number(feeCash), number(feePercent)) : 0;
  }

  private final CustomerInfoExt customer;
  private final boolean cardTerminal;
  private final JLabel couponInfo = new JLabel();
  // The coupon looked up, and what it is worth on this sale (-1 until found).
  private Object[] coupon;
  private final JTextField couponNo = new JTextField();
  private double couponValue = -1;
  private final double pointsHeld;
  private final double pointValue;
  // Vouchers bought in this sale.
  private final int vouchersBought;

  private static void put(JPanel root, JComponent c) {
    // Every child gets the same alignment, since BoxLayout offsets children whose alignments
    // differ.
    c.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The height is pinned to the preferred height so the vertical BoxLayout never stretches a
    // row. The width is unbounded so each row fills the panel.
    c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
    root.add(c);
  }

  /**
   * Opens the panel over the cart and returns the result, or null if cancelled.
   */
  public static Result show(Component cart, AppView app, double total, CustomerInfoExt customer,
      boolean print, boolean cardTerminal, int vouchersBought) {
    return show(cart, app, total, customer, print, cardTerminal, vouchersBought, 0);
  }

  /**
   * As above; {@code credit} is put on the customer's account as a debt payment straight away.
   */
  public static Result show(Component cart, AppView app, double total, CustomerInfoExt customer,
      boolean print, boolean cardTerminal, int vouchersBought, double credit) {
    return show(cart, app, total, customer, print, cardTerminal, vouchersBought, credit, null);
  }

  /**
   * As above, opened on the sale's own date; a future date is ignored.
   */
  public static Result show(Component cart, AppView app, double total, CustomerInfoExt customer,
      boolean print, boolean cardTerminal, int vouchersBought, double credit, LocalDate saleDay) {
    DuoPayPanel p = new DuoPayPanel(SwingUtilities.getWindowAncestor(cart), app, total, customer,
        print, cardTerminal, vouchersBought);
    // A future saleDay is ignored and the panel stays on today.
    if (saleDay != null && !saleDay.isAfter(LocalDate.now())) {
      p.day = saleDay; // the caption names it - the result carries the same date
      p.showDay();
    }
    p.place(cart);
    // Any credit becomes the first paid line before the cashier sees the panel.
    p.applyCredit(credit);
    p.amount.requestFocusInWindow();
    p.setVisible(true); // modal - returns when the panel closes
    if (p.result != null) {
      // Set only on a result. A cancelled panel returns null, and a returned date is never in the
      // future.
      p.result.day = p.day;
    }
    return p.result;
  }

  private void applyCredit(double credit) {
    // 0.004 tolerance where money is compared - the double round-trip leaves
    // cents-scale drift that must not refuse a settled sale
    double part = Math.min(credit, remaining());
    if (part <= 0.004) {
      return;
    }
    if (customer == null) {
      DuoUi.error(this, AppLocal.getIntString("ui.pay.creditnocustomer"));
      return;
    }
    double owed = nz(customer.getAccdebt());
    // Only the saved balance counts here, since the panel has just been built and done is still
    // empty. Balance 90 and limit 100 let a credit of up to 10.00 through.
    if (owed + part > nz(customer.getMaxdebt()) + 0.004) {
      DuoUi.error(this, java.text.MessageFormat.format(
          AppLocal.getIntString("ui.pay.overlimit"),
          money(nz(customer.getMaxdebt())), money(owed)));
      return;
    }
    done.add(new PaymentInfoTicket(part, "debt"));
    refresh();
    fit();
  }

  // Sized by the content, at most the cart's height, and anchored to the bottom of the cart
  private void place(Component cart) {
    // pack() runs first so getPreferredSize() reflects the built content. The panel keeps 8 pixels
    // from the cart's sides and bottom, and is cut to the cart's height less 16 when taller.
    pack(); // lays the content out, for the fitting height below
    Point at = cart.getLocationOnScreen();
    int w = cart.getWidth() - 16;
    int h = Math.min(getPreferredSize().height, cart.getHeight() - 16);
    setSize(w, h);
    setLocation(at.x + 8, at.y + cart.getHeight() - h - 8);
  }

  /**
   * The panel is anchored by its bottom edge, so growing it moves only the top.
   */
  private void fit() {
    // Before the panel is showing this does nothing; place() gives the opening size.
    if (isShowing()) {
      java.awt.Rectangle old = getBounds();
      int h = getContentPane().getPreferredSize().height;
      // Keeps the bottom edge and moves only the top. Old y 100, height 400 and new height 460
      // give y 40, with the bottom staying at 500.
      setBounds(old.x, old.y + old.height - h, old.width, h);
      validate();
    }
  }

  // Toggles the keypad open and closed.
  private JButton keypadButton() {
    JButton b = new JButton(DuoIcons.get("Calculator", 18, DuoTheme.MUTED));
    b.setBorderPainted(false);
    b.setContentAreaFilled(false);
    b.setFocusable(false);
    b.setToolTipText(AppLocal.getIntString("ui.keypad"));
    b.addActionListener(e -> {
      keypad.setVisible(!keypad.isVisible());
      // The maximum height is set again for the keypad's new state before fit() resizes the
      // window.
      keypad.setMaximumSize(new Dimension(Integer.MAX_VALUE, keypad.getPreferredSize().height));
      fit();
    });
    return b;
  }

  // The print card - a click anywhere on it flips the switch.
  private JComponent printCard() {
    JPanel card = new JPanel(new BorderLayout(12, 0)) {
      @Override
      protected void paintComponent(java.awt.Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(0xF8FAFC));
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.setColor(DuoTheme.LINE);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.dispose();
      }
    };
    card.setOpaque(false);
    card.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
    card.add(new JLabel(DuoIcons.get("Printer", 18, DuoTheme.PRIMARY)), BorderLayout.WEST);
    JLabel t1 = new JLabel(AppLocal.getIntString("ui.pay.print"));
    t1.setFont(DuoTheme.font(Font.BOLD, 14));
    JLabel t2 = new JLabel(AppLocal.getIntString("ui.pay.printhint"));
    t2.setFont(DuoTheme.font(Font.PLAIN, 12));
    t2.setForeground(DuoTheme.MUTED);
    JPanel texts = new JPanel(new GridLayout(2, 1, 0, 1));
    texts.setOpaque(false);
    texts.add(t1);
    texts.add(t2);
    card.add(texts, BorderLayout.CENTER);

    JComponent sw = new JComponent() {
      @Override
      protected void paintComponent(java.awt.Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The 44 by 24 track is centred vertically. The 20-pixel knob sits at x 22 when on and x 2
        // when off, 2 pixels inside either end.
        int y = (getHeight() - 24) / 2;
        g2.setColor(print ? DuoTheme.PRIMARY : new Color(0xCBD5E1));
        g2.fillRoundRect(0, y, 44, 24, 24, 24);
        g2.setColor(Color.WHITE);
        g2.fillOval(print ? 22 : 2, y + 2, 20, 20);
        g2.dispose();
      }
    };
    sw.setPreferredSize(new Dimension(44, 28));
    sw.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    java.awt.event.MouseAdapter toggle = new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent e) {
        // Every Result is built with the print flag as it stands at closing.
        print = !print;
        sw.repaint();
      }
    };
    card.addMouseListener(toggle);
    JPanel swHolder = new JPanel(new GridBagLayout());
    swHolder.setOpaque(false);
    swHolder.add(sw);
    card.add(swHolder, BorderLayout.EAST);
    return card;
  }

  private static void styleMethod(JToggleButton b, String icon) {
    boolean on = b.isSelected();
    // The icon takes the label color, switched in lockstep with the text
    b.setIcon(DuoIcons.get(icon, 18, on ? new Color(0x1D4ED8) : DuoTheme.ICON));
    b.setForeground(on ? new Color(0x1D4ED8) : DuoTheme.TEXT);
    b.setBackground(on ? new Color(0xDBEAFE) : new Color(0xF1F5F9));
  }

  private double paid() {
    double sum = 0;
    for (PaymentInfo p : done) {
      sum += p.getApplied();
    }
    return sum;
  }

  private double remaining() {
    // Clamped at zero, so an overpaid sale shows nothing left and never a negative due.
    return Math.max(0, round(total - paid()));
  }

  private static double round(double v) {
    // Rounds to cents: 12.3456 becomes 12.35.
    return Math.round(v * 100) / 100.0;
  }

  private static String money(double v) {
    return Formats.CURRENCY.formatValue(v);
  }

  private Double typed() {
    // Commas are dropped as group separators. An empty field means "pay everything left", so Enter
    // alone settles the rest.
    String s = amount.getText().trim().replace(",", "");
    if (s.isEmpty()) {
      return remaining();
    }
    try {
      return Double.valueOf(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private void choose(String m) {
    method = m;
    extra.removeAll();

    if ("voucherin".equals(m)) {
      voucherNo.setFont(DuoTheme.font(Font.BOLD, 15));
      voucherNo.setPreferredSize(new Dimension(100, 40));
      voucherNo.putClientProperty("JTextField.placeholderText",
          AppLocal.getIntString("ui.pay.voucherno"));
      voucherNo.putClientProperty("JTextField.leadingIcon",
          DuoIcons.get("Ticket", 16, DuoTheme.MUTED));
      voucherNo.setText("");
      voucherInfo.setText(" ");
      voucherInfo.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
      voucherLeft = -1;
      JPanel box = new JPanel(new BorderLayout(0, 6));
      box.setOpaque(false);
      box.add(voucherNo, BorderLayout.NORTH);
      box.add(voucherInfo, BorderLayout.CENTER);
      extra.add(box, BorderLayout.CENTER);
      extra.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
      // The lookup fills the amount once the code is read.
    } else if ("coupon".equals(m)) {
      couponNo.setFont(DuoTheme.font(Font.BOLD, 15));
      couponNo.setPreferredSize(new Dimension(100, 40));
      couponNo.putClientProperty("JTextField.placeholderText", AppLocal.getIntString("ui.pay.couponno"));
      couponNo.putClientProperty("JTextField.leadingIcon", DuoIcons.get("Percent", 16, DuoTheme.MUTED));
      couponNo.setText("");
      couponInfo.setText(" ");
      couponInfo.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
      coupon = null;
      couponValue = -1;
      JPanel box = new JPanel(new BorderLayout(0, 6));
      box.setOpaque(false);
      box.add(couponNo, BorderLayout.NORTH);
      box.add(couponInfo, BorderLayout.CENTER);
      extra.add(box, BorderLayout.CENTER);
      extra.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    } else if ("points".equals(m)) {
      JLabel held = new JLabel(customer == null
          ? AppLocal.getIntString("ui.pay.nocustomer")
          : MessageFormat.format(AppLocal.getIntString("ui.pay.pointsheld"),
              customer.getName(), DuoUi.number((pointsHeld - pointsUsed()) / pointValue)),
          DuoIcons.get("Coins", 15, customer == null ? DuoTheme.DANGER : DuoTheme.PRIMARY),
          SwingConstants.LEFT);
      held.setFont(DuoTheme.font(Font.PLAIN, 13));
      held.setForeground(customer == null ? DuoTheme.DANGER : DuoTheme.PRIMARY);
      extra.add(held, BorderLayout.CENTER);
      extra.setBorder(BorderFactory.createEmptyBorder(0, 2, 10, 0));
    } else if ("debt".equals(m)) {
      // Charges the customer's account - the line shows the balance and the
      // limit, so the amount is never typed in the dark.
      JLabel who = new JLabel(customer == null
          ? AppLocal.getIntString("ui.pay.nocustomer")
          : customer.getName() + "  ·  " + AppLocal.getIntString("ui.customers.balance") + " "
              + money(nz(customer.getAccdebt()))
              + "  ·  " + AppLocal.getIntString("ui.pay.limit") + " "
              + money(nz(customer.getMaxdebt())),
          DuoIcons.get("User", 15, customer == null ? DuoTheme.DANGER : DuoTheme.MUTED),
          SwingConstants.LEFT);
      who.setFont(DuoTheme.font(Font.PLAIN, 13));
      who.setForeground(customer == null ? DuoTheme.DANGER : DuoTheme.MUTED);
      extra.add(who, BorderLayout.NORTH);

      // The size of the payment - all that is left, or a typed part.
      creditFull.setText(AppLocal.getIntString("ui.credit.full"));
      creditPart.setText(AppLocal.getIntString("ui.credit.part"));
      ButtonGroup ckind = new ButtonGroup();
      JPanel ckinds = new JPanel(new GridLayout(1, 2, 8, 0));
      ckinds.setOpaque(false);
      for (JToggleButton k : new JToggleButton[]{creditFull, creditPart}) {
        // choose() runs on every pick and these toggle buttons are reused fields. A listener is
        // attached only on the first pick; without the check each pick would add another and one
        // click would run them all.
        if (k.getActionListeners().length == 0) {
          k.addActionListener(e -> creditKindChanged());
        }
        k.setFont(DuoTheme.font(Font.BOLD, 14));
        k.setFocusable(false);
        k.setPreferredSize(new Dimension(100, 38));
        k.putClientProperty("JButton.arc", 12);
        ckind.add(k);
        ckinds.add(k);
      }
      if (!creditPart.isSelected()) {
        creditFull.setSelected(true);
      }
      JPanel ckWrap = new JPanel(new BorderLayout());
      ckWrap.setOpaque(false);
      ckWrap.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
      ckWrap.add(ckinds, BorderLayout.CENTER);
      extra.add(ckWrap, BorderLayout.CENTER);
      extra.setBorder(BorderFactory.createEmptyBorder(0, 2, 10, 0));
    } else if ("discount".equals(m)) {
      // The discount is either a percentage of the sale or a flat amount
      // off it - the amount field takes whichever this row says.
      ButtonGroup kind = new ButtonGroup();
      discountAmount.setText(AppLocal.getIntString("ui.discount.amount"));
      JPanel kinds = new JPanel(new GridLayout(1, 2, 8, 0));
      kinds.setOpaque(false);
      for (JToggleButton k : new JToggleButton[]{discountPercent, discountAmount}) {
        // Attached on the first pick only, as for the debt row.
        if (k.getActionListeners().length == 0) {
          k.addActionListener(e -> {
            refresh();
            amount.requestFocusInWindow();
          });
        }
        k.setFont(DuoTheme.font(Font.BOLD, 14));
        k.setFocusable(false);
        k.setPreferredSize(new Dimension(100, 38));
        k.putClientProperty("JButton.arc", 12);
        kind.add(k);
        kinds.add(k);
      }
      if (!discountAmount.isSelected()) {
        discountPercent.setSelected(true); // percent is the default
      }
      extra.add(kinds, BorderLayout.CENTER);
      extra.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    } else if (sendsOut(m)) {
      // The send-out row: auto fee, no fee, or a typed fee.
      boolean delivery = true;
      feeAuto.setText(AppLocal.getIntString("ui.dlv.feeauto"));
      feeFree.setText(AppLocal.getIntString("ui.dlv.feefree"));
      feeTyped.setText(AppLocal.getIntString("ui.dlv.feetyped"));
      ButtonGroup kind = new ButtonGroup();
      JPanel kinds = new JPanel(new GridLayout(1, delivery ? 3 : 2, 8, 0));
      kinds.setOpaque(false);
      for (JToggleButton k : delivery
          ? new JToggleButton[]{feeAuto, feeFree, feeTyped}
          : new JToggleButton[]{feeFree, feeTyped}) {
        // Attached on the first pick only, as for the debt row.
        if (k.getActionListeners().length == 0) {
          // {@code k} is the button clicked - auto and free leave at once,
          // typed waits for the amount
          k.addActionListener(e -> feeChosen(k));
        }
        k.setFont(DuoTheme.font(Font.BOLD, 14));
        k.setFocusable(false);
        k.setPreferredSize(new Dimension(100, 38));
        k.putClientProperty("JButton.arc", 12);
        kind.add(k);
        kinds.add(k);
      }
      // With nothing selected, feeKindChanged() disables the amount field and Done sends the order
      // out with the auto fee.
      kind.clearSelection(); // the way is asked, not presumed
      feeNote.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
      feeNote.setForeground(DuoTheme.MUTED);
      JPanel box = new JPanel(new BorderLayout(0, 6));
      box.setOpaque(false);
      box.add(kinds, BorderLayout.NORTH);
      box.add(feeNote, BorderLayout.CENTER);
      extra.add(box, BorderLayout.CENTER);
      extra.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    } else {
      extra.setBorder(null);
    }
    // Re-pinned for the new row. put() fixed the height when the panel was built.
    extra.setMaximumSize(new Dimension(Integer.MAX_VALUE, extra.getPreferredSize().height));

    amountCaption.setText(AppLocal.getIntString(
        "cash".equals(m) ? "ui.pay.received"
        : "points".equals(m) ? "ui.pay.pointsuse"
        : "discount".equals(m) ? "ui.pay.discountvalue"
        : "delivery".equals(m) ? "ui.dlv.fee"
        : "parcel".equals(m) ? "ui.parcel.fee"
        : "ui.pay.amount"));
    // Settings can auto-fill the amount with what is left to pay. Off by default.
    amount.setText("");
    if (DuoSettings.flag(app, "pay.autofill", false)
        && !"coupon".equals(m) && !"voucherin".equals(m) && !"discount".equals(m)
        && !sendsOut(m)) {
      // For points the autofill is also capped at the money value of the points still unused.
      amount.setText(DuoUi.number("points".equals(m)
          ? Math.min(remaining(), Math.max(0, pointsHeld - pointsUsed())) : remaining()));
    }
    // Coupons pay their looked-up value, so the amount is shown but cannot be typed.
    amount.setEditable(!"coupon".equals(m));
    // Re-enabled on every pick because the send-out rows disable the field. feeKindChanged() below
    // may disable it again, so this line must come first.
    amount.setEnabled(true);
    if (sendsOut(m)) {
      feeKindChanged(); // apply the row's initial state
    }
    if ("debt".equals(m)) {
      // With "full" selected this replaces any autofill with all that is left and locks the field.
      creditKindChanged();
    }
    // Fees start blank on every pick - a processor rate belongs to the
    // method chosen, not to the previous one clicked
    feeCash.setText("");
    feePercent.setText("");
    feeRow.setVisible(PaymentFees.FEE_KINDS.contains(m));
    // The keypad goes back to the amount field, since the fee fields may now be hidden.
    target = amount;
    refresh();
    // Anchored at the bottom edge - growing moves the top
    fit();
    if ("voucherin".equals(m)) {
      voucherNo.requestFocusInWindow();
    } else if ("coupon".equals(m)) {
      couponNo.requestFocusInWindow();
    } else {
      amount.requestFocusInWindow();
    }
  }

  // Full fills in all that is left and locks the field; part clears it for typing.
  private void creditKindChanged() {
    // The listeners stay attached after the debt row is left. This guard keeps them from touching
    // the amount field under another method.
    if (!"debt".equals(method)) {
      return;
    }
    boolean full = creditFull.isSelected();
    amount.setText(full ? DuoUi.number(remaining()) : "");
    amount.setEditable(!full);
    if (!full) {
      amount.requestFocusInWindow();
    }
  }

  /**
   * Money already paid in points in this sale. It is subtracted from pointsHeld to get what points
   * can still pay.
   */
  private double pointsUsed() {
    double sum = 0;
    for (PaymentInfo d : done) {
      if ("points".equals(d.getName())) {
        sum += d.getApplied();
      }
    }
    return sum;
  }

  private void lookupVoucher() {
    String no = voucherNo.getText().trim();
    // Reset first, so every early return leaves the voucher unusable.
    voucherLeft = -1;
    if (no.isEmpty()) {
      voucherInfo.setText(" ");
      return;
    }
    // As read here, v[0] is the balance, v[1] the holder's name (null shows the walk-in label),
    // v[2] the status and v[3] an optional expiry.
    Object[] v = DuoLoyalty.voucher(app, no);
    // Only an active voucher with value left can pay
    if (v == null || !"A".equals(String.valueOf(v[2]).trim()) || v[0] == null
        || ((Number) v[0]).doubleValue() <= 0.004) {
      voucherInfo.setText(AppLocal.getIntString(v == null ? "ui.pay.vouchernone" : "ui.pay.voucherdone"));
      voucherInfo.setForeground(DuoTheme.DANGER);
      return;
    }
    // A voucher past its expiry date is not spendable, whatever value it still holds.
    if (v.length > 3 && v[3] instanceof java.util.Date
        && ((java.util.Date) v[3]).before(new java.util.Date())) {
      voucherInfo.setText(AppLocal.getIntString("ui.voucher.expired"));
      voucherInfo.setForeground(DuoTheme.DANGER);
      return;
    }
    voucherLeft = ((Number) v[0]).doubleValue();
    voucherInfo.setText(MessageFormat.format(AppLocal.getIntString("ui.pay.voucherok"),
        money(voucherLeft), v[1] == null ? AppLocal.getIntString("ui.walkin") : String.valueOf(v[1])));
    voucherInfo.setForeground(GREEN);
    // As much of what is left as the voucher covers.
    amount.setText(DuoUi.number(Math.min(voucherLeft, remaining())));
  }

  // A flat fee applies at once (the panel closes) - the typed way lets the
  // cashier enter it first.
  private void feeChosen(JToggleButton k) {
    // The typed way only enables the amount field. The panel stays open until Done.
    if (k == feeTyped) {
      feeKindChanged();
      return;
    }
    if (!done.isEmpty()) {
      // Closing now would lose the payments taken - finish them first
      DuoUi.error(this, AppLocal.getIntString("ui.pay.actionfirst"));
      return;
    }
    // No payments - the order leaves with the chosen fee kind.
    result = new Result(new ArrayList<>(), print, false, method,
        k == feeFree ? 1 : 0, "");
    dispose();
  }

  private void feeKindChanged() {
    boolean typedFee = feeTyped.isSelected();
    amount.setEnabled(typedFee);
    if (!typedFee) {
      amount.setText("");
    }
    amount.putClientProperty("JTextField.placeholderText",
        typedFee ? AppLocal.getIntString("ui.dlv.fee")
        : feeFree.isSelected() ? AppLocal.getIntString("ui.dlv.feefree")
        : AppLocal.getIntString("ui.dlv.feeauto"));
    // A note on how the chosen send-out is handled.
    feeNote.setText(AppLocal.getIntString("parcel".equals(method)
        ? "ui.pay.parcelnote" : "ui.pay.deliverynote"));
    // The caret goes where the cashier types the fee
    if (typedFee) {
      amount.requestFocusInWindow();
    }
    amount.repaint();
  }

  private void lookupCoupon() {
    String no = couponNo.getText().trim();
    // Cleared before every read, so a lookup that stops at any step leaves nothing that finish()
    // could pay with.
    coupon = null;
    couponValue = -1;
    if (no.isEmpty()) {
      couponInfo.setText(" ");
      amount.setText("");
      return;
    }
    Object[] c;
    try {
      c = com.brivaro.pos.ui.DuoCoupons.find(app, no);
    } catch (java.sql.SQLException e) {
      // A coupon read that fails is not a coupon that is absent - the cashier must not conclude
      // the code was mistyped when the table was unreachable
      couponInfo.setText(e.getMessage());
      couponInfo.setForeground(DuoTheme.DANGER);
      return;
    }
    // Judged against the whole sale total, not against what is left.
    String problem = com.brivaro.pos.ui.DuoCoupons.problem(c, total);
    if (problem != null) {
      // Only the minimum-total message takes an argument, the amount read from c[5].
      couponInfo.setText(c != null && "ui.coupon.mintotal".equals(problem)
          ? java.text.MessageFormat.format(AppLocal.getIntString(problem),
          money(com.brivaro.pos.ui.DuoDb.d(c[5]))) : AppLocal.getIntString(problem));
      couponInfo.setForeground(DuoTheme.DANGER);
      amount.setText("");
      return;
    }
    coupon = c;
    // Valued on the whole total, then capped by what is left both here and when paid.
    couponValue = com.brivaro.pos.ui.DuoCoupons.value(c, total);
    couponInfo.setText(java.text.MessageFormat.format(AppLocal.getIntString("ui.pay.couponok"),
        com.brivaro.pos.ui.DuoDb.s(c[2]), com.brivaro.pos.ui.DuoCoupons.describe(c),
        money(Math.min(couponValue, remaining()))));
    couponInfo.setForeground(GREEN);
    amount.setText(DuoUi.number(Math.min(couponValue, remaining())));
  }

  private static double nz(Double v) {
    return v == null ? 0 : v;
  }

  private void refresh() {
    double left = remaining();
    due.setText(money(left));
    boolean discounting = "discount".equals(method);
    // The prompt shows what is left, or the discount's unit; the send-out
    // rows keep the fee prompt their own row sets
    if (!sendsOut(method)) {
      amount.putClientProperty("JTextField.placeholderText",
          !discounting ? money(left)
          : discountAmount.isSelected() ? AppLocal.getIntString("ui.discount.amount") : "%");
    }
    // The change figure means nothing on the discount and send-out rows
    changeRow.setVisible(!discounting && !sendsOut(method));

    paidList.removeAll();
    for (int i = 0; i < done.size(); i++) {
      PaymentInfo p = done.get(i);
      final int index = i;
      JPanel row = new JPanel(new BorderLayout());
      row.setOpaque(false);
      row.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
      // The fee is named on the paid line, so what was charged is visible
      String feeText = p instanceof PaymentInfoFee && ((PaymentInfoFee) p).getFee() > 0
          ? "  (" + AppLocal.getIntString("ui.pay.fee") + " "
          + money(((PaymentInfoFee) p).getFee()) + ")"
          : "";
      JLabel l = new JLabel(AppLocal.getIntString("transpayment." + p.getName())
          + "   " + money(p.getTotal()) + feeText,
          DuoIcons.get("CircleCheck", 14, GREEN), SwingConstants.LEFT);
      l.setFont(DuoTheme.font(Font.PLAIN, 13));
      row.add(l, BorderLayout.WEST);
      JButton x = new JButton(DuoIcons.get("X", 13, DuoTheme.MUTED));
      x.setBorderPainted(false);
      x.setContentAreaFilled(false);
      x.setFocusable(false);
      // The index is fixed when the row is built. refresh() rebuilds every row after each removal,
      // so the captured index always matches the payment's place in done.
      x.addActionListener(e -> {
        done.remove(index);
        refresh();
        fit();
      });
      row.add(x, BorderLayout.EAST);
      paidList.add(row);
    }
    // Re-pinned to the new number of paid rows.
    paidList.setMaximumSize(new Dimension(Integer.MAX_VALUE, paidList.getPreferredSize().height));

    Double v = typed();
    boolean cash = "cash".equals(method);
    // There are three states. Cash that covers what is left shows change: 30 left and 50 typed
    // give 20.00. A fee-taking method with a fee above zero shows the fee and the part plus fee,
    // with the part capped at what is left. Anything else shows what would still be left: 30 left
    // and 10 typed give 20.00.
    if (v != null && cash && v >= left) {
      changeCaption.setText(AppLocal.getIntString("ui.pay.change"));
      change.setText(money(round(v - left)));
      changeCaption.setForeground(GREEN);
      change.setForeground(GREEN);
      changeRow.setBackground(GREEN_SOFT);
    } else if (v != null && takesFee() && fee(Math.min(v.doubleValue(), left)) > 0) {
      // The customer is told what the fee costs and what the total with it is.
      double part = Math.min(v.doubleValue(), left);
      changeCaption.setText(MessageFormat.format(
          AppLocal.getIntString("ui.pay.withfee"), money(fee(part))));
      change.setText(money(round(part + fee(part))));
      changeCaption.setForeground(DuoTheme.PRIMARY);
      change.setForeground(DuoTheme.PRIMARY);
      changeRow.setBackground(DuoUi.BLUE_SOFT);
    } else {
      changeCaption.setText(AppLocal.getIntString("ui.pay.left"));
      change.setText(money(v == null ? left : Math.max(0, round(left - v))));
      changeCaption.setForeground(DuoTheme.PRIMARY);
      change.setForeground(DuoTheme.PRIMARY);
      changeRow.setBackground(DuoUi.BLUE_SOFT);
    }
    paidList.revalidate();
    repaint();
  }

  private void finish() {
    double left = remaining();
    // Once nothing is left, Done closes with the payments taken, whatever method is selected. The
    // discount and send-out paths below are then never reached.
    if (left <= 0.004) {
      close();
      return;
    }
    // Enter in the coupon number must look the code up before it pays - without this a
    // fresh read sails under a stale `coupon` from the previous one
    if ("coupon".equals(method)) {
      lookupCoupon();
    }
    if (sendsOut(method)) {
      if (!done.isEmpty()) {
        // Closing now would lose the payments taken - finish them first
        DuoUi.error(this, AppLocal.getIntString("ui.pay.actionfirst"));
        return;
      }
      // The fee kind: 0 auto, 1 free, 2 typed - a typed fee is carried as
      // text and must parse to zero or more.
      int kind = feeTyped.isSelected() ? 2 : feeFree.isSelected() ? 1 : 0;
      String text = amount.getText().trim();
      // Auto and free pass the text on unchecked. Only a typed fee must parse.
      if (kind == 2) {
        Double fee = DuoDeliveryDialog.parse(text);
        if (fee == null || fee < 0) {
          DuoUi.error(this, AppLocal.getIntString("ui.pay.badamount"));
          return;
        }
      }
      // For a send-out, discountType carries the fee kind and discountValue the typed text.
      result = new Result(new ArrayList<>(), print, false,
          method, kind, text);
      dispose();
      return;
    }

    if ("discount".equals(method)) {
      if (!done.isEmpty()) {
        DuoUi.error(this, AppLocal.getIntString("ui.pay.actionfirst"));
        return;
      }
      // "12.5%" reads as 12.5 and "1,000" as 1000.
      String text = amount.getText().trim().replace(",", "").replace("%", "");
      double d;
      try {
        d = Double.parseDouble(text);
      } catch (NumberFormatException e) {
        d = -1;
      }
      // A discount must be above zero, at most 100 percent, or at most the sale's total
      int kind = discountAmount.isSelected() ? 2 : 1;
      // A percent must be above 0 and at most 100. An amount must be above 0 and at most total +
      // 0.004, so on a 50.00 sale 50.003 passes and 50.01 is refused. Unparseable text becomes -1
      // and reads as a bad amount, not as too much.
      if (d <= 0 || (kind == 1 && d > 100) || (kind == 2 && d > total + 0.004)) {
        DuoUi.error(this, AppLocal.getIntString(d > 0 ? "ui.pay.toomuch" : "ui.pay.badamount"));
        return;
      }
      // The stripped text is returned, so the caller gets the bare number.
      result = new Result(new ArrayList<>(), print, false,
          "discount", kind, text);
      dispose();
      return;
    }

    Double v = typed();
    // An empty field counts as everything left (see typed()). Only unparseable, zero or negative
    // input is refused.
    if (v == null || v <= 0) {
      DuoUi.error(this, AppLocal.getIntString("ui.pay.badamount"));
      return;
    }
    boolean cash = "cash".equals(method);
    // Cash may exceed what is left because the surplus is change. Every other method is capped at
    // what is left, within the 0.004 tolerance.
    if (!cash && v > left + 0.004) {
      DuoUi.error(this, AppLocal.getIntString("ui.pay.toomuch"));
      return;
    }
    // With 37.50 left and 50 typed in cash, the part is 37.50 and 50 is tendered; refresh() shows
    // 12.50 change.
    double part = Math.min(v, left);

    PaymentInfo p;
    switch (method) {
      case "cash" ->
        p = new PaymentInfoCash(part, v);
      case "easypay" ->
        p = new PaymentInfoFee("easypay", part, fee(part));
      case "ccard" -> {
        if (cardTerminal) {
          // The card terminal takes over in the classic window
          result = new Result(new ArrayList<>(), print, true);
          dispose();
          return;
        }
        p = new PaymentInfoFee("ccard", part, fee(part));
      }
      case "bank" ->
        p = new PaymentInfoFee("bank", part, fee(part));
      case "voucherin" -> {
        String no = voucherNo.getText().trim();
        lookupVoucher(); // always fresh - a code changed after its amount was set must not be paid with the old one
        // Every lookup resets voucherLeft to -1 and sets it only for a spendable voucher, so an
        // empty, unknown, spent or expired code stops the payment here.
        if (no.isEmpty() || voucherLeft < 0) {
          DuoUi.error(this, AppLocal.getIntString(
              no.isEmpty() ? "ui.pay.voucherno" : "ui.pay.vouchernone"));
          return;
        }
        // At most one voucher payment per sale.
        for (PaymentInfo d : done) {
          if ("voucherin".equals(d.getName())) {
            DuoUi.error(this, AppLocal.getIntString("ui.pay.onevoucher"));
            return;
          }
        }
        // The part may not exceed the voucher's remaining balance, within 0.004.
        if (part > voucherLeft + 0.004) {
          DuoUi.error(this, MessageFormat.format(
              AppLocal.getIntString("ui.pay.voucherlow"), money(voucherLeft)));
          return;
        }
        p = new PaymentInfoTicket(part, "voucherin", no);
      }
      case "points" -> {
        if (customer == null) {
          DuoUi.error(this, AppLocal.getIntString("ui.pay.nocustomer"));
          return;
        }
        // pointsHeld and pointsUsed() are both money, not points. The error converts back by
        // dividing by pointValue, so 5.00 left at 0.02 a point reads as 250.
        double can = pointsHeld - pointsUsed();
        if (part > can + 0.004) {
          // The cap is shown in points, the way they are earned and read.
          DuoUi.error(this, MessageFormat.format(
              AppLocal.getIntString("ui.pay.pointslow"),
              DuoUi.number(Math.max(0, can) / pointValue)));
          return;
        }
        p = new PaymentInfoTicket(part, "points");
      }
      case "coupon" -> {
        // The coupon was looked up again above; the amount is what it covers.
        String no = couponNo.getText().trim();
        // A failed lookup leaves coupon null, so the message already on the info line (a coupon
        // problem or the read error) is shown again.
        if (no.isEmpty() || coupon == null) {
          DuoUi.error(this, no.isEmpty()
              ? AppLocal.getIntString("ui.pay.couponno") : couponInfo.getText());
          return;
        }
        // At most one coupon per sale.
        for (PaymentInfo d : done) {
          if ("coupon".equals(d.getName())) {
            DuoUi.error(this, AppLocal.getIntString("ui.pay.onecoupon"));
            return;
          }
        }
        // The coupon pays what it is worth, capped at what is left, whatever the amount field
        // shows. The field is read-only for coupons.
        part = Math.min(couponValue, left);
        p = new PaymentInfoTicket(part, "coupon", com.brivaro.pos.ui.DuoDb.s(coupon[1]));
      }
      // Only "debt" reaches here. Split and refund never become the method because their buttons
      // go to act(), and discount and the send-outs have already left finish() above.
      default -> {
        // Debt on the customer's account, within the limit
        if (customer == null) {
          DuoUi.error(this, AppLocal.getIntString("ui.pay.nocustomer"));
          return;
        }
        double owed = nz(customer.getAccdebt());
        // Debt already taken in this sale, including a credit given to show(), counts against the
        // limit. Balance 80, limit 100 and a 15 debt in this sale give owed 95, so at most 5.00
        // more passes.
        for (PaymentInfo d : done) {
          if ("debt".equals(d.getName())) {
            owed += d.getTotal();
          }
        }
        if (owed + part > nz(customer.getMaxdebt()) + 0.004) {
          DuoUi.error(this, MessageFormat.format(
              AppLocal.getIntString("ui.pay.overlimit"),
              money(nz(customer.getMaxdebt())), money(owed)));
          return;
        }
        p = new PaymentInfoTicket(part, "debt");
      }
      case "free" ->
        p = new PaymentInfoFree(part);
    }

    done.add(p);
    if (remaining() <= 0.004) {
      close();
    } else {
      amount.setText("");
      refresh();
      fit();
      amount.requestFocusInWindow();
    }
  }

  private void close() {
    // A copy of done, so the result does not share the panel's list.
    result = new Result(new ArrayList<>(done), print, false);
    dispose();
  }
}
