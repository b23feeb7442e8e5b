/*
 * Reads the input lines through the inherited apriin and turns each seven-character record into a
 * map: type A gives tipo and anno from characters 1 to 4, types M, V and C also give mese from
 * characters 5 and 6. For example "M1234AB" gives tipo M, anno 1234 and mese AB, since the fields
 * are cut without checks.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import uty.Datainout;

public class Ecdacbl extends Datainout {

    private final static int recordlen = 7;

    public static List<TreeMap<String, String>> popolainput() throws Throwable {

        List<String> ingresso = apriin();
        List<TreeMap<String, String>> uscita = new ArrayList<TreeMap<String, String>>();
        String tipo;
        TreeMap<String, String> data = null;

        for (String in : ingresso) {
            // Lines of any other length, and records of any other type, are dropped without a
            // message.
            if (in.length() != recordlen) {
                continue;
            }

            tipo = in.substring(0, 1);

            if (tipo.equals("A")) {
                data = new TreeMap<String, String>();
                data.put("tipo", tipo);
                data.put("anno", in.substring(1, 5));
            } else if (tipo.equals("M") || tipo.equals("V") || tipo.equals("C")) {
                data = new TreeMap<String, String>();
                data.put("tipo", tipo);
                data.put("anno", in.substring(1, 5));
                data.put("mese", in.substring(5, 7));
            } else {
                continue;
            }

            uscita.add(data);
        }
        return uscita;
    }

}
