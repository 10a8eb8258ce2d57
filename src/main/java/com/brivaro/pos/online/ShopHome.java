package com.brivaro.pos.online;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.DbChoices;
import com.brivaro.pos.ui.DuoUi;

import java.awt.Component;
import java.sql.SQLException;
import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

/**
 * Decides at start where the web shop connection of a database comes from:
 * the database's own settings, or the one remembered in the properties file,
 * which the user is asked about once.
 */
@Slf4j
public final class ShopHome {

    private ShopHome() {
    }

    /**
     * What to do about the web shop: use the database's own connection, leave
     * it when the feature is off, ask about the file's shop, or mark none.
     */
    static String decide(boolean ownInDatabase, boolean featureOn, boolean fileHasShop) {
        // The database's own connection wins even when the feature is off.
        if (ownInDatabase) {
            return "use";
        }
        if (!featureOn) {
            return "leave";
        }
        // The returned words must match the case labels in atStart.
        return fileHasShop ? "ask" : "none";
    }

    /**
     * Attaches the database's own web shop connection, or offers to move the
     * one the properties file remembers into the database.
     */
    public static void atStart(Component owner, AppProperties props, Session session) {
        try {
            boolean own = OnlineSettings.attach(session);
            switch (decide(own, OnlineSettings.editionAvailable(), OnlineSettings.fileHasShop(props))) {
                case "ask": {
                    String url = OnlineSettings.normalizeUrl(props.getProperty("online.url"));
                    String database = DbChoices.label(props, DbChoices.active(props));
                    // Declining records that this database has no web shop, and the file's
                    // connection is not moved.
                    if (DuoUi.confirm(owner, MessageFormat.format(
                            AppLocal.getIntString("ui.shophome.ask"), url, database))) {
                        OnlineSettings.adopt(props);
                        log.info("Web shop connection {} moved into the database {}", url, database);
                    } else {
                        OnlineSettings.keepNone();
                        log.info("Database {} marked as not connected to a web shop", database);
                    }
                    break;
                }
                case "none": {
                    OnlineSettings.keepNone();
                    break;
                }
                // "use" and "leave" need nothing more: attach has already run.
                default:
                    break;
            }
        } catch (SQLException | RuntimeException e) {
            log.warn("Web shop connection not read from the database: {}", e.getMessage());
        }
    }
}
