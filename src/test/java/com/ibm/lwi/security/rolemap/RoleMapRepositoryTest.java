/*
 * Checks how RoleMapRepository.getDefaultImpl picks an implementation from two system properties
 * and an installed IRoleMapServiceLoader, and which message it throws when it fails. Each test
 * sets the implementation property, the isService flag and the loader, and clearSelection resets
 * all three after every test so one test's selection never reaches the next. A successful lookup
 * is kept for the rest of the JVM, so the failure tests must run first and the success test is
 * ordered last.
 */
package com.ibm.lwi.security.rolemap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.lwi.security.interfaces.IRoleMapRepository;
import com.ibm.lwi.security.rolemap.file.RoleMapRepositoryFileImpl;
import com.ibm.lwi.security.rolemap.file.Utils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A successful getDefaultImpl keeps its singleton for the JVM, so the success runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoleMapRepositoryTest {

  /**
   * In service mode this name is both the value of the implementation property and, as the third
   * test shows, what the loader receives as serviceInterface and as appID.
   */
  private static final String INTERFACE = IRoleMapRepository.class.getName();

  /**
   * Runs after every test, including one that fails part way, so the next test starts with no
   * property set and no loader installed.
   */
  @AfterEach
  void clearSelection() {
    System.clearProperty(RoleMapRepository.ROLE_IMPL_PROPERTY);
    System.clearProperty(RoleMapRepository.ROLE_PROP_IS_SERVICE);
    RoleMapRepository.setServiceLoader(null);
  }

  /**
   * Sets only what is non-null, so failure(null, null) leaves the property unset; a non-null
   * loader also switches service mode on. Returns the message of the RuntimeException that
   * getDefaultImpl is expected to throw.
   */
  private static String failure(String implementation, IRoleMapServiceLoader loader) {
    if (implementation != null) {
      System.setProperty(RoleMapRepository.ROLE_IMPL_PROPERTY, implementation);
    }
    if (loader != null) {
      System.setProperty(RoleMapRepository.ROLE_PROP_IS_SERVICE, "true");
      RoleMapRepository.setServiceLoader(loader);
    }
    return assertThrows(RuntimeException.class, RoleMapRepository::getDefaultImpl).getMessage();
  }

  @Test
  @Order(1)
  void classSelectionFailures() {
    // With no property set, the message is just the property name followed by "=null", with no
    // text from the message bundle.
    assertEquals(RoleMapRepository.ROLE_IMPL_PROPERTY + "=null", failure(null, null));

    // For an unknown class name the ClassNotFoundException is kept as the cause, and its toString
    // is the second argument of ERROR_LOADING_REPOSITORY.
    RuntimeException e = assertThrows(RuntimeException.class, () -> {
      System.setProperty(RoleMapRepository.ROLE_IMPL_PROPERTY, "com.example.NoSuchMapper");
      RoleMapRepository.getDefaultImpl();
    });
    assertEquals(Utils.getMessage("ERROR_LOADING_REPOSITORY",
        RoleMapRepository.ROLE_IMPL_PROPERTY + "=com.example.NoSuchMapper", e.getCause().toString()),
        e.getMessage());
    assertEquals(ClassNotFoundException.class, e.getCause().getClass());
  }

  @Test
  @Order(2)
  void serviceSelectionFailures() {
    // Service mode with no loader installed, because clearSelection set it to null, must fail with
    // SERVICE_LOADER_NOT_SET.
    System.setProperty(RoleMapRepository.ROLE_PROP_IS_SERVICE, "true");
    System.setProperty(RoleMapRepository.ROLE_IMPL_PROPERTY, INTERFACE);
    assertEquals(Utils.getMessage("SERVICE_LOADER_NOT_SET"),
        assertThrows(RuntimeException.class, RoleMapRepository::getDefaultImpl).getMessage());

    // A loader that answers null gives MAPPER_NOT_FOUND; one that answers a String, which is not
    // an IRoleMapRepository, gives INCORRECT_OBJECT_TYPE.
    assertEquals(Utils.getMessage("MAPPER_NOT_FOUND", INTERFACE),
        failure(INTERFACE, (service, appID) -> null));
    assertEquals(Utils.getMessage("INCORRECT_OBJECT_TYPE", INTERFACE),
        failure(INTERFACE, (service, appID) -> "not a repository"));

    // The lambda can throw an IOException only because the loader's method declares a checked
    // exception; getDefaultImpl must wrap that same instance as the cause of its RuntimeException.
    IOException checked = new IOException("bundle stopped");
    RoleMapRepository.setServiceLoader((service, appID) -> {
      throw checked;
    });
    RuntimeException e = assertThrows(RuntimeException.class, RoleMapRepository::getDefaultImpl);
    assertEquals(Utils.getMessage("COULD_NOT_LOAD_SERVICE", INTERFACE, checked.toString()), e.getMessage());
    assertSame(checked, e.getCause());
  }

  @Test
  @Order(3)
  void serviceSelectionReturnsTheLoadedServiceAndKeepsIt(@TempDir File dir) throws Exception {
    // A real file implementation over a temporary directory, so the returned object can be used as
    // well as compared.
    RoleMapRepositoryFileImpl service = new RoleMapRepositoryFileImpl(dir.getPath());
    List<String> calls = new ArrayList<>();
    System.setProperty(RoleMapRepository.ROLE_IMPL_PROPERTY, INTERFACE);
    System.setProperty(RoleMapRepository.ROLE_PROP_IS_SERVICE, "true");
    // Records every loader call, so the test can count lookups and see the arguments of each.
    RoleMapRepository.setServiceLoader((serviceInterface, appID) -> {
      calls.add(serviceInterface + " " + appID);
      return service;
    });

    IRoleMapRepository mapper = RoleMapRepository.getDefaultImpl();

    assertSame(service, mapper);
    // Exactly one lookup, with the interface name passed both as the service interface and as the
    // appID.
    assertEquals(List.of(INTERFACE + " " + INTERFACE), calls);
    mapper.mapUsersToRole(new String[] {"alice"}, "admin");
    assertArrayEquals(new String[] {"alice"}, mapper.getUsersByRole("admin"));
    // With the property cleared the same instance still comes back and the loader is not called
    // again: the first result is kept, which is why this test runs last.
    System.clearProperty(RoleMapRepository.ROLE_IMPL_PROPERTY);
    assertSame(service, RoleMapRepository.getDefaultImpl());
    assertEquals(1, calls.size());
  }
}
