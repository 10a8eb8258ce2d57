package com.brivaro.pos.share;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Creacion de la base de datos unica y de su usuario de aplicacion.
 */
public final class ShareDatabase {

    /** Nombre de la base de datos. */
    public static final String SCHEMA = "unicentaopos";
    public static final String USER = "duopos";
    public static final int PORT = 3306;
    public static final String OPTIONS = "?zeroDateTimeBehavior=convertToNull";

    // Son identificadores escritos a mano dentro del SQL (MariaDB no parametriza nombres
    // de base de datos / usuario): solo se admite este charset.
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_]{1,32}");
    private static final Pattern SECRET = Pattern.compile("[A-Za-z0-9]{8,64}");

    /**
     * No I, O, l, 0 or 1. Every character is alphanumeric, so a length from 8 to 64 passes SECRET.
     */
    private static final String LETTERS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private ShareDatabase() {
    }

    /**
     * Contraseña aleatoria de la longitud pedida, sin caracteres faciles de confundir.
     */
    public static String newPassword(int length) {
        // A length of 0 returns "", which provisionStatements() and ShareCode reject.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    /**
     * Hosts desde los que puede venir la Secundaria: la LAN. Nunca '%'.
     */
    static List<String> allowedHosts() {
        List<String> hosts = new ArrayList<>();
        hosts.add("localhost");
        hosts.add("127.0.0.1");
        hosts.add("::1");
        // Together with 10.% and 172.16-31.%, these cover the three private IPv4 ranges.
        hosts.add("192.168.%");
        hosts.add("10.%");
        for (int b = 16; b <= 31; b++) {
            hosts.add("172." + b + ".%");
        }
        return hosts;
    }

    /**
     * Sentencias idempotentes: volver a correrlas deja el mismo estado.
     */
    static List<String> provisionStatements(String schema, String user, String password) {
        // Validation runs before any SQL is built, so a rejected value executes nothing. A null
        // argument throws from matcher().
        if (!SAFE.matcher(schema).matches() || !SAFE.matcher(user).matches()
                || !SECRET.matcher(password).matches()) {
            throw new IllegalArgumentException("unsafe name or password");
        }

        List<String> sql = new ArrayList<>();
        sql.add("CREATE DATABASE IF NOT EXISTS `" + schema + "`"
                + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");

        for (String host : allowedHosts()) {
            String account = "'" + user + "'@'" + host + "'";
            sql.add("CREATE USER IF NOT EXISTS " + account + " IDENTIFIED BY '" + password + "'");
            // IF NOT EXISTS no vuelve a poner la clave si ya existia.
            sql.add("ALTER USER " + account + " IDENTIFIED BY '" + password + "'");
            // Repeating GRANT on an existing account leaves its privileges unchanged.
            sql.add("GRANT ALL PRIVILEGES ON `" + schema + "`.* TO " + account);
        }
        sql.add("FLUSH PRIVILEGES");
        return sql;
    }

    /**
     * Conecta como root (sin elegir base de datos, el schema puede no existir aun) y
     * aplica las sentencias.
     */
    public static void provision(String host, int port, String rootUser, String rootPassword,
            String schema, String user, String password) throws SQLException {
        // The trailing "/" with no schema name is deliberate: CREATE DATABASE must run before the
        // schema exists.
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://" + host + ":" + port + "/", rootUser, rootPassword);
                Statement st = c.createStatement()) {
            for (String sql : provisionStatements(schema, user, password)) {
                // Statements run in order with no transaction. A failure midway leaves the earlier
                // ones applied, and a rerun completes the rest.
                st.execute(sql);
            }
        }
    }

    /**
     * Abre una conexion y comprueba con isValid() que el servidor responde.
     */
    public static boolean canConnect(String host, int port,
            String schema, String user, String password) {
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://" + host + ":" + port + "/" + schema + "?connectTimeout=5000",
                user, password)) {
            // connectTimeout is in milliseconds, while isValid takes seconds: 5000 ms and 5 s.
            return c.isValid(5);
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * null si conecta; si no, el mensaje del error.
     */
    public static String connectError(String host, int port,
            String schema, String user, String password) {
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://" + host + ":" + port + "/" + schema + "?connectTimeout=5000",
                user, password)) {
            // Success means the connection opened. It is closed at once without running a query.
            return null;
        } catch (SQLException ex) {
            return ex.getMessage();
        }
    }

    /**
     * El puerto responde dentro del timeout dado.
     */
    public static boolean portOpen(String host, int port, int timeoutMillis) {
        try (Socket socket = new Socket()) {
            // A timeout of 0 means Socket.connect waits indefinitely.
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

}
