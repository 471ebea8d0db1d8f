/*
 * Runs the programs that take no data directory argument from root/run/here, so that
 * ../../conf/admin resolves to root/conf/admin inside the temporary tree. The JUnit driver is
 * checked for its exact output and the files it creates; examples/RoleMapExample.java is run in
 * source-file mode, once selecting the proxy as a class, once as a service and once with an
 * unknown service name.
 */
package com.ibm.lwi.security.rolemap.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs that work on the default directory ../../conf/admin, run as the README runs them. */
class DefaultDirectoryProgramsTest {

  @TempDir
  File root;
  File workingDirectory;
  File confAdmin;

  /**
   * Both directories must be created before any child runs; the assertion stops the test if either
   * mkdirs fails.
   */
  @BeforeEach
  void layOut() {
    confAdmin = new File(root, "conf/admin");
    workingDirectory = new File(root, "run/here");
    assertTrue(confAdmin.mkdirs() && workingDirectory.mkdirs());
  }

  @Test
  void driverRunsEachOperationAndPrintsTheMapBeforeAndAfter() throws Exception {
    // Each operation name is followed by its own arguments: users and role for the map and remove
    // calls, nothing for getRoles, a role for getUsersByRole.
    ChildJava result = ChildJava.run(workingDirectory, JUnit.class.getName(),
        "mapUsersToRole", "alice,bob", "admin", "mapGroupsToRole", "staff", "admin", "getRoles",
        "removeUsersFromRole", "bob", "admin", "getUsersByRole", "admin");

    assertEquals(0, result.exitCode, result.err);
    String n = System.lineSeparator();
    // The map dumps join their lines with a literal newline and indent entries with a tab, while
    // all other lines end with the platform separator, so the expected text mixes both.
    assertEquals(n + "Before:" + n + "user2role:" + n + "group2role:" + n + "app2role:" + n + n
        + "mapUsersToRole(alice,bob-admin)=true" + n
        + "mapGroupsToRole(staff-admin)=true" + n
        + "getRoles()= admin" + n
        + "removeUsersFromRole(bob-admin)=true" + n
        + "getUsersByRole(admin)= alice" + n + n
        + "After:" + n + "user2role:\n\talice=admin\ngroup2role:\n\tstaff=admin\napp2role:\n" + n,
        result.out);
    assertTrue(new File(confAdmin, "roleuser.dat").isFile() && new File(confAdmin, "rolegroup.dat").isFile());
  }

  @Test
  void exampleSelectsTheProxyAsAClassAndAsAService() throws Exception {
    // The path is relative to the test's own working directory and made absolute because the child
    // runs in workingDirectory; the -D options must come before the source file so they reach the
    // child JVM.
    String example = new File("examples/RoleMapExample.java").getAbsolutePath();
    String property = "-Dcom.ibm.lwi.rolemappingimplementation=";
    String n = System.lineSeparator();

    ChildJava asClass = ChildJava.run(workingDirectory,
        property + RoleMapRepositoryFileProxy.class.getName(), example, "alice", "admin");
    assertEquals(0, asClass.exitCode, asClass.err);
    assertEquals("admin" + n, asClass.out);

    // This run shares conf/admin with the first, so alice now holds admin from that run and
    // auditor from this one.
    ChildJava asService = ChildJava.run(workingDirectory,
        property + "com.ibm.lwi.security.interfaces.IRoleMapRepository",
        "-Dcom.ibm.lwi.rolemappingimplementation.isService=true", example, "alice", "auditor");
    assertEquals(0, asService.exitCode, asService.err);
    assertEquals("admin" + n + "auditor" + n, asService.out);

    // The example's loader finds no service under this name and returns null, so the child must
    // end with exit code 1 and the not-found message on standard error.
    ChildJava unknown = ChildJava.run(workingDirectory, property + "com.example.NoSuchService",
        "-Dcom.ibm.lwi.rolemappingimplementation.isService=true", example, "alice", "auditor");
    assertEquals(1, unknown.exitCode);
    assertTrue(unknown.err.contains("The role mapping implementation com.example.NoSuchService was not found."),
        unknown.err);
  }
}
