/*
 * Shows and edits one row of the suppliers table as a form. A caller first stores the supplier id
 * through the static choose. The page's activate then copies that id into the instance and fills
 * every field from one SELECT. The Save header button checks the name and the amounts, writes all
 * fields back with one UPDATE keyed by the same copied id, and returns to the suppliers menu. The
 * SELECT's column order and the field indexes in activate must stay in step.
 */
package com.brivaro.pos.suppliers;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoPage;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The full supplier task: every column of one supplier's record, opened by "More" in the edit
 * dialog of the suppliers page. Save writes the record and goes back to the suppliers list.
 */
public class SuppliersPanel extends JPanel implements JPanelView, DuoPage {

    /** The supplier that "More" was pressed for; the page shows it when activated. */
    private static String chosen;

    private final AppView app;
    /**
     * The id loaded by the last activate; save updates this row even if choose is called again
     * meanwhile.
     */
    private String id;
    private final JTextField idField = new JTextField();
    private final JTextField key = new JTextField();
    private final JTextField name = new JTextField();
    private final JTextField contact = new JTextField();
    private final JTextField phone = new JTextField();
    private final JTextField email = new JTextField();
    private final JTextField taxid = new JTextField();
    private final JTextField address = new JTextField();
    private final JTextField notes = new JTextField();
    private final JTextField maxDebt = new JTextField();
    private final JTextField curDebt = new JTextField();
    private final JCheckBox visible = new JCheckBox(DuoUi.t("ui.set.visibleuser"));

    public SuppliersPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);
        // The id is the row's key and is not changed here.
        idField.setEditable(false);
        visible.setOpaque(false);
        // The top gap separates the checkbox from the last text field above it.
        visible.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

        DuoUi.Card card = new DuoUi.Card(new BorderLayout());
        // Labels and fields alternate in pairs; the asterisk marks the name as the one required
        // field, and the checkbox is paired with a null label instead of text.
        card.add(DuoUi.form(
                DuoUi.label(DuoUi.t("ui.suppliers.id"), "Hash"), idField,
                DuoUi.label(DuoUi.t("ui.suppliers.key"), "Hash"), key,
                DuoUi.t("ui.name") + " *", name,
                DuoUi.label(DuoUi.t("ui.suppliers.contact"), "User"), contact,
                DuoUi.label(DuoUi.t("ui.phone"), "Phone"), phone,
                DuoUi.label(DuoUi.t("ui.email"), "Mail"), email,
                DuoUi.label(DuoUi.t("ui.suppliers.taxid"), "FileText"), taxid,
                DuoUi.label(DuoUi.t("ui.address"), "MapPin"), address,
                DuoUi.label(DuoUi.t("ui.suppliers.notes"), "StickyNote"), notes,
                DuoUi.label(DuoUi.t("ui.newcust.credit"), "Wallet"), maxDebt,
                DuoUi.label(DuoUi.t("ui.customers.balance"), "Wallet"), curDebt,
                null, visible), BorderLayout.CENTER);
        add(DuoUi.page(DuoUi.centered(card, 640)), BorderLayout.CENTER);
    }

    /** Sets the supplier the page shows next. */
    public static void choose(String supplierId) {
        // Static, so the value is shared by every instance; it must be set before the page is
        // activated, or activate loads whichever id was chosen last.
        chosen = supplierId;
    }

    @Override
    public void activate() throws BasicException {
        id = chosen;
        try {
            // Columns are read by position: indexes 0 to 8 fill the text fields in the order of
            // the fields array, 9 and 10 the two amounts and 11 the visibility flag, so a new
            // column must keep these indexes.
            List<Object[]> found = DuoDb.rows(app, 1,
                    "SELECT ID, SEARCHKEY, NAME, FIRSTNAME, PHONE, EMAIL, TAXID, ADDRESS, NOTES, "
                            + "MAXDEBT, CURDEBT, VISIBLE FROM suppliers WHERE ID = ?", id);
            // A supplier deleted meanwhile leaves the form empty.
            Object[] r = found.isEmpty() ? new Object[12] : found.get(0);
            // FIRSTNAME is the column shown in the contact field.
            JTextField[] fields = {idField, key, name, contact, phone, email, taxid, address, notes};
            for (int i = 0; i < fields.length; i++) {
                fields[i].setText(DuoDb.s(r[i]));
            }
            maxDebt.setText(DuoUi.number(DuoDb.d(r[9])));
            curDebt.setText(DuoUi.number(DuoDb.d(r[10])));
            // Any non-zero VISIBLE value ticks the box; save writes it back as 1 or 0.
            visible.setSelected(DuoDb.d(r[11]) != 0);
        } catch (SQLException e) {
            // The SQL error is passed on as a BasicException, with the original kept as its cause.
            throw new BasicException(e.getMessage(), e);
        }
    }

    private void save() {
        // The name is trimmed, so a name of only spaces counts as empty and stops the save before
        // any write.
        String n = name.getText().trim();
        if (n.isEmpty()) {
            DuoUi.error(this, DuoUi.t("ui.customers.required"));
            return;
        }
        Double max = amount(maxDebt);
        Double cur = amount(curDebt);
        // Both amounts are read before the check, so either one being unreadable stops the save
        // with the form left as it is.
        if (max == null || cur == null) {
            DuoUi.error(this, DuoUi.t("ui.set.badnumber"));
            return;
        }
        try {
            // Every text field is trimmed before it is written; the id field is not among the
            // values, since the row is keyed by the loaded id.
            DuoDb.write(app, DuoDb.sql("UPDATE suppliers SET SEARCHKEY = ?, NAME = ?, FIRSTNAME = ?, "
                            + "PHONE = ?, EMAIL = ?, TAXID = ?, ADDRESS = ?, NOTES = ?, MAXDEBT = ?, "
                            + "CURDEBT = ?, VISIBLE = ? WHERE ID = ?",
                    key.getText().trim(), n, contact.getText().trim(), phone.getText().trim(),
                    email.getText().trim(), taxid.getText().trim(), address.getText().trim(),
                    notes.getText().trim(), max, cur, visible.isSelected() ? 1 : 0, id));
        } catch (SQLException e) {
            // On a database error the page stays open with the edits kept, so the user can correct
            // them and save again.
            DuoUi.error(this, e.getMessage());
            return;
        }
        // Only a successful write leaves the page for the suppliers list.
        app.getAppUserView().showTask("com.brivaro.pos.forms.MenuSuppliers");
    }

    /** An amount field as a number, read as the products page reads prices; empty reads as 0, a bad number as null. */
    private static Double amount(JTextField f) {
        // isBlank makes a field of only spaces read as 0 as well, so it never reaches the parser.
        return f.getText().isBlank() ? Double.valueOf(0) : DuoProductsPanel.parse(f.getText());
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.suppliers.edit");
    }

    @Override
    public String getSubtitle() {
        // Read from the field, so it shows the name as currently typed, including unsaved edits.
        return name.getText();
    }

    @Override
    public JComponent[] getHeaderActions() {
        // A new button with its own listener is made on each call.
        JButton save = DuoUi.primary(DuoUi.t("ui.save"), "Save");
        save.addActionListener(e -> save());
        return new JComponent[]{save};
    }

    @Override
    public boolean deactivate() {
        // Leaving is never refused; unsaved edits are dropped, and the next activate reloads the
        // row.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
