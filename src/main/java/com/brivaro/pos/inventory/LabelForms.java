/*
 * Builds the two Swing input panels used for printing labels: a shipping form and a food form,
 * plus a shared dropdown picker for text fields and a helper that creates the food-label table.
 * ShipForm fills recipient fields from a customer query, keeps the sender details in AppConfig,
 * and turns its fields into a LabelKinds.Ship. FoodForm gets its product rows from the caller,
 * loads and replaces per-product data in duo_food_label, derives the expiry and lot from the made
 * date and shelf days, and builds a LabelKinds.Food. Each form has a filling flag that silences
 * its listeners while it repopulates its combo or sets fields itself. Callers run load before the
 * user picks an entry, and use problem() to check the required fields before calling data().
 */
package com.brivaro.pos.inventory;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/** Input forms for shipping and food labels. */
final class LabelForms {

  private LabelForms() {}

  /**
   * Looks up a localized string by key through AppLocal.
   */
  private static String t(String key) {
    return AppLocal.getIntString(key);
  }

  // text field with an optional placeholder hint
  private static JTextField field(String hint) {
    JTextField field = new JTextField();
    if (hint != null) {
      // The hint is stored only as a client property, so it shows only if the installed look and
      // feel reads that key.
      field.putClientProperty("JTextField.placeholderText", hint);
    }
    return field;
  }

  // word-wrapping text area in a vertical-only scroll pane
  private static JScrollPane area(JTextArea textArea) {
    // Word wrapping together with a scroll pane that never scrolls sideways keeps long text inside
    // the 300 px preferred width.
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setFont(DuoTheme.font(Font.PLAIN, 14.0F));
    JScrollPane scroll = new JScrollPane(textArea,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setPreferredSize(new Dimension(300, 64));
    return scroll;
  }

  // three fields in one row - city / province / postcode and the like
  private static JPanel three(JComponent a, JComponent b, JComponent c) {
    // One row of three equal columns with a 14 px gap between them.
    JPanel row = new JPanel(new GridLayout(1, 3, 14, 0));
    row.setOpaque(false);
    row.add(a);
    row.add(b);
    row.add(c);
    return row;
  }

  /** The shipping label form. */
  static final class ShipForm extends JPanel {

    private final AppView app;
    /**
     * True while code rather than the user changes the combo or date fields, so the action and
     * document listeners return early.
     */
    private boolean filling;

    /**
     * Each item is a seven-element array filled by load: id, name, street, city, region, postcode,
     * phone; an empty id marks the prompt entry.
     */
    final JComboBox<String[]> customer = new JComboBox();
    final JTextField toName = field(null), toPhone = field(null);
    final JTextField toAddress = field(t("ui.lbl.addresshint")),
        toCity = field(null), toProvince = field(null), toPostal = field("C1414");
    final JTextField notes = field(null);

    final JTextField fromName = field(null), fromPhone = field(null),
        fromAddress = field(null);

    final JTextField order = field(null), weight = field("2.5");
    final JComboBox<String> carrier = new JComboBox(
        new String[]{"", "Andreani", "OCA", "Correo Argentino", "Vía Cargo"});
    final JTextField tracking = field(null);
    /**
     * Box count runs from 1 to 99 and starts at 1.
     */
    final JSpinner boxes = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));

