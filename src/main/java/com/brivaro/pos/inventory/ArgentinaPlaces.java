/*
 * Holds a fixed table of Argentine provinces and their cities, filled once in a static block, with
 * lookup and type-ahead helpers over it. Every comparison goes through plain, which trims, strips
 * accent marks and lowercases, so "cordoba" matches "Córdoba". The places method uses provinceOf
 * to choose between one province's cities and every city tagged with its province. The filter
 * method then orders any such list with prefix matches ahead of substring matches. After
 * initialization the table is only read, and provinces and places hand out new lists.
 */
package com.brivaro.pos.inventory;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provincias y ciudades/localidades de Argentina.
 */
public final class ArgentinaPlaces {

    /**
     * Never instantiated; every member is static.
     */
    private ArgentinaPlaces() { }

    /** Provincia → ciudades. */
    private static final Map<String, String[]> PLACES = new LinkedHashMap<>();
    static {
        // The short key is the one stored; provinceOf maps the long spellings of the capital onto
        // it.
        PLACES.put("CABA", new String[] {
            "Agronomía", "Almagro", "Balvanera", "Barracas", "Belgrano", "Boedo",
            "Caballito", "Chacarita", "Coghlan", "Colegiales", "Constitución",
            "Flores", "Floresta", "La Boca", "La Paternal", "Liniers", "Mataderos",
            "Monte Castro", "Montserrat", "Nueva Pompeya", "Núñez", "Palermo",
            "Parque Avellaneda", "Parque Chacabuco", "Parque Chas", "Parque Patricios",
            "Puerto Madero", "Recoleta", "Retiro", "Saavedra", "San Cristóbal",
            "San Nicolás", "San Telmo", "Vélez Sarsfield", "Versalles", "Villa Crespo",
            "Villa del Parque", "Villa Devoto", "Villa General Mitre", "Villa Lugano",
            "Villa Luro", "Villa Ortúzar", "Villa Pueyrredón", "Villa Real",
            "Villa Riachuelo", "Villa Santa Rita", "Villa Soldati", "Villa Urquiza"
        });
        PLACES.put("Buenos Aires", new String[] {
            "La Plata", "Mar del Plata", "Bahía Blanca", "Quilmes", "Bernal", "Lanús",
            "Lomas de Zamora", "Banfield", "Temperley", "Avellaneda", "Adrogué",
            "Burzaco", "Berazategui", "Florencio Varela", "Esteban Echeverría",
            "Ezeiza", "San Justo", "Ramos Mejía", "Isidro Casanova", "González Catán",
            "Morón", "Castelar", "Haedo", "Ituzaingó", "Hurlingham", "Merlo",
            "Moreno", "General Rodríguez", "Luján", "Pilar", "Escobar", "Tigre",
            "San Fernando", "San Isidro", "Martínez", "Vicente López", "Olivos",
            "Florida", "San Martín", "Caseros", "José C. Paz", "San Miguel",
            "Malvinas Argentinas", "Campana", "Zárate", "Pergamino", "Junín",
            "Tandil", "Olavarría", "Azul", "Necochea", "San Nicolás de los Arroyos",
            "Chivilcoy", "Mercedes", "Cañuelas", "Chascomús", "Berisso", "Ensenada",
            "Villa Gesell", "Pinamar", "Tres Arroyos"
        });
        PLACES.put("Catamarca", new String[] {
            "San Fernando del Valle de Catamarca", "Valle Viejo", "Fray Mamerto Esquiú",
            "Belén", "Andalgalá", "Tinogasta", "Santa María"
        });
        PLACES.put("Chaco", new String[] {
            "Resistencia", "Barranqueras", "Presidencia Roque Sáenz Peña",
            "Villa Ángela", "Charata", "Juan José Castelli", "Fontana"
        });
        PLACES.put("Chubut", new String[] {
            "Rawson", "Trelew", "Puerto Madryn", "Comodoro Rivadavia", "Esquel",
            "Gaiman", "Sarmiento"
        });
        PLACES.put("Córdoba", new String[] {
            "Córdoba", "Río Cuarto", "Villa María", "Villa Carlos Paz", "San Francisco",
            "Alta Gracia", "Río Tercero", "Jesús María", "Bell Ville", "La Falda",
            "Cosquín", "Marcos Juárez"
        });
        PLACES.put("Corrientes", new String[] {
            "Corrientes", "Goya", "Paso de los Libres", "Curuzú Cuatiá", "Mercedes",
            "Santo Tomé", "Esquina", "Ituzaingó"
        });
        PLACES.put("Entre Ríos", new String[] {
            "Paraná", "Concordia", "Gualeguaychú", "Concepción del Uruguay",
            "Gualeguay", "Villaguay", "Victoria", "Colón", "Chajarí", "La Paz"
        });
        PLACES.put("Formosa", new String[] {
            "Formosa", "Clorinda", "Pirané", "El Colorado", "Las Lomitas"
        });
        PLACES.put("Jujuy", new String[] {
            "San Salvador de Jujuy", "Palpalá", "San Pedro de Jujuy",
            "Libertador General San Martín", "Perico", "Humahuaca", "Tilcara",
            "La Quiaca"
        });
        PLACES.put("La Pampa", new String[] {
            "Santa Rosa", "General Pico", "Toay", "Realicó", "General Acha",
            "Eduardo Castex"
        });
        PLACES.put("La Rioja", new String[] {
            "La Rioja", "Chilecito", "Aimogasta", "Chamical", "Chepes"
        });
        PLACES.put("Mendoza", new String[] {
            "Mendoza", "Godoy Cruz", "Guaymallén", "Las Heras", "Luján de Cuyo",
            "Maipú", "San Rafael", "San Martín", "Rivadavia", "Tunuyán", "Malargüe",
            "General Alvear"
        });
        PLACES.put("Misiones", new String[] {
            "Posadas", "Oberá", "Eldorado", "Puerto Iguazú", "Garupá", "Apóstoles",
            "Leandro N. Alem", "Jardín América"
        });
        PLACES.put("Neuquén", new String[] {
            "Neuquén", "Plottier", "Centenario", "Cutral Có", "Plaza Huincul", "Zapala",
            "San Martín de los Andes", "Villa La Angostura", "Junín de los Andes"
        });
        PLACES.put("Río Negro", new String[] {
            "Viedma", "San Carlos de Bariloche", "General Roca", "Cipolletti",
            "Villa Regina", "Allen", "Cinco Saltos", "El Bolsón", "San Antonio Oeste"
        });
        PLACES.put("Salta", new String[] {
            "Salta", "San Ramón de la Nueva Orán", "Tartagal", "General Güemes",
            "Metán", "Cafayate", "Rosario de Lerma"
        });
        PLACES.put("San Juan", new String[] {
            "San Juan", "Rawson", "Chimbas", "Rivadavia", "Santa Lucía", "Pocito",
            "Caucete"
        });
        PLACES.put("San Luis", new String[] {
            "San Luis", "Villa Mercedes", "Merlo", "Juana Koslay", "La Punta"
        });
        PLACES.put("Santa Cruz", new String[] {
            "Río Gallegos", "Caleta Olivia", "Pico Truncado", "Puerto Deseado",
            "El Calafate", "Las Heras", "Puerto San Julián"
        });
        PLACES.put("Santa Fe", new String[] {
            "Santa Fe", "Rosario", "Rafaela", "Venado Tuerto", "Reconquista",
            "Villa Gobernador Gálvez", "Santo Tomé", "Esperanza", "San Lorenzo",
            "Casilda", "Villa Constitución", "Funes"
        });
        PLACES.put("Santiago del Estero", new String[] {
            "Santiago del Estero", "La Banda", "Termas de Río Hondo", "Añatuya",
            "Frías", "Fernández"
        });
        PLACES.put("Tierra del Fuego", new String[] {
            "Ushuaia", "Río Grande", "Tolhuin"
        });
        PLACES.put("Tucumán", new String[] {
            "San Miguel de Tucumán", "Yerba Buena", "Tafí Viejo", "Banda del Río Salí",
            "Concepción", "Aguilares", "Famaillá", "Monteros", "Tafí del Valle"
        });
    }

