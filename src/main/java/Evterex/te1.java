/*
 * Shows sign-aware digit parsing: '  -10,00' loses its spaces, keeps the minus as mul = -1,
 * becomes 1000 and prints -1000 through %+05d.
 */
package Evterex;

public class te1 {

    public static void main(String[] args) {
        String stringa = "  -10,00";
        stringa = stringa.replaceAll("\\s+", "");
        int mul = 1;
        if (stringa.startsWith("-")) {
            mul = -1;
        }
        stringa = stringa.replaceAll("\\D+","");
        System.out.println(String.format("%+05d", Integer.parseInt(stringa) * mul));
        
        stringa = "/dama/peppe/id=1.3.7";
        String pattern = "id=1.3.7";
    }
}