    ShipForm(AppView app) {
      super(new BorderLayout());
      this.app = app;
      setOpaque(false);

      customer.setRenderer(new DefaultListCellRenderer() {
        @Override public Component getListCellRendererComponent(JList<?> list,
            Object value, int index, boolean sel, boolean focus) {
          String[] c = (String[]) value;
          // The prompt entry (empty id) shows only its text. Otherwise the name is shown, with the
          // phone after a middle dot when there is one: {"7","Ana",…,"555"} shows "Ana  ·  555".
          String text = c == null ? "" : c[0].isEmpty() ? c[1]
              : c[1] + (c[6].isEmpty() ? "" : "  ·  " + c[6]);
          return super.getListCellRendererComponent(list, text, index, sel, focus);
        }
      });
      customer.addActionListener(event -> {
        String[] c = (String[]) customer.getSelectedItem();
        // Skipping the prompt entry keeps a choice of "pick a customer" from blanking the fields,
        // and skipping while filling keeps load from overwriting them.
        if (filling || c == null || c[0].isEmpty()) {
          return;
        }
        toName.setText(c[1]);
        toAddress.setText(c[2]);
        toCity.setText(c[3]);
        toProvince.setText(c[4]);
        toPostal.setText(c[5]);
        toPhone.setText(c[6]);
      });

      // free type plus a fixed list as a dropdown; nothing is forced
      toCity.putClientProperty("JTextField.placeholderText", t("ui.lbl.cityhint"));
      toProvince.putClientProperty("JTextField.placeholderText", t("ui.lbl.provincehint"));
      // Province list is static; picking a province writes it straight into the field.
      listPicker(toProvince, ArgentinaPlaces::provinces, toProvince::setText);
      // The supplier runs each time the list opens, so the city list follows whatever province is
      // typed at that moment.
      listPicker(toCity, () -> ArgentinaPlaces.places(toProvince.getText()), picked -> {
        // An entry may read "City · Province"; the separator is three characters long, hence dot +
        // 3. "Alpha · Beta" sets the city to Alpha and the province to Beta.
        int dot = picked.indexOf(" · ");
        String city = dot < 0 ? picked : picked.substring(0, dot);
        toCity.setText(city);
        if (dot >= 0) {
          toProvince.setText(picked.substring(dot + 3));
        } else if (toProvince.getText().trim().isEmpty()) {
          // A bare city fills an empty province only when the lookup finds a single match; a city
          // found in two provinces leaves the field empty.
          List<String> in = ArgentinaPlaces.provincesOf(city);
          // fill the province only when the city belongs to exactly one
          if (in.size() == 1) {
            toProvince.setText(in.get(0));
          }
        }
      });

      // The fields marked with an asterisk are the three that problem() requires.
      JPanel to = DuoUi.form(t("ui.lbl.fromcustomer"), customer, null,
          DuoUi.pair(
              DuoUi.form(t("ui.lbl.toname") + " *", toName),
              DuoUi.form(t("ui.lbl.phone") + " *", toPhone)),
          t("ui.lbl.address") + " *", toAddress, null,
          three(DuoUi.form(t("ui.lbl.city"), toCity),
                DuoUi.form(t("ui.lbl.province"), toProvince),
                DuoUi.form(t("ui.lbl.postal"), toPostal)),
          t("ui.lbl.notes"), notes);

      JPanel from = DuoUi.form(null,
          DuoUi.pair(DuoUi.form(t("ui.lbl.fromname"), fromName),
                     DuoUi.form(t("ui.lbl.phone"), fromPhone)),
          t("ui.lbl.address"), fromAddress);

      // Editable so that a carrier missing from the list can be typed; data() reads the editor
      // text for this reason.
      carrier.setEditable(true);
      carrier.setRenderer(new DefaultListCellRenderer() {
        @Override public Component getListCellRendererComponent(JList<?> list,
            Object value, int index, boolean sel, boolean focus) {
          // The empty first entry is shown as the localized "no carrier" text rather than as a
          // blank row.
          String c = value == null || value.toString().isEmpty()
              ? t("ui.lbl.nocarrier") : value.toString();
          return super.getListCellRendererComponent(list, c, index, sel, focus);
        }
      });
      JPanel parcel = DuoUi.form(null,
          three(DuoUi.form(t("ui.lbl.order"), order),
                DuoUi.form(t("ui.lbl.weight"), weight),
                DuoUi.form(t("ui.lbl.boxes"), boxes)), null,
          DuoUi.pair(
              DuoUi.form(t("ui.parcel.carrier"), carrier),
              DuoUi.form(t("ui.parcel.tracking"), tracking)));

      JPanel all = DuoUi.stack(18,
          DuoUi.section(t("ui.lbl.recipient"), "User", DuoTheme.PRIMARY, to),
          DuoUi.section(t("ui.lbl.sender"), "Store", DuoUi.ORANGE, from),
          DuoUi.section(t("ui.lbl.parcel"), "Package", DuoUi.GREEN, parcel));
      add(all, BorderLayout.CENTER);
    }