    /**
     * Copies the keys into a new list, so a caller editing the result leaves the table untouched.
     */
    public static List<String> provinces() {
        return new ArrayList<>(PLACES.keySet());
    }

    /** Ciudades de una provincia; sin provincia reconocida, todas con su provincia. */
    public static List<String> places(String province) {
        // provinceOf returns null for null, blank or unrecognised input, and all three fall
        // through to the full list below.
        String key = provinceOf(province);
        List<String> out = new ArrayList<>();
        if (key != null) {
            // Copies element by element, so the caller never holds the stored array and cannot
            // alter it.
            for (String c : PLACES.get(key)) {
                out.add(c);
            }
        } else {
            for (Map.Entry<String, String[]> e : PLACES.entrySet()) {
                for (String c : e.getValue()) {
                    // Each city carries its province after " · ", e.g. "Merlo · Buenos Aires" and
                    // "Merlo · San Luis", which keeps repeated names distinct in the combined
                    // list.
                    out.add(c + " · " + e.getKey());
                }
            }
        }
        return out;
    }

    /** Calza el nombre escrito con una provincia real, o null. Flexible a
     *  acentos y mayúsculas, y a los nombres largos de CABA. */
    public static String provinceOf(String name) {
        // plain turns null into "", so both null and whitespace-only names return null here.
        String n = plain(name);
        if (n.isEmpty()) {
            return null;
        }
        // Compared after normalising, so "Capital Federal" or "Ciudad Autónoma de Buenos Aires" in
        // any case or accenting maps to CABA; plain "caba" is caught by the loop below.
        if (n.equals("capital federal")
                || n.equals("ciudad autonoma de buenos aires")
                || n.equals("ciudad de buenos aires")) {
            return "CABA";
        }
        // A linear scan that normalises each key on every call. It returns the key as stored, with
        // its accents, e.g. "  NEUQUEN " gives "Neuquén".
        for (String p : PLACES.keySet()) {
            if (plain(p).equals(n)) {
                return p;
            }
        }
        return null;
    }

