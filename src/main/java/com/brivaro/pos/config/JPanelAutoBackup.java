/*
 * Edits the automatic backup schedule held under the backup.* keys of AppConfig. load copies those
 * keys into a Properties object, parses it with BackupSchedule.from, fills the controls, shows the
 * last run status and finally clears the shared dirty flag. save writes the controls back and
 * clears the flag as well. Listeners on the inputs set the dirty flag so hasChanged can report
 * unsaved edits. The frequency combo shows only the weekday or month-day row that applies, and the
 * checkbox enables or disables the other inputs.
 */
package com.brivaro.pos.config;

import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.backup.AutoBackupService;
import com.brivaro.pos.backup.BackupSchedule;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Settings panel for the scheduled automatic backup.
 */
class JPanelAutoBackup extends JPanel {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    /**
     * Registered directly as an action, change and document listener on the inputs, and set by
     * hand where a listener must also refresh the layout.
     */
    private final DirtyManager dirty = new DirtyManager();

    private final JCheckBox enabled = new JCheckBox(AppLocal.getIntString("label.autobackupenable"));
    /**
     * The item order is daily, weekly, monthly. load selects by Frequency ordinal and save indexes
     * Frequency.values(), and refreshVisible treats 1 as weekly and 2 as monthly, so this order
     * has to match the enum's order.
     */
    private final JComboBox<String> frequency = new JComboBox<>(new String[]{
            AppLocal.getIntString("label.autobackupdaily"),
            AppLocal.getIntString("label.autobackupweekly"),
            AppLocal.getIntString("label.autobackupmonthly")});
    private final JComboBox<String> weekday = new JComboBox<>();
    private final JSpinner monthDay = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
    /**
     * Only the hour and minute of the date model are used; see toDate and toTime.
     */
    private final JSpinner time = new JSpinner(new SpinnerDateModel());
    private final JTextField folder = new JTextField();
    private final JSpinner keep = new JSpinner(new SpinnerNumberModel(7, 1, 365, 1));
    /**
     * A single space rather than empty text keeps the label's height when there is no status.
     */
    private final JLabel last = new JLabel(" ");
    private final JLabel weekdayLabel;

    private final JLabel monthDayLabel;