    void load(AppConfig cfg) {
      // The current choice is kept so that it can be found again by id once the list is rebuilt.
      Object chosen = customer.getSelectedItem();
      // removeAllItems, addItem and setSelectedIndex all fire action events; with filling set,
      // none of them rewrites the recipient fields.
      filling = true;
      customer.removeAllItems();
      // Prompt entry with an empty id and the same seven slots as a customer row.
      customer.addItem(new String[]{"", t("ui.lbl.pickcustomer"), "", "", "", "", ""});
      try {
        for (Object[] row : DuoDb.rows(app, 0,
            "SELECT ID, NAME, ADDRESS, ADDRESS2, CITY, REGION, POSTAL, PHONE2, PHONE "
            + "FROM customers WHERE VISIBLE = 1 ORDER BY NAME")) {
          // Joins both address lines and trims the result, so "Main 12" plus an empty second line
          // gives "Main 12" without a trailing space.
          String street = (DuoDb.s(row[2]).trim() + " " + DuoDb.s(row[3]).trim()).trim();
          // PHONE2 is used when it holds text; otherwise PHONE is used.
          String phone = DuoDb.s(row[7]).trim().isEmpty()
              ? DuoDb.s(row[8]).trim() : DuoDb.s(row[7]).trim();
          customer.addItem(new String[]{DuoDb.s(row[0]), DuoDb.s(row[1]), street,
              DuoDb.s(row[4]).trim(), DuoDb.s(row[5]).trim(), DuoDb.s(row[6]).trim(), phone});
        }
      } catch (SQLException failure) {
        // On a query error the message is shown and the list keeps only the prompt entry.
        DuoUi.error(this, failure.getMessage());
      }
      // Matching is by id. If the previous customer is gone, the selection stays on the first
      // entry that was added.
      if (chosen instanceof String[]) {
        for (int i = 0; i < customer.getItemCount(); i++) {
          if (customer.getItemAt(i)[0].equals(((String[]) chosen)[0])) {
            customer.setSelectedIndex(i);
          }
        }
      }
      filling = false;
      // Sender fields are seeded only while the name is empty, so edits made on screen survive a
      // reload. A stored config value wins over the shop setting, and nz falls back when it is
      // null or empty.
      if (fromName.getText().isEmpty()) {
        fromName.setText(LabelForms.nz(cfg.getProperty("label.ship.fromname"),
            DuoSettings.get(app, "shop.name", "")));
        fromAddress.setText(LabelForms.nz(cfg.getProperty("label.ship.fromaddress"),
            DuoSettings.get(app, "shop.address", "")));
        fromPhone.setText(LabelForms.nz(cfg.getProperty("label.ship.fromphone"),
            DuoSettings.get(app, "shop.phone", "")));
      }
    }

    void save(AppConfig cfg) {
      // Only the sender is stored; recipient and parcel data belong to a single label.
      cfg.setProperty("label.ship.fromname", fromName.getText().trim());
      cfg.setProperty("label.ship.fromaddress", fromAddress.getText().trim());
      cfg.setProperty("label.ship.fromphone", fromPhone.getText().trim());
    }

    String problem() {
      // city, province and postcode are optional
      return toName.getText().trim().isEmpty()
              || toAddress.getText().trim().isEmpty()
              || toPhone.getText().trim().isEmpty()
          ? t("ui.lbl.shipneeds") : "";
    }

