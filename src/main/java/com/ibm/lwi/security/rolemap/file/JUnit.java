/*
 * Runs a sequence of role-mapper operations named on the command line against the file-based
 * implementation, printing the mapper's state before and after. It sets the implementation
 * property, obtains the mapper through RoleMapRepository.getDefaultImpl(), then walks the
 * arguments, each operation consuming one or two following arguments. Results are printed by
 * printStringArray or printBoolean.
 */
package com.ibm.lwi.security.rolemap.file;

import com.ibm.lwi.security.interfaces.IRoleMapRepository;
import com.ibm.lwi.security.rolemap.RoleMapRepository;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Simple command-line driver that exercises the file based role mapper.
 */
public class JUnit
{

  /**
   * Prints "name(arg)=" without a newline, then each value on its own line prefixed by a space, so
   * the first value shares the header's line.
   */
  private static void printStringArray(String methodName, String argument, String[] values)
  {
    System.out.print(methodName+"("+argument+")=");
    if (values == null)
    {
      System.out.println("null");
    }
    else
    {
      for (int arrayit=0; arrayit<values.length; ++arrayit)
      {
        // An empty array prints no value and no newline, so the next output continues on the
        // header's line.
        System.out.println(" "+values[arrayit]);
      }
    }
  } // printStringArray


  private static void printBoolean(String methodName, String argument, boolean result)
  {
    System.out.println(methodName+"("+argument+")="+result);
  } // printBoolean


  /**
   * Unlike parseList in CmdLine, tokens are not trimmed, so "a, b" gives {"a"," b"};
   * StringTokenizer skips empty tokens, and an empty input gives an empty array rather than null.
   */
  private static String[] stringToArray(String commaSeparatedList)
  {
    StringTokenizer tokenizer = new StringTokenizer(commaSeparatedList, ",");
    Vector          v = new Vector();
    while (tokenizer.hasMoreTokens())
    {
      v.addElement(tokenizer.nextToken());
    }

    String[] returnArray = new String[v.size()];
    return (String[]) v.toArray(returnArray);
  } // stringToArray


  /** ************************************************************************
   * main
   **************************************************************************/
  public static void main(String[] args) throws Exception
  {
    // Must be set before getDefaultImpl() runs, because that method reads the property once and
    // caches the created mapper; with the isService property unset, it loads this class by name.
    System.setProperty(RoleMapRepository.ROLE_IMPL_PROPERTY,
        RoleMapRepositoryFileImpl.class.getName());

    IRoleMapRepository mapper 
    = RoleMapRepository.getDefaultImpl();

    // Confirms the cached singleton is the file implementation, since an earlier call in the same
    // JVM could have created a different one.
    if (mapper==null || !(mapper instanceof RoleMapRepositoryFileImpl))
    {
      System.err.println("Mapper type not expected: "+mapper);
      System.exit(1);
    }

    System.out.println("\nBefore:");
    System.out.println(mapper.toString());

    //
    // Process the command line.
    //
    for (int i=0; i<args.length; i++)
    {
      // Query operations take one argument at i+1, and the index skips it; mutating operations
      // take a comma list and a name and skip two.
      if ("getRolesByUser".equals(args[i]))
      {
        printStringArray(args[i], args[i+1], mapper.getRolesByUser(args[i+1]));
        i += 1;
      }

      else if ("getRolesByGroup".equals(args[i]))
      {
        printStringArray(args[i], args[i+1], mapper.getRolesByGroup(args[i+1]));
        i += 1;
      }

      else if ("getUsersByRole".equals(args[i]))
      {
        printStringArray(args[i], args[i+1], mapper.getUsersByRole(args[i+1]));
        i += 1;
      }

      else if ("getGroupsByRole".equals(args[i]))
      {
        printStringArray(args[i], args[i+1], mapper.getGroupsByRole(args[i+1]));
        i += 1;
      }

      else if ("getRoles".equals(args[i]))
      {
        // getRoles takes no argument, so the index does not advance.
        printStringArray(args[i], "", mapper.getRoles());
      }

      else if ("mapUsersToRole".equals(args[i]))
      {
        // The list and the role name are joined with "-" only for the printed label, for example
        // "mapUsersToRole(u1,u2-admin)=true".
        printBoolean(args[i], args[i+1]+"-"+args[i+2],
            mapper.mapUsersToRole(stringToArray(args[i+1]), args[i+2]));
        i += 2;
      }

      else if ("mapGroupsToRole".equals(args[i]))
      {
        printBoolean(args[i], args[i+1]+"-"+args[i+2],
            mapper.mapGroupsToRole(stringToArray(args[i+1]), args[i+2]));
        i += 2;
      }

      else if ("removeUsersFromRole".equals(args[i]))
      {
        printBoolean(args[i], args[i+1]+"-"+args[i+2],
            mapper.removeUsersFromRole(stringToArray(args[i+1]), args[i+2]));
        i += 2;
      }

      else if ("removeGroupsFromRole".equals(args[i]))
      {
        printBoolean(args[i], args[i+1]+"-"+args[i+2],
            mapper.removeGroupsFromRole(stringToArray(args[i+1]), args[i+2]));
        i += 2;
      }

      else if ("removeRoleMap".equals(args[i]))
      {
        printBoolean(args[i], args[i+1], mapper.removeRoleMap(args[i+1]));
        i += 1;
      }

      else if ("associateRolesToApplication".equals(args[i]))
      {
        printBoolean(args[i], args[i+1]+"-"+args[i+2],
            mapper.associateRolesToApplication(stringToArray(args[i+1]), args[i+2]));
        i += 2;
      }

      else if ("removeRolesFromApplication".equals(args[i]))
      {
        printBoolean(args[i], args[i+1]+"-"+args[i+2],
            mapper.removeRolesFromApplication(stringToArray(args[i+1]), args[i+2]));
        i += 2;
      }

      else if ("getRolesByApplication".equals(args[i]))
      {
        printStringArray(args[i], args[i+1], mapper.getRolesByApplication(args[i+1]));
        i += 1;
      }


      else
      {
        System.err.println("Unknown task: "+args[i]);
        System.exit(1);
      }
    } // for

    // Printing the mapper again shows the cumulative effect of all operations in argument order.
    System.out.println("\nAfter:");
    System.out.println(mapper.toString());

  } // main

} // JUnit