    JPanelAutoBackup() {
        super(new GridBagLayout());
        weekdayLabel = label(AppLocal.getIntString("label.autobackupweekday"));
        monthDayLabel = label(AppLocal.getIntString("label.autobackupmonthday"));
        setOpaque(false);
        setBorder(BorderFactory.createTitledBorder(AppLocal.getIntString("label.autobackuptitle")));

        // Day names in the default locale, Monday first
        for (DayOfWeek d : DayOfWeek.values()) {
            weekday.addItem(d.getDisplayName(TextStyle.FULL, Locale.getDefault()));
        }
        // DayOfWeek.values() runs Monday to Sunday, so a combo index is getValue() - 1; Sunday (7)
        // selects index 6.
        weekday.setSelectedIndex(DayOfWeek.SUNDAY.getValue() - 1);

        time.setEditor(new JSpinner.DateEditor(time, "HH:mm"));

        folder.setPreferredSize(new Dimension(230, 30));

        JButton browse = new JButton(AppLocal.getIntString("button.arcabrowse"));
        browse.setFocusable(false);
        browse.setFont(FONT);
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser starts in the typed folder when the field is not blank.
            if (!folder.getText().trim().isEmpty()) {
                chooser.setCurrentDirectory(new File(folder.getText().trim()));
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        for (Component c : new Component[]{enabled, frequency, weekday, monthDay, time, folder, keep}) {
            c.setFont(FONT);
        }
        enabled.setOpaque(false);
        monthDay.setPreferredSize(new Dimension(70, 30));
        keep.setPreferredSize(new Dimension(70, 30));
        time.setPreferredSize(new Dimension(100, 30));
        last.setFont(FONT.deriveFont(13f));

        enabled.addActionListener(e -> {
            dirty.setDirty(true);
            refreshEnabled();
        });
        frequency.addActionListener(e -> {
            dirty.setDirty(true);
            refreshVisible();
        });
        weekday.addActionListener(dirty);
        monthDay.addChangeListener(dirty);
        time.addChangeListener(dirty);
        keep.addChangeListener(dirty);
        folder.getDocument().addDocumentListener(dirty);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 8, 5, 10);
        int row = 0;

        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 3;
        add(enabled, c);
        c.gridwidth = 1;

        // The weekday and month-day rows are added by hand rather than through addRow because
        // their labels are kept in fields so refreshVisible can hide them.
        row = addRow(c, row, "label.autobackupevery", frequency);
        c.gridx = 0;
        c.gridy = row;
        add(weekdayLabel, c);
        c.gridx = 1;
        add(weekday, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        add(monthDayLabel, c);
        c.gridx = 1;
        add(monthDay, c);
        row++;

        row = addRow(c, row, "label.autobackuptime", time);

        c.gridx = 0;
        c.gridy = row;
        add(label(AppLocal.getIntString("label.autobackupfolder")), c);
        c.gridx = 1;
        JPanel folderRow = new JPanel(new BorderLayout(8, 0));
        folderRow.setOpaque(false);
        folderRow.add(folder, BorderLayout.CENTER);
        folderRow.add(browse, BorderLayout.EAST);
        add(folderRow, c);
        row++;

        row = addRow(c, row, "label.autobackupkeep", keep);

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        add(last, c);

        // Brings the view in line with the defaults: daily (index 0) hides both the weekday and
        // month-day rows, and an unchecked box disables the inputs.
        refreshVisible();
        refreshEnabled();
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(FONT);
        return l;
    }

    /**
     * Places a label and input on the given row and returns the next free row number.
     */
    private int addRow(GridBagConstraints c, int row, String labelKey, Component input) {
        c.gridx = 0;
        c.gridy = row;
        add(label(AppLocal.getIntString(labelKey)), c);
        c.gridx = 1;
        add(input, c);
        return row + 1;
    }

    /**
     * Index 0 (daily) shows neither optional row; revalidate lays the grid out again after the
     * visibility changes.
     */
    private void refreshVisible() {
        int f = frequency.getSelectedIndex();
        weekday.setVisible(f == 1);
        weekdayLabel.setVisible(f == 1);
        monthDay.setVisible(f == 2);
        monthDayLabel.setVisible(f == 2);
        revalidate();
    }

    private void refreshEnabled() {
        boolean on = enabled.isSelected();
        for (Component c : new Component[]{frequency, weekday, monthDay, time, folder, keep}) {
            c.setEnabled(on);
        }
    }

    boolean hasChanged() {
        return dirty.isDirty();
    }

    /** Reads the schedule out of the config and resets the dirty flag. */
    void load(AppConfig config) {
        // BackupSchedule reads a plain Properties; copy the backup keys into one
        Properties p = new Properties();
        // Only keys that are present are copied, so BackupSchedule.from sees absent keys as
        // missing rather than as empty strings.
        for (String key : new String[]{"backup.auto", "backup.freq", "backup.time",
                "backup.weekday", "backup.monthday", "backup.folder", "backup.keep"}) {
            String value = config.getProperty(key);
            if (value != null) {
                p.setProperty(key, value);
            }
        }
        BackupSchedule schedule = BackupSchedule.from(p);

        enabled.setSelected(schedule.enabled);
        frequency.setSelectedIndex(schedule.frequency.ordinal());
        // The schedule's weekday is 1-based, Monday = 1, so subtracting one gives the combo index.
        weekday.setSelectedIndex(schedule.weekday - 1);
        monthDay.setValue(schedule.monthDay);
        time.setValue(toDate(schedule.time));
        folder.setText(schedule.folder == null ? "" : schedule.folder.toString());
        keep.setValue(schedule.keep);

        showLast();
        refreshVisible();
        refreshEnabled();
        // Setting the controls above fires their listeners and marks the panel dirty, so the flag
        // has to be cleared last.
        dirty.setDirty(false);
    }

    void save(AppConfig config) {
        BackupSchedule.Frequency[] frequencies = BackupSchedule.Frequency.values();
        config.setProperty("backup.auto", String.valueOf(enabled.isSelected()));
        // The code comes from values()[index], which relies on the combo order matching the enum
        // order.
        config.setProperty("backup.freq", frequencies[frequency.getSelectedIndex()].code);
        // The 1-based weekday is written back, so Sunday at index 6 is stored as "7".
        config.setProperty("backup.weekday", String.valueOf(weekday.getSelectedIndex() + 1));
        config.setProperty("backup.monthday", String.valueOf(((Number) monthDay.getValue()).intValue()));
        // Seconds are zero, so LocalTime.toString gives "HH:mm", for example "02:30".
        config.setProperty("backup.time", toTime((Date) time.getValue()).toString());
        config.setProperty("backup.folder", folder.getText().trim());
        config.setProperty("backup.keep", String.valueOf(((Number) keep.getValue()).intValue()));
        dirty.setDirty(false);
    }

    private void showLast() {
        AutoBackupService.Status status = AutoBackupService.status();
        if (status == null) {
            last.setText(" ");
            return;
        }
        // Green for a successful run and red for a failed one.
        last.setForeground(status.ok ? new Color(0x2E7D32) : new Color(0xC62828));
        // The ISO-style timestamp text has its 'T' replaced by a space.
        String when = status.time == null ? "" : status.time.toString().replace('T', ' ');
        // The HTML body wraps the message at 470 px, and '<' in the detail is escaped so the label
        // shows it literally.
        last.setText("<html><body style='width: 470px'>"
                + AppLocal.getIntString(status.ok ? "message.autobackuplastok" : "message.autobackuplastfail",
                        when, status.detail.replace("<", "&lt;"))
                + "</body></html>");
    }

    /**
     * Keeps today's date and sets only the hour and minute, with seconds and milliseconds zeroed.
     */
    private static Date toDate(LocalTime t) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, t.getHour());
        calendar.set(Calendar.MINUTE, t.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The date part is dropped and seconds and nanos are cleared, using the system zone to match
     * the Calendar in toDate.
     */
    private static LocalTime toTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime()
                .withSecond(0).withNano(0);
    }
}