    /**
     * Copies a Ship into the recipient and parcel fields. Carrier and tracking map null to an
     * empty string, while the other fields are passed on as they are.
     */
    void fillTo(LabelKinds.Ship to) {
      toName.setText(to.toName);
      toPhone.setText(to.toPhone);
      toAddress.setText(to.toAddress);
      toCity.setText(to.toCity);
      toProvince.setText(to.toProvince);
      toPostal.setText(to.toPostal);
      notes.setText(to.notes);
      order.setText(to.order);
      carrier.setSelectedItem(to.carrier == null ? "" : to.carrier);
      tracking.setText(to.tracking == null ? "" : to.tracking);
      // keep the current weight when the parcel has none
      if (to.weight != null && !to.weight.trim().isEmpty()) {
        weight.setText(to.weight.trim());
      }
    }

    /**
     * Every value is trimmed, so whitespace-only input becomes an empty string.
     */
    LabelKinds.Ship data() {
      LabelKinds.Ship s = new LabelKinds.Ship();
      s.toName = toName.getText().trim();
      s.toAddress = toAddress.getText().trim();
      s.toCity = toCity.getText().trim();
      s.toProvince = toProvince.getText().trim();
      s.toPostal = toPostal.getText().trim();
      s.toPhone = toPhone.getText().trim();
      s.notes = notes.getText().trim();
      s.fromName = fromName.getText().trim();
      s.fromAddress = fromAddress.getText().trim();
      s.fromPhone = fromPhone.getText().trim();
      s.order = order.getText().trim();
      s.weight = weight.getText().trim();
      // editor text, not the selected item - so a typed carrier reaches the slip
      Object c = carrier.getEditor().getItem();
      s.carrier = c == null ? "" : c.toString().trim();
      s.tracking = tracking.getText().trim();
      return s;
    }

