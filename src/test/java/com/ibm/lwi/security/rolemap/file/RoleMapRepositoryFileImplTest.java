/*
 * Exercises RoleMapRepositoryFileImpl directly on a temporary directory: the stored form of the
 * three data files, whose values are roles joined by '>', rereading files changed by someone else,
 * the case-sensitivity system property, the lock file around writes, calls from several threads
 * and rejected arguments. write replaces a file and stamps it in the future so the repository
 * treats it as changed; dat reads a file back as Properties to check exactly what was stored.
 */
package com.ibm.lwi.security.rolemap.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.lwi.security.exceptions.RoleMappingException;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoleMapRepositoryFileImplTest {

  @TempDir
  File dir;

  @AfterEach
  void clearCaseProperty() {
    System.clearProperty(RoleMapRepositoryFileImpl.CASE_SENSITIVE_PROPERTY);
  }

  /**
   * Each call builds a fresh repository over the same directory, so it starts from whatever the
   * files hold.
   */
  private RoleMapRepositoryFileImpl repository() throws RoleMappingException {
    return new RoleMapRepositoryFileImpl(dir.getPath());
  }

  private void write(String name, String content) throws Exception {
    File file = new File(dir, name);
    Files.writeString(file.toPath(), content);
    // Later than anything the repository has read or written, whatever the clock's resolution.
    assertTrue(file.setLastModified(System.currentTimeMillis() + 10000));
  }

  private Properties dat(String name) throws Exception {
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(new File(dir, name))) {
      properties.load(in);
    }
    return properties;
  }

  private static String[] roles(String... roles) {
    return roles;
  }

  @Test
  void valuesAreTrimmedAndKeptOnceAndKeysAreTrimmed() throws Exception {
    // "admin > user>admin>>" splits into "admin ", " user", "admin", "" and "", which must become
    // [admin, user]: values trimmed, blanks dropped, a repeat kept once in first-seen order.
    write("roleuser.dat", "alice=admin > user>admin>>\n");
    write("rolegroup.dat", "staff= ops >ops\n");
    RoleMapRepositoryFileImpl repository = repository();

    assertArrayEquals(roles("admin", "user"), repository.getRolesByUser("alice"));
    assertArrayEquals(roles("ops"), repository.getRolesByGroup("staff"));

    // " alice " is trimmed to alice while "" and null are skipped and the call still succeeds;
    // mapping admin again adds nothing, so the stored value is admin>user>dev under a single key.
    assertTrue(repository.mapUsersToRole(new String[] {" alice ", "", null}, "dev"));
    assertTrue(repository.mapUsersToRole(new String[] {"alice"}, "admin"));
    assertEquals("admin>user>dev", dat("roleuser.dat").getProperty("alice"));
    assertEquals(1, dat("roleuser.dat").size());
  }

  /**
   * The file is rewritten after the repository's own write, so the next write has to reread it
   * first or carol would be lost.
   */
  @Test
  void aFileChangedOnDiskIsReadBeforeTheNextWriteAndTheOldOneIsKept() throws Exception {
    RoleMapRepositoryFileImpl repository = repository();
    repository.mapUsersToRole(new String[] {"alice"}, "admin");
    write("roleuser.dat", "alice=admin\ncarol=ops\n");

    repository.mapUsersToRole(new String[] {"bob"}, "admin");

    Properties users = dat("roleuser.dat");
    assertEquals(3, users.size(), users.toString());
    assertEquals("ops", users.getProperty("carol"));
    assertEquals("admin", users.getProperty("bob"));
    assertArrayEquals(roles("ops"), repository.getRolesByUser("carol"));
    // The .old file holds the contents as they were before this write: carol without bob.
    Properties previous = dat("roleuser.dat.old");
    assertEquals("ops", previous.getProperty("carol"));
    assertNull(previous.getProperty("bob"));
    assertFalse(new File(dir, "roleuser.dat.new").exists());
  }

  @Test
  void userNamesFollowTheCaseSensitivityProperty() throws Exception {
    // With "false", Alice and ALICE are one user and the first spelling stays the stored key,
    // while group names are not folded, as Staff does not match staff.
    System.setProperty(RoleMapRepositoryFileImpl.CASE_SENSITIVE_PROPERTY, "false");
    RoleMapRepositoryFileImpl insensitive = repository();
    insensitive.mapUsersToRole(new String[] {"Alice"}, "admin");
    insensitive.mapUsersToRole(new String[] {"ALICE"}, "auditor");
    insensitive.mapGroupsToRole(new String[] {"Staff"}, "admin");

    assertArrayEquals(roles("admin", "auditor"), insensitive.getRolesByUser("alice"));
    assertArrayEquals(roles("Alice"), insensitive.getUsersByRole("auditor"));
    assertNull(insensitive.getRolesByGroup("staff"));
    insensitive.removeUsersFromRole(new String[] {"aLiCe"}, "admin");
    assertEquals("auditor", dat("roleuser.dat").getProperty("Alice"));
    assertEquals(1, dat("roleuser.dat").size());

    // Two keys that differ only in case cannot both survive loading in this mode; the test does
    // not fix which one wins, only that exactly one of the two roles has users.
    write("roleuser.dat", "Alice=admin\nalice=auditor\n");
    RoleMapRepositoryFileImpl reread = repository();
    assertTrue((reread.getUsersByRole("admin") == null) != (reread.getUsersByRole("auditor") == null));

    // Without the property names are case-sensitive again, so ALICE is unknown and mapping it adds
    // a third key beside Alice and alice.
    System.clearProperty(RoleMapRepositoryFileImpl.CASE_SENSITIVE_PROPERTY);
    RoleMapRepositoryFileImpl sensitive = repository();
    assertNull(sensitive.getRolesByUser("ALICE"));
    sensitive.mapUsersToRole(new String[] {"ALICE"}, "dev");
    assertEquals(3, dat("roleuser.dat").size());
  }

  @Test
  void removeRoleMapClearsTheRoleFromAllThreeTables() throws Exception {
    RoleMapRepositoryFileImpl repository = repository();
    repository.mapUsersToRole(new String[] {"alice", "bob"}, "admin");
    repository.mapUsersToRole(new String[] {"alice"}, "auditor");
    repository.mapGroupsToRole(new String[] {"staff"}, "admin");
    // admin is listed twice for payroll; removeRoleMap must still clear it from users, groups and
    // applications while leaving auditor.
    repository.associateRolesToApplication(new String[] {"admin", "auditor", "admin"}, "payroll");

    assertTrue(repository.removeRoleMap("admin"));

    assertArrayEquals(roles("auditor"), repository.getRoles());
    assertNull(repository.getUsersByRole("admin"));
    assertEquals("auditor", dat("roleuser.dat").getProperty("alice"));
    assertEquals(1, dat("roleuser.dat").size());
    assertTrue(dat("rolegroup.dat").isEmpty());
    assertEquals("auditor", dat("roleapp.dat").getProperty("payroll"));
  }

  @Test
  void writesWaitForTheLockFile() throws Exception {
    RoleMapRepositoryFileImpl repository = repository();
    repository.mapUsersToRole(new String[] {"alice"}, "admin");
    File lockFile = new File(dir, PropTable.LOCK_FILE_NAME);

    // The lock is taken on a separate channel of this process; while it is held the write must
    // fail with COULD_NOT_ACQUIRE_LOCK for the absolute lock path and store nothing.
    try (RandomAccessFile held = new RandomAccessFile(lockFile, "rw");
        FileLock lock = held.getChannel().lock()) {
      RoleMappingException e = assertThrows(RoleMappingException.class,
          () -> repository.mapUsersToRole(new String[] {"bob"}, "admin"));
      assertTrue(e.getMessage().startsWith(Utils.getMessage("COULD_NOT_ACQUIRE_LOCK",
          lockFile.getAbsolutePath())), e.getMessage());
    }
    assertNull(dat("roleuser.dat").getProperty("bob"));

    // Once the lock is released the same write succeeds, and no descriptor on the lock file may
    // stay open afterwards.
    repository.mapUsersToRole(new String[] {"bob"}, "admin");
    assertEquals("admin", dat("roleuser.dat").getProperty("bob"));
    assertEquals(0, openHandlesOn(lockFile));
  }

  /**
   * Counts this process's open descriptors whose link target is the file, which relies on
   * /proc/self/fd as found on Linux; a descriptor closed while listing fails to resolve and is
   * skipped.
   */
  private static long openHandlesOn(File file) throws Exception {
    try (var descriptors = Files.list(Path.of("/proc/self/fd"))) {
      return descriptors.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).toString().equals(file.getAbsolutePath());
        } catch (Exception gone) {
          return false;
        }
      }).count();
    }
  }

  @Test
  void aReadThatReloadsWhileAWriteReloadsDoesNotDeadlock() throws Exception {
    RoleMapRepositoryFileImpl repository = repository();
    // TIMESTAMP_DELTA is a static shared by every repository, so it is zeroed only for this test
    // and restored in finally.
    int delta = RoleMapRepositoryFileImpl.TIMESTAMP_DELTA;
    RoleMapRepositoryFileImpl.TIMESTAMP_DELTA = 0;
    try {
      write("roleuser.dat", "alice=admin\n");
      Thread writer = new Thread(() -> call(() -> repository.mapUsersToRole(new String[] {"bob"}, "admin")));
      // The reader holds the repository's monitor around its calls and lets the writer reach
      // its reload first.
      Thread reader = new Thread(() -> {
        synchronized (repository) {
          writer.start();
          // Spins until the writer is blocked on a monitor; the isAlive check ends the loop if the
          // writer finishes without ever blocking.
          while (writer.getState() != Thread.State.BLOCKED && writer.isAlive()) {
            Thread.onSpinWait();
          }
          call(() -> repository.getRoles());
        }
      });
      // Daemon threads keep a real deadlock from holding the JVM open, and the joins are bounded
      // at two seconds each so the test reports it instead of hanging.
      writer.setDaemon(true);
      reader.setDaemon(true);
      reader.start();
      reader.join(2000);
      writer.join(2000);
      assertFalse(reader.isAlive() || writer.isAlive(), "deadlocked");
      // alice comes from the rewritten file and bob from the write, so both calls completed on the
      // reloaded data.
      assertArrayEquals(roles("alice", "bob"), repository.getUsersByRole("admin"));
    } finally {
      RoleMapRepositoryFileImpl.TIMESTAMP_DELTA = delta;
    }
  }

  @Test
  void concurrentApplicationChangesAreAllKept() throws Exception {
    RoleMapRepositoryFileImpl repository = repository();
    // Many roles per call keep each read-modify-write busy long enough for the threads to meet.
    String[] roles = new String[301];
    // Slot 300 of each thread's copy of roles holds a role of its own, so 4 threads times 25 calls
    // add 100 new roles to the 300 shared ones: 400 in all if no update is lost.
    String[] absent = new String[300];
    for (int i = 0; i < 300; i++) {
      roles[i] = "r" + i;
      absent[i] = "x" + i;
    }
    repository.associateRolesToApplication(roles, "payroll");
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      // Each thread gets its own copy so that changing slot 300 never alters another thread's
      // array.
      String[] own = roles.clone();
      String prefix = "t" + t + "-";
      threads[t] = new Thread(() -> {
        for (int i = 0; i < 25; i++) {
          own[300] = prefix + i;
          call(() -> repository.associateRolesToApplication(own, "payroll"));
          // Removing roles that are never present changes nothing, but it is one more
          // read-modify-write racing with the other threads.
          call(() -> repository.removeRolesFromApplication(absent, "payroll"));
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    // Both the in-memory answer and the stored '>' list must hold all 400 roles.
    assertEquals(400, repository.getRolesByApplication("payroll").length);
    assertEquals(400, dat("roleapp.dat").getProperty("payroll").split(">").length);
  }

  private interface Call {
    Object run() throws Exception;
  }

  /**
   * Wraps checked exceptions so the calls fit in thread and other lambdas; a failure inside a
   * thread only ends that thread, and the counts asserted afterwards reveal any work it lost.
   */
  private static void call(Call call) {
    try {
      call.run();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  void rejectedArgumentsWriteNothing() throws Exception {
    RoleMapRepositoryFileImpl repository = repository();

    // Empty role, empty name list, names that are all blank or null, a null list and a null role
    // must each return false.
    assertFalse(repository.mapUsersToRole(new String[] {"alice"}, ""));
    assertFalse(repository.mapGroupsToRole(new String[0], "admin"));
    assertFalse(repository.associateRolesToApplication(new String[0], "payroll"));
    assertFalse(repository.associateRolesToApplication(new String[] {"admin"}, ""));
    assertFalse(repository.associateRolesToApplication(new String[] {"", null}, "payroll"));
    assertFalse(repository.removeRolesFromApplication(null, "payroll"));
    assertFalse(repository.removeUsersFromRole(new String[] {"alice"}, null));
    // Only the lock file remains, so no rejected call created a data file.
    assertArrayEquals(roles(PropTable.LOCK_FILE_NAME), dir.list());

    File missing = new File(dir, "missing");
    // A missing directory makes the constructor throw DIRECTORY_NOT_FOUND with the path exactly as
    // it was passed.
    RoleMappingException e = assertThrows(RoleMappingException.class,
        () -> new RoleMapRepositoryFileImpl(missing.getPath()));
    assertEquals(Utils.getMessage("DIRECTORY_NOT_FOUND", missing.getPath()), e.getMessage());
  }
}