    /** Provincias donde figura esa ciudad. */
    public static List<String> provincesOf(String place) {
        // Has no empty check. A null or blank place becomes "", and no stored city normalises to
        // "", so the result is an empty list.
        String n = plain(place);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String[]> e : PLACES.entrySet()) {
            for (String c : e.getValue()) {
                if (plain(c).equals(n)) {
                    out.add(e.getKey());
                }
            }
        }
        return out;
    }

    /** Normaliza para comparar: sin acentos, minúsculas. */
    public static String plain(String s) {
        if (s == null) {
            return "";
        }
        // NFD splits each accented letter into a base letter plus combining marks, and \p{M}
        // removes the marks, so "Núñez" becomes "nunez". Locale.ROOT keeps lowercasing independent
        // of the default locale's special rules. Trimming first keeps surrounding spaces from
        // spoiling equality.
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Filtra una lista por lo escrito: los que EMPIEZAN con el texto primero
     * (como escribir "Córd" y que ofrezca Córdoba antes que "La Córdoba"),
     * después los que lo contienen, todo sin acentos ni mayúsculas. Vacío
     * devuelve la lista entera.
     */
    public static List<String> filter(List<String> items, String typed) {
        // On an empty query the same list instance comes back, not a copy, so changes to it reach
        // the caller's list.
        String q = plain(typed);
        if (q.isEmpty()) {
            return items;
        }
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String i : items) {
            String p = plain(i);
            // The else-if puts each item in only one bucket, and both buckets keep the input
            // order. For example, ["La Córdoba", "Córdoba"] typed "cord" puts "Córdoba" in starts
            // and "La Córdoba" in contains, giving ["Córdoba", "La Córdoba"].
            if (p.startsWith(q)) {
                starts.add(i);
            } else if (p.contains(q)) {
                contains.add(i);
            }
        }
        // The prefix list is reused as the result, with the substring matches appended after it;
        // items matching neither are dropped.
        starts.addAll(contains);
        return starts;
    }
}
