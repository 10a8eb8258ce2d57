package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 *  Ordem persistida das áreas (ids de FLOORS), guardada nas configurações.
 */
public final class DuoFloorOrder {

    /** Chave da ordem nas configurações. */
    public static final String KEY = "floors.order";

    private DuoFloorOrder() {
    }

    /** Ordem salva (ids de FLOORS). Sem ordem, vazia. */
    public static List<String> load(com.brivaro.pos.forms.AppView app) {
        return parse(DuoSettings.get(app, KEY, ""));
    }

    /** "id1,id2,id3" -> ordem, ignorando vazios/duplicados. */
    static List<String> parse(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String id : s.split(",")) {
            // Ids are trimmed before the duplicate check, so " a,a ,b" gives [a, b].
            if (!id.trim().isEmpty() && !out.contains(id.trim())) {
                out.add(id.trim());
            }
        }
        return out;
    }

    public static void save(com.brivaro.pos.forms.AppView app, List<String> ids) throws SQLException {
        // An id containing a comma would load back as several ids.
        DuoSettings.save(app, Map.of(KEY, String.join(",", ids)));
    }

    /**
     * Ordena as áreas: primeiro as que estão na ordem salva, na posição
     * salva; as demais depois, pela ordem padrão Mesas → Quartos →
     * Delivery → Outras, e em empate pelo nome.
     */
    public static <T> void sort(List<T> floors, List<String> order,
            Function<T, String> id,
            Function<T, String> name) {
        floors.sort(Comparator
                .comparingInt((T f) -> {
                    int i = order.indexOf(id.apply(f));
                    // Ids missing from the saved order sort after all saved ones. With 3 saved
                    // ids, an unsaved "Delivery" area gets 3 + 2 = 5, so it comes after saved
                    // positions 0..2.
                    return i >= 0 ? i : order.size() + rank(name.apply(f));
                })
                .thenComparing(f -> name.apply(f) == null ? "" : name.apply(f).toLowerCase(Locale.ROOT)));
    }

    /**
     * Ranking padrão das áreas pelo nome: mesas primeiro, quartos
     * depois, delivery em seguida, as outras por último.
     */
    public static int rank(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Checks run in order and match substrings, so a name containing both a table word and a
        // room word ranks 0.
        if (n.contains("테이블") || n.contains("table") || n.contains("mesa") || n.contains("餐")) {
            return 0;
        }
        if (n.contains("객실") || n.contains("room") || n.contains("sala") || n.contains("habita")
                || n.contains("quarto") || n.contains("客房")) {
            return 1;
        }
        if (n.contains("배달") || n.contains("delivery") || n.contains("entrega")
                || n.contains("reparto") || n.contains("envío") || n.contains("envio")
                || n.contains("外卖")) {
            //  "Retirada" não entra aqui — é take-away, cai em "Outras"
            return 2;
        }
        return 3;
    }

    /**
     * Classe da área pelo nome, na mesma convenção de rank().
     */
    public static String kindOf(String name) {
        int r = rank(name);
        // Ranks 0 and 3 both give "table", so no other kind is returned.
        return r == 1 ? "room" : r == 2 ? "delivery" : "table";
    }

    /** move element de "from" para "to" (índices da grid). */
    public static List<String> moved(List<String> ids, int from, int to) {
        List<String> out = new ArrayList<>(ids);
        // Bad or equal indices return an unchanged copy. The caller's list is never modified.
        if (from < 0 || from >= out.size() || to < 0 || to >= out.size() || from == to) {
            return out;
        }
        String id = out.remove(from);
        // The insert goes into the shortened list: [a,b,c] moved 0 -> 2 gives [b,c,a].
        out.add(to, id);
        return out;
    }

    /** Lista mutável com os ids dados. */
    static List<String> list(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }
}
