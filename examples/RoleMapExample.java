/*
 * Example caller of RoleMapRepository: selects the role mapping implementation, maps USER to ROLE
 * and prints USER's roles. Only the -D properties on the command line choose how the
 * implementation is found, as a class or as a service.
 *
 * Its service loader stands in for the OSGi host: in a real deployment the host that embeds this
 * library hands in the IRoleMapServiceLoader. Here it answers from a small map of service
 * interface names to services.
 *
 * Run from a folder two levels below one that holds conf/admin (the Proxy's default directory):
 *   java -cp target/classes [-D...] examples/RoleMapExample.java USER ROLE
 */
import com.ibm.lwi.security.interfaces.IRoleMapRepository;
import com.ibm.lwi.security.rolemap.RoleMapRepository;
import com.ibm.lwi.security.rolemap.file.RoleMapRepositoryFileProxy;

import java.util.HashMap;
import java.util.Map;

public class RoleMapExample {

  public static void main(String[] args) throws Exception {
    Map<String, Object> services = new HashMap<>();
    services.put(IRoleMapRepository.class.getName(), new RoleMapRepositoryFileProxy());
    RoleMapRepository.setServiceLoader((serviceInterface, appID) -> services.get(serviceInterface));

    IRoleMapRepository mapper = RoleMapRepository.getDefaultImpl();
    mapper.mapUsersToRole(new String[] {args[0]}, args[1]);
    for (String role : mapper.getRolesByUser(args[0])) {
      System.out.println(role);
    }
  }
}
