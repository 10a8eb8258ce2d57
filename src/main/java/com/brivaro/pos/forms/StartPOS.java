/*
 * Runs the program and acts as the AppView every page and service uses. main applies the edition,
 * locale and theme, runs any NAS or shared-database setup, then builds and starts this window on
 * the event thread. The constructor opens the session, creates the schema, loads or opens this
 * host's cash session and shows the login. logIn creates a fresh JPrincipalApp for each sign-in
 * and starts the background services once. The field principal is null exactly while the login is
 * on screen, and the key dispatcher, the badge role and getAppUserView all depend on that.
 */
package com.brivaro.pos.forms;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.Session;
import com.brivaro.pos.backup.AutoBackupService;
import com.brivaro.pos.mobile.MobileOrders;
import com.brivaro.pos.mobile.SalesReportService;
import com.brivaro.pos.mobile.WsOrders;
import com.brivaro.pos.nas.NasSetup;
import com.brivaro.pos.nas.NasWait;
import com.brivaro.pos.notice.NoticePanel;
import com.brivaro.pos.notice.NoticeService;
import com.brivaro.pos.online.OnlineSyncService;
import com.brivaro.pos.online.ShopHome;
import com.brivaro.pos.online.WebOrderService;
import com.brivaro.pos.printer.DeviceTicket;
import com.brivaro.pos.share.ShareBadge;
import com.brivaro.pos.share.ShareSetup;
import com.brivaro.pos.share.ShareWait;
import com.brivaro.pos.ui.DuoPrintLog;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;
import com.brivaro.pos.update.UpdateService;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import lombok.extern.slf4j.Slf4j;

/**
 * The program: {@link #main} prepares the settings and the database, then shows the root window.
 * The root window is the {@link AppView} every page and service uses; it shows the login, and
 * after a user signs in, that user's principal window. Closing it ends the program.
 */
@Slf4j
public class StartPOS extends JFrame implements AppView {

    private final AppConfig config;
    private final Session session;
    /**
     * Beans cached by class name, created on first request; access goes through the synchronized
     * getBean.
     */
    private final Map<String, Object> beans = new HashMap<>();
    private final NoticePanel notices = new NoticePanel();
    private final LoginView login;
    private final ShareBadge badge;

    /**
     * Null while the login is on screen; replaced by a new instance at every sign-in.
     */
    private JPrincipalApp principal;
    private DeviceTicket device;
    private String location;
    /**
     * Set at the first login so that later logins do not start the services again.
     */
    private boolean servicesStarted;

    /**
     * The active cash session, filled by loadCash at construction and replaceable through
     * setActiveCash.
     */
    private String cashIndex;
    private int cashSequence;
    private Date cashStart;
    private Date cashEnd;

    /**
     * Opens the database of the configuration (making the tables of an empty one), finds this
     * till's open cash session and builds the login. The window is not shown yet.
     */
    public StartPOS(AppConfig config) throws BasicException {
        super("DuoPOS UI" + ShareBadge.titleSuffix());
        this.config = config;
        this.session = AppViewConnection.createSession(config);
        try {
            AppSchema.create(session.getConnection());
        } catch (SQLException e) {
            // Closes the session before throwing, so a failed schema creation does not leave the
            // connection open.
            session.close();
            throw new BasicException(e.getMessage(), e);
        }
        // Needs the tables created above; it finds this host's open cash session or opens one.
        loadCash();

        badge = ShareBadge.create(config);
        if (badge != null) {
            // Reads principal when called, so the badge sees the current user's role, or null
            // while logged out.
            badge.setViewerRole(() -> principal == null ? null : principal.getUser().getRole());
        }

        JButton power = DuoUi.iconButton("LogOut", AppLocal.getIntString("ui.start.quit"));
        power.addActionListener(e -> exit());
        login = new LoginView(this::logIn, notices, power);
        // Keys typed outside a text field go to the PIN, as on the keypad.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e ->
                e.getID() == KeyEvent.KEY_TYPED && principal == null && isActive()
                && !(e.getComponent() instanceof JTextComponent)
                && login.acceptKey(e.getKeyChar()));

