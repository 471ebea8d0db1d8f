package com.ibm.lwi.security.rolemap.file;

import com.ibm.lwi.security.exceptions.RoleMappingException;
import com.ibm.lwi.security.interfaces.IRoleMapRepository;

/**
 * An implementation of the <code>IRoleMapRepository</code> interface
 * that delegates to a single shared <code>RoleMapRepositoryFileImpl</code>.
 * This class provides simple interface over the user&lt;-&gt;role
 * and group&lt;-&gt;role mapping files.
 * 
 * <p>It is the responsibility of the calling method to
 * validate the group and role names. If the role name is invalid,
 * roles may be created for names that can't be executed. If
 * a group name is invalid, then it may never have a member.
 * 
 * <p>Note that users and groups can have multiple roles. When adding a 
 * role to a user or group, if the user or group already has other roles, the new 
 * role is simply added to the list.
 * However, if a user is mapped to a role that is already mapped to 
 * that user (or group), no change will be made. Similarly, a request
 * to remove a role from a user (or group) removes the role only if
 * it was currently mapped to that user (or group). 
 * Thus, adding a role which is already mapped, or 
 * removing a role from a user (or group) to which it is not mapped,
 * has no effect.
 */

public class RoleMapRepositoryFileProxy 
implements IRoleMapRepository {

	/**
	 * Null until the first proxy is constructed. Every delegating method relies on the constructor
	 * having set it. Once set, it is never replaced in this class.
	 */
	static RoleMapRepositoryFileImpl _singletonImpl = null;
	
	/**
	 * Create a new <code>RoleMapRepositoryFileProxy</code> that
	 * manipulates the standard mapping files.
	 */
	
	public RoleMapRepositoryFileProxy() 
	throws RoleMappingException {
		super();
		
		// The first proxy builds the shared instance from the default relative directory. Later
		// proxies reuse it.
		createSingletonImpl();
	}
	
	/**
	 * static synchronized makes the check-then-create step atomic across threads, so two proxies
	 * built at once cannot create two instances.
	 */
	private static synchronized void createSingletonImpl() 
	throws RoleMappingException {
		if (_singletonImpl != null) {
			return;
		}
		// Assigned only after the constructor returns. If construction throws, this stays null and
		// the next proxy tries again.
		_singletonImpl = new RoleMapRepositoryFileImpl();
	}
	
	/**
	 * Map the specified users to the specified role.
	 * If any of the specified users currently has other roles
	 * mapped to them, the new role will simply be added to
	 * the list of mapped roles.
	 * 
	 * @param userNames The users to that will be mapped to the role.
	 * @param roleName The role to map to the users. If <code>roleName</code>
	 *                 is null or blank (""), then do nothing (and return false).
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->user table will probably be
	 *         in an inconsistent/incomplete state.
	 */
	
	public boolean mapUsersToRole(String[] userNames, String roleName) 
	throws RoleMappingException {
		// All behaviour, including null inputs and the return value, comes from the shared
		// instance.
		return _singletonImpl.mapUsersToRole(userNames, roleName);
	}
	
	/**
	 * Map the specified groups to the specified role.
	 * group cannot be null.
	 * Note that groups are not globally unique. The first field
	 * of each group is the group id, which should be unique,
	 * but may not be. The second field is the group display name,
	 * which may not even exist.
	 * 
	 * @param groupNames The groups to which the role will be mapped.
	 * @param roleName The role to map to the groups. 
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->group table will probably be
	 *         in an inconsistent/incomplete state.
	 */

	public boolean mapGroupsToRole(String[] groupNames, String roleName)
	throws RoleMappingException {
		return _singletonImpl.mapGroupsToRole(groupNames, roleName);
	}

	/**
	 * Remove the specified users from the role.
	 * If any of the specified users currently has other roles
	 * mapped to them, the other roles won't be affected.
	 * 
	 * @param userNames The users whose roles are to be altered.
	 * @param roleName The role to remove from the users.
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->user table will probably be
	 *         in an inconsistent/incomplete state.
	 */
	
	public boolean removeUsersFromRole(String[] userNames, String roleName) 
	throws RoleMappingException {
		return _singletonImpl.removeUsersFromRole(userNames, roleName);
	}

	/**
	 * Remove the specified groups from the role.
	 * Note that groups are not globally unique. The first field
	 * of each group is the group id, which should be unique,
	 * but may not be. The second field is the group display name,
	 * which may not even exist.
	 * 
	 * <p>If any of the specified groups currently has other roles
	 * mapped to them, the other roles will not be affected.
	 * 
	 * @param groups The groups from which the role will be removed.
	 * @param roleName The role to remove from the groups.
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->group table will probably be
	 *         in an inconsistent/incomplete state.
	 */

	public boolean removeGroupsFromRole(String[] groups, String roleName)
	throws RoleMappingException {
		return _singletonImpl.removeGroupsFromRole(groups, roleName);
	}

	/**
	 * Remove all mappings to the role.
	 * 
	 * @param roleName The role whose mappings will be removed.
	 * 
	 * @return always true.
	 */
	public boolean removeRoleMap(String roleName) 
	throws RoleMappingException {
		// A null role returns true and changes nothing.
		return _singletonImpl.removeRoleMap(roleName);
	} 
	
	
	/**
	 * Get the names of all roles that have or might have been mapped.
	 * This is the list of all the roles that might have been defined
	 * in the roles data directory at some point. It is NOT guaranteed
	 * to be a list of active roles.
	 * The calling program will have to check whether the roles returned
	 * by this are currently valid.
	 * 
	 * @return The array of mapped roles, empty if no roles have been
	 *         mapped or defined.
	 */
	
	public String[] getRoles() 
	throws RoleMappingException {
		// Returns a zero-length array, not null, when nothing is mapped.
		return _singletonImpl.getRoles();
	}

	/**
	 * Get the roles that have are assigned to the specified user.
	 * The returned values are the roles assigned specifically to
	 * the user. They do not include roles that the user might
	 * execute based on group membership.
	 * 
	 * Note that the roles file might contain roles that no 
	 * longer exist. The calling method might have to filter
	 * these out.
	 * 
	 * @param userName The user to search for.
	 * 
	 * @return The array of roles that have been mapped to the user,
	 *         or null if no roles are mapped to the user.
	 */
	
	public String[] getRolesByUser(String userName) 
	throws RoleMappingException {
		return _singletonImpl.getRolesByUser(userName);
	}
	
	/**
	 * Get the roles that are assigned to the specified group.
	 * Note that each group is not globally unique. The first field
	 * of each group is the group id, which should be unique,
	 * but may not be.
	 * 
	 * @param groupName The group to search for.
	 * 
	 * @return The array of roles that have been mapped to the group,
	 *         or null if no roles are mapped to the group.
	 */
	
	public String[] getRolesByGroup(String groupName) 
	throws RoleMappingException {
		return _singletonImpl.getRolesByGroup(groupName);
	}

	/**
	 * Get the users that are mapped to the specified role.
	 * The returned values are the users assigned specifically to
	 * the role. They do not include users that might
	 * execute the role based on group membership.
	 * 
	 * @param roleName The role to search for.
	 * 
	 * @return The array of users mapped to the role, or null if no users are
	 *         mapped.
	 */
	
	public String[] getUsersByRole(String roleName) 
	throws RoleMappingException {
		return _singletonImpl.getUsersByRole(roleName);
	}
	
	/**
	 * Get the groups that are mapped to the specified role.
	 * Each instance in the group array is the group id.
	 * Note that each group id is not globally unique. The first field
	 * of each group id is group id, which should be unique, but 
	 * may not be.
	 * 
	 * @param roleName The role to search for.
	 * 
	 * @return The array of groups mapped to the role, or null if no groups are
	 *         mapped.
	 */
	
	public String[] getGroupsByRole(String roleName) 
	throws RoleMappingException {
		return _singletonImpl.getGroupsByRole(roleName);
	}

	/**
	 * Associate a list of roles with an application. The
	 * application name is stored as is.
	 * If an application has already been mapped to a given
	 * role, this method will simply add any roles that are
	 * not already in the list.
	 * 
	 * @param roles The roles that should be mapped to the application.
	 * @param applicationName The name of the application.
	 * 
	 * @return true if the operation was successful, else false.
	 */
	
	public boolean associateRolesToApplication(String[] roles,
											   String applicationName)
	throws RoleMappingException {
		// An empty roles array returns false.
		return _singletonImpl.associateRolesToApplication(roles, applicationName);
	}

	/**
	 * Remove the association of specific roles with an application.
	 * 
	 * @param roles The roles that should be disassociated for the application.
	 * @param applicationName The name of the application.
	 * 
	 * @return true if the operation was successful, else false.
	 */
	
	public boolean removeRolesFromApplication(String[] roles,
											   String applicationName)
	throws RoleMappingException {
		// An empty roles array is accepted and returns true.
		return _singletonImpl.removeRolesFromApplication(roles, applicationName);
	}

	/**
	 * Get the roles associated with a specific application.
	 * 
	 * @param applicationName The application name.
	 * 
	 * @return The roles associated with the application, or null.
	 */
	
	public String[] getRolesByApplication(String applicationName)
	throws RoleMappingException {
		// May return an empty array. Unlike the user and group lookups, it is not converted to
		// null.
		return _singletonImpl.getRolesByApplication(applicationName);
	}


	@Override
	public String toString() {
		// Dumps the shared tables, so every proxy returns the same text.
		return _singletonImpl.toString();
	}
	

}