    int boxes() {
      // Spinner values are Numbers; the model keeps them in the range 1 to 99.
      return ((Number) boxes.getValue()).intValue();
    }
  }

  /**
   * Field plus a dropdown list: it opens on mouse release or arrow keys and
   * narrows while you type. Narrowing runs after the keystroke lands
   * (invokeLater) so the model changes do not fight the document events.
   * Keys: ↑/↓ move, Enter picks, Esc closes.
   */
  static void listPicker(JTextField field, Supplier<List<String>> items,
      Consumer<String> onPick) {
    // One model, list and popup per field. The closures below share them for as long as the field
    // lives.
    DefaultListModel<String> model = new DefaultListModel();
    JList<String> list = new JList(model);
    list.setFont(DuoTheme.font(Font.PLAIN, 14.0F));
    // Neither the list nor the popup takes focus, so the caret stays in the field while arrow keys
    // move the selection.
    list.setFocusable(false);
    list.setVisibleRowCount(8);
    JScrollPane scroll = new JScrollPane(list);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    scroll.setFocusable(false);

    JPopupMenu popup = new JPopupMenu();
    popup.setFocusable(false);
    popup.setBorder(BorderFactory.createLineBorder(new Color(0xCBD5E1)));
    popup.add(scroll);
    // A one-element array so that the lambdas can change the flag; a plain local would have to be
    // effectively final.
    boolean[] quiet = {false}; // our own setText must not re-open the list

    // Rebuilds the whole model from a fresh items.get() call, filtered by the given text, then
    // selects the first row.
    Consumer<String> show = typed -> {
      model.clear();
      for (String i : ArgentinaPlaces.filter(items.get(), typed)) {
        model.addElement(i);
      }
      // Hides the popup when nothing matches, or when the field is not on screen and so cannot
      // anchor the popup.
      if (model.isEmpty() || !field.isShowing()) {
        popup.setVisible(false);
        return;
      }
      list.setSelectedIndex(0);
      list.ensureIndexIsVisible(0);
      // At most eight rows are visible. Cells are fixed at 26 px, so three matches give a height
      // of 3 × 26 + 4 = 82; the width is the field's width but never below 220.
      int rows = Math.min(8, model.size());
      // pin the width to the field before pack - otherwise a long item
      // widens the popup past it
      scroll.setPreferredSize(new Dimension(
          Math.max(field.getWidth(), 220),
          rows * list.getFixedCellHeight() > 0
              ? rows * list.getFixedCellHeight() + 4 : Math.min(8, model.size()) * 26 + 4));
      popup.pack();
      // An open popup is only re-packed to its new size, not shown again, which avoids flicker
      // while typing.
      if (!popup.isVisible()) {
        popup.show(field, 0, field.getHeight());
      }
    };
    Runnable pick = () -> {
      String v = list.getSelectedValue();
      // The popup is hidden before onPick runs. quiet is set around the call so the setText inside
      // onPick cannot reopen it through the document listener.
      popup.setVisible(false);
      if (v != null) {
        quiet[0] = true;
        onPick.accept(v);
        quiet[0] = false;
      }
    };
    // Fixing the height here, before show can run, makes the height formula take its first branch.
    list.setFixedCellHeight(26);
    list.addMouseListener(new MouseAdapter() {
      @Override public void mouseReleased(MouseEvent event) {
        pick.run();
      }
    });
    field.addMouseListener(new MouseAdapter() {
      @Override public void mouseReleased(MouseEvent event) {
        String typed = field.getText().trim();
        // an exact hit shows everything - picking Ciudad Autónoma de
        // Buenos Aires must not leave a one-row dropdown open
        show.accept(items.get().contains(typed) ? "" : typed);
      }
    });
    // typing narrows; focus alone filters nothing
    field.getDocument().addDocumentListener(DuoUi.onChange(() -> {
      // Reacts only to edits made while the field has focus, so programmatic setText calls such as
      // fillTo's do not pop the list open. The deferral lets the document settle before the model
      // changes.
      if (!quiet[0] && field.hasFocus()) {
        SwingUtilities.invokeLater(() -> show.accept(field.getText()));
      }
    }));
    field.addKeyListener(new KeyAdapter() {
      @Override public void keyPressed(KeyEvent event) {
        int k = event.getKeyCode();
        if ((k == KeyEvent.VK_DOWN || k == KeyEvent.VK_UP)) {
          if (!popup.isVisible()) {
            show.accept(field.getText());
          } else {
            // Clamped to the list ends: Up on row 0 gives -1, which becomes 0; Down on the last
            // row stays on the last row.
            int i = list.getSelectedIndex() + (k == KeyEvent.VK_DOWN ? 1 : -1);
            i = Math.max(0, Math.min(model.size() - 1, i));
            list.setSelectedIndex(i);
            list.ensureIndexIsVisible(i);
          }
          // Consuming the event stops the field from also handling the arrow keys.
          event.consume();
        } else if (k == KeyEvent.VK_ENTER && popup.isVisible()) {
          pick.run();
          event.consume();
        } else if (k == KeyEvent.VK_ESCAPE && popup.isVisible()) {
          popup.setVisible(false);
          event.consume();
        }
      }
    });
    // focus loss is deferred: picking pulls focus from the field a
    // moment after the popup swallows the click
    field.addFocusListener(new FocusAdapter() {
      @Override public void focusLost(FocusEvent event) {
        // Hiding later lets a mouse release on the list still reach pick before the popup
        // disappears.
        SwingUtilities.invokeLater(() -> popup.setVisible(false));
      }
    });
  }

  private static String nz(String value, String fallback) {
    // Only null or an empty string falls back; a string of spaces is returned as it is.
    return value == null || value.isEmpty() ? fallback : value;
  }

  /** Creates the per-product food-label table; one row per product. */
  static void ensureTable(AppView app) {
    // Runs CREATE TABLE every time and ignores any SQLException, on the assumption that the table
    // already exists. The primary key on PRODUCT allows one row per product.
    try (Statement st = DuoDb.connection(app).createStatement()) {
      st.executeUpdate("CREATE TABLE duo_food_label ("
          + "PRODUCT VARCHAR(100) NOT NULL, INGREDIENTS VARCHAR(2000), "
          + "ALLERGENS VARCHAR(500), NETQTY VARCHAR(100), STORAGE VARCHAR(500), "
          + "DAYS INTEGER, MAKER VARCHAR(500), RNE VARCHAR(100), RNPA VARCHAR(100), "
          + "ORIGIN VARCHAR(200), PRIMARY KEY (PRODUCT))");
    } catch (SQLException existing) {
      // already there
    }
  }

  /** The food-label form. */
  static final class FoodForm extends JPanel {
    private final AppView app;
    private boolean filling;

    /**
     * Items are arrays from the caller. Index 0 is the id (empty for the prompt), 1 the name, 2
     * the price and 3 the code, as used by the renderer and data().
     */
    final JComboBox<String[]> product = new JComboBox();
    final JTextField name = field(null), allergens = field(t("ui.lbl.allergenshint")),
        net = field("500 g"), lot = field(null), storage = field(t("ui.lbl.storagehint")),
        maker = field(null), rne = field(null), rnpa = field(null), origin = field(null);
    final JTextArea ingredients = new JTextArea(3, 20);
    /**
     * Shelf life defaults to 30 days.
     */
    final JTextField made = field(null), expires = field(null), days = field("30");
    final JCheckBox showPrice = new JCheckBox(t("ui.lbl.showprice"), true);
    final JCheckBox showCode = new JCheckBox(t("ui.lbl.showcode"), true);
    /**
     * Copies run from 1 to 999.
     */
    final JSpinner copies = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));

    FoodForm(AppView app) {
      super(new BorderLayout());
      this.app = app;
      setOpaque(false);

      product.setRenderer(new DefaultListCellRenderer() {
        @Override public Component getListCellRendererComponent(JList<?> list,
            Object value, int index, boolean sel, boolean focus) {
          String[] p = (String[]) value;
          return super.getListCellRendererComponent(list,
              p == null ? "" : p[1], index, sel, focus);
        }
      });
      product.addActionListener(event -> {
        String[] p = (String[]) product.getSelectedItem();
        // The same guard as the shipping form: no fill during load and none for the prompt entry.
        if (filling || p == null || p[0].isEmpty()) {
          return;
        }
        fill(p);
      });

      // one date master: the expiry follows made + days, lot follows made.
      made.setText(LocalDate.now().toString()); // default today
      DuoUi.datePickerOnClick(made);
      DuoUi.datePickerOnClick(expires);
      // Expiry is the made date plus the shelf days, and the lot is the made date as six digits
      // (yyMMdd). It runs on edits to made or days, including when fill sets days.
      Runnable follow = () -> {
        if (filling) {
          return;
        }
        // while made or days does not parse, leave expiry and lot alone
        try {
          LocalDate madeDate = LocalDate.parse(made.getText().trim());
          int shelfDays = Integer.parseInt(days.getText().trim());
          // Set while writing, so no change made inside this block starts another pass.
          filling = true;
          expires.setText(madeDate.plusDays(shelfDays).toString());
          lot.setText(madeDate.format(DateTimeFormatter.ofPattern("yyMMdd")));
          filling = false;
        } catch (RuntimeException notReady) {
          filling = false;
        }
      };
      made.getDocument().addDocumentListener(DuoUi.onChange(follow));
      days.getDocument().addDocumentListener(DuoUi.onChange(follow));
      // The listeners only fire on changes, so this first run fills expiry and lot for the default
      // date.
      follow.run(); // fill expiry + lot for the default today

      // price and code only when a product is chosen - a custom food has
      // none to print
      showPrice.setOpaque(false);
      showCode.setOpaque(false);
      JPanel checks = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
      checks.setOpaque(false);
      checks.add(showPrice);
      checks.add(showCode);

      // copies + a save that knows which product it is saving for
      JButton keep = DuoUi.secondary(t("ui.lbl.savefood"), "Save");
      keep.addActionListener(event -> {
        // saveForProduct shows its own error and returns null on failure; only a success message
        // is shown here.
        String saved = saveForProduct();
        if (saved != null) {
          DuoUi.notice(this, saved);
        }
      });
      JPanel copiesRow = new JPanel(new BorderLayout(10, 0));
      copiesRow.setOpaque(false);
      copiesRow.add(copies, BorderLayout.WEST);
      copiesRow.add(keep, BorderLayout.EAST);
      // Fixed width keeps the spinner from stretching across the row.
      copies.setPreferredSize(new Dimension(90, 42));

      JPanel body = DuoUi.form(
          t("ui.lbl.fromproduct"), product,
          t("ui.lbl.foodname") + " *", name,
          t("ui.lbl.ingredients"), area(ingredients), null,
          DuoUi.pair(DuoUi.form(t("ui.lbl.allergens"), allergens),
                     DuoUi.form(t("ui.lbl.net"), net)),
          null, three(DuoUi.form(t("ui.lbl.made"), made),
                      DuoUi.form(t("ui.lbl.days"), days),
                      DuoUi.form(t("ui.lbl.expires"), expires)),
          null, DuoUi.pair(DuoUi.form(t("ui.lbl.lot"), lot),
                           DuoUi.form(t("ui.lbl.storage"), storage)),
          t("ui.lbl.maker"), maker,
          null, three(DuoUi.form("RNE", rne), DuoUi.form("RNPA", rnpa),
                      DuoUi.form(t("ui.lbl.origin"), origin)),
          null, checks,
          t("ui.lbl.copies"), copiesRow);
      add(DuoUi.section(t("ui.lbl.food"), "Utensils", DuoUi.ORANGE, body),
          BorderLayout.CENTER);
    }

    void load(List<String[]> products) {
      // Makes sure the table exists before any product is picked, since fill queries it.
      LabelForms.ensureTable(app);
      Object chosen = product.getSelectedItem();
      filling = true;
      product.removeAllItems();
      // Prompt entry with an empty id and four slots, like a product row.
      product.addItem(new String[]{"", t("ui.lbl.pickproduct"), "", ""});
      for (String[] p : products) {
        product.addItem(p);
      }
      if (chosen instanceof String[]) {
        for (int i = 0; i < product.getItemCount(); i++) {
          if (product.getItemAt(i)[0].equals(((String[]) chosen)[0])) {
            product.setSelectedIndex(i);
          }
        }
      }
      filling = false;
      if (maker.getText().isEmpty()) {
        String shop = DuoSettings.get(app, "shop.name", "");
        String address = DuoSettings.get(app, "shop.address", "");
        // Shop name and address are joined by " - " only when both are present; a shop with no
        // address gives just its name.
        maker.setText(shop + (shop.isEmpty() || address.isEmpty() ? "" : " - ") + address);
      }
    }

    /** Load one product's saved data; without a saved row the fields stay as they are. */
    private void fill(String[] p) {
      // The name always follows the product, even when no saved row exists.
      name.setText(p[1]);
      try {
        List<Object[]> r = DuoDb.rows(app, 1,
            "SELECT INGREDIENTS, ALLERGENS, NETQTY, STORAGE, DAYS, MAKER, RNE, RNPA, ORIGIN "
            + "FROM duo_food_label WHERE PRODUCT = ?", p[0]);
        if (!r.isEmpty()) {
          Object[] row = r.get(0);
          ingredients.setText(DuoDb.s(row[0]));
          allergens.setText(DuoDb.s(row[1]));
          net.setText(DuoDb.s(row[2]));
          storage.setText(DuoDb.s(row[3]));
          // A NULL DAYS value keeps the current shelf days; setting days also recomputes expiry
          // and lot through follow.
          if (row[4] != null) {
            // DuoDb.d gives a double - print the day count, not 15.0
            days.setText(String.valueOf((long) DuoDb.d(row[4])));
          }
          // A blank stored maker keeps the current one, for example the value seeded from the shop
          // settings.
          if (!DuoDb.s(row[5]).isEmpty()) {
            maker.setText(DuoDb.s(row[5]));
          }
          rne.setText(DuoDb.s(row[6]));
          rnpa.setText(DuoDb.s(row[7]));
          origin.setText(DuoDb.s(row[8]));
        }
      } catch (SQLException failure) {
        DuoUi.error(this, failure.getMessage());
      }
    }

    /** Upsert the stored fields for the chosen product. */
    String saveForProduct() {
      // Returns the localized success message, or null after showing an error when no product is
      // chosen or the write fails.
      String[] p = (String[]) product.getSelectedItem();
      if (p == null || p[0].isEmpty()) {
        DuoUi.error(this, t("ui.lbl.pickproductfirst"));
        return null;
      }
      Integer d;
      try {
        // Blank or non-integer shelf days are stored as NULL instead of stopping the save.
        d = days.getText().trim().isEmpty() ? null
            : Integer.valueOf(days.getText().trim());
      } catch (NumberFormatException invalid) {
        d = null;
      }
      try {
        // Replaces the product's row by deleting it and then inserting it, which keeps one row per
        // product under the primary key. Each text is cut to its column width.
        DuoDb.write(app, DuoDb.sql("DELETE FROM duo_food_label WHERE PRODUCT = ?", p[0]),
            DuoDb.sql("INSERT INTO duo_food_label"
            + "(PRODUCT, INGREDIENTS, ALLERGENS, NETQTY, STORAGE, DAYS, MAKER, "
            + "RNE, RNPA, ORIGIN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            p[0], cut(ingredients.getText(), 2000), cut(allergens.getText(), 500),
            cut(net.getText(), 100), cut(storage.getText(), 500), d,
            cut(maker.getText(), 500), cut(rne.getText(), 100),
            cut(rnpa.getText(), 100), cut(origin.getText(), 200)));
        return MessageFormat.format(t("ui.lbl.foodsaved"), p[1]);
      } catch (SQLException failure) {
        DuoUi.error(this, failure.getMessage());
        return null;
      }
    }

    private static String cut(String s, int max) {
      // Trims and then truncates: 2500 characters of ingredients are stored as the first 2000.
      String v = s == null ? "" : s.trim();
      return v.length() > max ? v.substring(0, max) : v;
    }

    String problem() {
      // Only the name is required; every other food field may stay blank.
      return name.getText().trim().isEmpty() ? t("ui.lbl.foodneeds") : "";
    }

    boolean productChosen() {
      String[] p = (String[]) product.getSelectedItem();
      // True only for a real product entry, never for the prompt or an empty combo.
      return p != null && !p[0].isEmpty();
    }

    LabelKinds.Food data() {
      LabelKinds.Food f = new LabelKinds.Food();
      // price and code come only from a selected product, not a typed name
      String[] p = (String[]) product.getSelectedItem();
      boolean chosen = p != null && !p[0].isEmpty();
      f.name = name.getText().trim();
      f.ingredients = ingredients.getText().trim();
      f.allergens = allergens.getText().trim();
      f.net = net.getText().trim();
      f.lot = lot.getText().trim();
      f.storage = storage.getText().trim();
      f.maker = maker.getText().trim();
      f.rne = rne.getText().trim();
      f.rnpa = rnpa.getText().trim();
      f.origin = origin.getText().trim();
      // Price and code are printed only when the box is ticked and a real product is chosen;
      // otherwise they are empty strings.
      f.price = showPrice.isSelected() && chosen ? p[2] : "";
      f.code = showCode.isSelected() && chosen ? p[3] : "";
      f.made = date(made.getText());
      f.expires = date(expires.getText());
      return f;
    }

    private static LocalDate date(String text) {
      try {
        // Expects ISO text such as the yyyy-MM-dd form written by follow. Blank or malformed text
        // gives null.
        return LocalDate.parse(text.trim());
      } catch (RuntimeException invalid) {
        return null;
      }
    }

    int copies() {
      // Spinner value as an int, kept between 1 and 999 by its model.
      return ((Number) copies.getValue()).intValue();
    }
  }
}