        // Closing the window goes through exit(), so the page on screen can refuse and the session
        // is closed first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setMinimumSize(new Dimension(1024, 700));
        setSize(1366, 800);
        setLocationRelativeTo(null);
        showLogin();
    }

    /** Shows the window, starts the notices on the login screen and checks the licence. */
    public void start() {
        // A till set to the whole screen shows no window frame.
        setUndecorated("fullscreen".equals(config.getProperty("machine.screenmode")));
        // The undecorated setting must be made before setVisible, because a frame cannot change
        // decoration once it is displayable.
        setExtendedState(MAXIMIZED_BOTH);
        setVisible(true);
        NoticeService.start(config, notices);
        // A daemon thread, so the server call does not block the event thread or keep the program
        // alive.
        Thread check = new Thread(this::checkLicence, "licence-check");
        check.setDaemon(true);
        check.start();
    }

    /**
     * The PIN check of the login. A right PIN (or none needed) opens the user's principal
     * window; a wrong one clears the PIN.
     */
    public boolean logIn(AppUser user, String pin) {
        // A null user or a failed PIN check clears the entered PIN and leaves the login screen up.
        if (user == null || !user.authenticate(pin)) {
            login.clearPin();
            return false;
        }
        DuoFeatures.load(this);
        principal = new JPrincipalApp(this, user);
        setContentPane(principal);
        revalidate();
        repaint();
        // The principal window must be the content pane before its first page is shown.
        principal.showFirst();
        startServices();
        return true;
    }

    /** Back to the login, once the page on screen agrees to leave. */
    public void logout() {
        // If the page on screen refuses to leave, the user stays signed in. The old principal is
        // dropped only after it agrees.
        if (principal != null && !principal.deactivate()) {
            return;
        }
        principal = null;
        showLogin();
    }

    private void showLogin() {
        try {
            login.setPeople(((DataLogicSystem) getBean(DataLogicSystem.class.getName())).listPeopleVisible());
        } catch (BasicException e) {
            log.error("People not read", e);
            DuoUi.error(this, e.getMessage());
        }
        setContentPane(login);
        revalidate();
        repaint();
    }

    /** Closes the database and ends the program, once the page on screen agrees to leave. */
    private void exit() {
        if (principal != null && !principal.deactivate()) {
            return;
        }
        // The session is closed before the process ends, and only once the page has agreed.
        session.close();
        dispose();
        System.exit(0);
    }

    /** The services that run while the program is open; started at the first login. */
    private void startServices() {
        if (servicesStarted) {
            return;
        }
        servicesStarted = true;
        DuoPrintLog.init(this);
        ServerLink.start(config, this);
        UpdateService.start(config, getRootPane());
        WebOrderService.start(this);
        AutoBackupService.start(config);
        // The phone and wholesale services stay quiet while their settings are off.
        MobileOrders.start(this);
        WsOrders.start(this);
        SalesReportService.start(this);
        // Deferred until after the current event, so the login has finished showing before the
        // shop settings are read.
        SwingUtilities.invokeLater(() -> {
            ShopHome.atStart(this, config, session);
            // After the shop settings kept in the database are read: they say whether the link is on.
            OnlineSyncService.startIfEnabled(config, getInventoryLocation());
        });
    }

    /**
     * Asks the licence server about this machine and shows the licence notice when it is not
     * registered, has expired, or its expiry is unknown. The program carries on after the notice.
     */
    private void checkLicence() {
        // No expiry with error "not registered" gives notregistered, no expiry otherwise gives
        // unknown, and a negative daysLeft gives expired. Any other result shows nothing. The kind
        // also builds the message keys, such as "license.expired.title".
        LicenseStatus.Result r = LicenseStatus.check(config);
        String kind;
        if (r.expiry == null) {
            kind = "not registered".equals(r.error) ? "notregistered" : "unknown";
        } else if (r.daysLeft() < 0) {
            kind = "expired";
        } else {
            return;
        }
        // Both notregistered and unknown use the NOT_REGISTERED window; only expired uses EXPIRED.
        LicenseWindow.show("expired".equals(kind) ? LicenseWindow.Kind.EXPIRED : LicenseWindow.Kind.NOT_REGISTERED,
                AppLocal.getIntString("license.small"),
                AppLocal.getIntString("license." + kind + ".title"),
                AppLocal.getIntString("license." + kind + ".help", r.expiryText()),
                AppLocal.getIntString("license.reference"),
                LicenseStatus.displayMac(),
                AppLocal.getIntString("license.copy"),
                AppLocal.getIntString("license.copied"),
                AppLocal.getIntString("license.note"),
                AppLocal.getIntString("button.close"));
    }

    private void loadCash() throws BasicException {
        // Positions 0 to 3 of the cash array are the index, sequence, start date and end date, as
        // passed to setActiveCash.
        DataLogicSystem dls = (DataLogicSystem) getBean(DataLogicSystem.class.getName());
        Object[] cash = dls.findActiveCash(config.getHost());
        if (cash == null) {
            cash = dls.openCash(config.getHost());
        }
        setActiveCash((String) cash[0], (Integer) cash[1], (Date) cash[2], (Date) cash[3]);
        // May be null; getInventoryLocation then answers "0".
        location = dls.findFirstLocation();
    }

    /** The share badge for the principal window's header; null when not shared. */
    JComponent getShareBadge() {
        return badge;
    }

    @Override
    public AppProperties getProperties() {
        return config;
    }

    @Override
    public AppUserView getAppUserView() {
        return principal;
    }

    @Override
    public synchronized Object getBean(String className) {
        Object bean = beans.get(className);
        if (bean == null) {
            try {
                bean = Class.forName(className).getDeclaredConstructor().newInstance();
                // A bean is cached only after init succeeds, so a failed one is created again on
                // the next request.
                bean.getClass().getMethod("init", Session.class).invoke(bean, session);
            } catch (InvocationTargetException e) {
                // Unwraps the exception thrown by init so its message, not the reflective
                // wrapper's, is reported.
                throw new IllegalStateException("Bean " + className + " not made: "
                        + e.getCause().getMessage(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Bean " + className + " not made: " + e.getMessage(), e);
            }
            beans.put(className, bean);
        }
        return bean;
    }

    @Override
    public String getInventoryLocation() {
        return location == null ? "0" : location;
    }

    @Override
    public String getActiveCashIndex() {
        return cashIndex;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public int getActiveCashSequence() {
        return cashSequence;
    }

    @Override
    public Date getActiveCashDateStart() {
        return cashStart;
    }

    @Override
    public Date getActiveCashDateEnd() {
        return cashEnd;
    }

    @Override
    public void setActiveCash(String money, int sequence, Date start, Date end) {
        cashIndex = money;
        cashSequence = sequence;
        cashStart = start;
        cashEnd = end;
    }

    @Override
    public synchronized DeviceTicket getDeviceTicket() {
        if (device == null) {
            device = new DeviceTicket(config);
        }
        return device;
    }

    /**
     * Starts the program: the edition choice, the settings, the look, the shared or NAS database
     * set-up and wait (only on such installations), then the root window.
     */
    public static void main(String[] args) {
        // Everything before invokeLater runs on the main thread, including the NAS and
        // shared-database setup.
        EditionChoice.apply();
        AppConfig config = AppConfig.getInstance();
        String language = config.getProperty("user.language");
        if (language != null && !language.isEmpty()) {
            // Country and variant may be unset; nz turns null into an empty string, which the
            // Locale constructor accepts.
            Locale.setDefault(new Locale(language, nz(config.getProperty("user.country")),
                    nz(config.getProperty("user.variant"))));
        }
        DuoTheme.install();
        NasSetup.runIfNeeded(config);
        ShareSetup.runIfNeeded(config);
        // Waiting only on NAS or shared installations, then building the window; all of it runs on
        // the event thread.
        SwingUtilities.invokeLater(() -> {
            // On the event thread, so the wait screen's "Change settings" question is answered
            // before the database is checked again.
            if (NasSetup.enabled()) {
                NasWait.waitForDatabase(config);
            } else if (ShareSetup.mode() != null) {
                ShareWait.waitForDatabase(config, ShareSetup.mode());
            }
            try {
                new StartPOS(config).start();
            } catch (BasicException | RuntimeException e) {
                log.error("The program cannot start", e);
                JOptionPane.showMessageDialog(null, AppLocal.getIntString("ui.start.nodb", e.getMessage()),
                        "DuoPOS UI", JOptionPane.ERROR_MESSAGE);
                // A window that cannot be built, for example when the database cannot be opened,
                // ends the program with status 1 after the message.
                System.exit(1);
            }
        });
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
