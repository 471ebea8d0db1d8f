package com.ibm.lwi.security.rolemap;

/**
 * IRoleMapServiceLoader is implemented by classes that can load a role
 * mapper as an OSGi service.
 */
public interface IRoleMapServiceLoader {

  /**
   * Starts and returns the specified service. 
   * @param serviceInterface the fully qualified name of the 
   * 	service interface.
   * @param appID the application id of the module that provides the service.
   * 	@returns The specified service.
   */
  public Object loadNamedService(String serviceInterface, String appID) throws Exception;

}
