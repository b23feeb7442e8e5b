/*
 * Command-line environment kept as a lazily created static singleton. go parses the arguments,
 * takes argument 0 as user, 1 as password and 2 as temp directory, and on TsException writes the
 * error and exits with status 0.
 */
package Evterex;

import uty.Environment;
import uty.Gerrori;
import uty.TsException;

public class RigaComando extends Environment {
    
    public static RigaComando rc = null;
    
    public RigaComando(){
        super();
    }
    
    public RigaComando(String[] args) {
        super(args);
    }
    
    public RigaComando(String[] args, int narg) {
        super(args, narg);
    }
    
    public static RigaComando getInstance() {
        if ( rc == null) {
            rc = new RigaComando();
        }
        return(rc);
    }
    
    /**
     * metodo per gestire la riga di comando
     */
    public void go() {
        try {
            elabora();
            // Fewer than three arguments raise ArrayIndexOutOfBoundsException, which this catch
            // does not handle.
            setTempdir(getArgomenti()[2].trim());
            setUser(getArgomenti()[0].trim());
            setPasswd(getArgomenti()[1].trim());
            puliscifuori();
        } catch (TsException ts) {
            new Gerrori(ts, getClass());
            Gerrori.scrivierrore();
            System.exit(0);
        }
    }
    
}
