package com.ibm.lwi.security.interfaces;

import com.ibm.lwi.security.exceptions.RoleMappingException;

/**
 * Access to the role mapping database: users, groups and applications
 * mapped to roles. RoleMapRepository.getDefaultImpl returns the
 * implementation that the startup command line selects.
 */
public interface IRoleMapRepository {

	/**
	 * Map the specified users to the specified role.
	 * 
	 * @param userNames The users that will be mapped to the role.
	 * @param roleName The role to map to the users.
	 * 
	 * @return true if the operation succeeded, else false.
	 */
	public boolean mapUsersToRole(String[] userNames, String roleName)
	throws RoleMappingException;

	/**
	 * Map the specified groups to the specified role.
	 * 
	 * @param groupNames The groups to which the role will be mapped.
	 * @param roleName The role to map to the groups.
	 * 
	 * @return true if the operation succeeded, else false.
	 */
	public boolean mapGroupsToRole(String[] groupNames, String roleName)
	throws RoleMappingException;

	/**
	 * Remove the specified users from the role.
	 * 
	 * @param userNames The users whose roles are to be altered.
	 * @param roleName The role to remove from the users.
	 * 
	 * @return true if the operation succeeded, else false.
	 */
	public boolean removeUsersFromRole(String[] userNames, String roleName)
	throws RoleMappingException;

	/**
	 * Remove the specified groups from the role.
	 * 
	 * @param groups The groups from which the role will be removed.
	 * @param roleName The role to remove from the groups.
	 * 
	 * @return true if the operation succeeded, else false.
	 */
	public boolean removeGroupsFromRole(String[] groups, String roleName)
	throws RoleMappingException;

	/**
	 * Remove all mappings to the role.
	 * 
	 * @param roleName The role whose mappings will be removed.
	 * 
	 * @return true if the operation succeeded, else false.
	 */
	public boolean removeRoleMap(String roleName)
	throws RoleMappingException;

	/**
	 * Get the names of all roles that have been mapped.
	 * 
	 * @return The array of mapped roles, empty if no roles have been mapped.
	 */
	public String[] getRoles()
	throws RoleMappingException;

	/**
	 * Get the roles that are assigned to the specified user.
	 * 
	 * @param userName The user to search for.
	 * 
	 * @return The roles mapped to the user, or null if there are none.
	 */
	public String[] getRolesByUser(String userName)
	throws RoleMappingException;

	/**
	 * Get the roles that are assigned to the specified group.
	 * 
	 * @param groupName The group to search for.
	 * 
	 * @return The roles mapped to the group, or null if there are none.
	 */
	public String[] getRolesByGroup(String groupName)
	throws RoleMappingException;

	/**
	 * Get the users that are mapped to the specified role.
	 * 
	 * @param roleName The role to search for.
	 * 
	 * @return The users mapped to the role, or null if there are none.
	 */
	public String[] getUsersByRole(String roleName)
	throws RoleMappingException;

	/**
	 * Get the groups that are mapped to the specified role.
	 * 
	 * @param roleName The role to search for.
	 * 
	 * @return The groups mapped to the role, or null if there are none.
	 */
	public String[] getGroupsByRole(String roleName)
	throws RoleMappingException;

	/**
	 * Associate a list of roles with an application.
	 * 
	 * @param roles The roles that should be mapped to the application.
	 * @param applicationName The name of the application.
	 * 
	 * @return true if the operation was successful, else false.
	 */
	public boolean associateRolesToApplication(String[] roles,
											   String applicationName)
	throws RoleMappingException;

	/**
	 * Remove the association of specific roles with an application.
	 * 
	 * @param roles The roles that should be disassociated from the application.
	 * @param applicationName The name of the application.
	 * 
	 * @return true if the operation was successful, else false.
	 */
	public boolean removeRolesFromApplication(String[] roles,
											  String applicationName)
	throws RoleMappingException;

	/**
	 * Get the roles associated with a specific application.
	 * 
	 * @param applicationName The application name.
	 * 
	 * @return The roles associated with the application, or null.
	 */
	public String[] getRolesByApplication(String applicationName)
	throws RoleMappingException;

}
