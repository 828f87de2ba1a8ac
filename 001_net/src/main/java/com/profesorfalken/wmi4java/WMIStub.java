package com.profesorfalken.wmi4java;

import java.util.List;

/**
 * Interface that provides WMI proxy  abstraction
 *
 */
interface WMIStub {

    /**
     * List classes in namespace defined
     *
     * @param namespace
     *
     * @return String with all classes in WMI namespace defined
     * @throws WMIException
     */
    String listClasses(String computerName, String namespace) throws WMIException;

    /**
     * List class properties in namespace defined
     *
     * @param className
     * @param namespace
     *
     * @return String with all classes in WMI namespace defined
     * @throws WMIException
     */
    String listObject(String computerName, String className, String namespace) throws WMIException;
    
    /**
     * Query WMI class
     * 
     * @param namespace
     * @throws WMIException 
     */
    String queryObject(String className, List<String> variables, List<String> constraints, String computerName, String namespace) throws WMIException;

    /**
     * List class properties in namespace defined
     *
     * @param className
     * @param namespace
     *
     * @return String with all classes in WMI namespace defined
     * @throws WMIException
     */
    String listProperties(String computerName, String className, String namespace) throws WMIException;

    /**
     * Execute a power shell command
     *
     * @param command
     *
     * @return String with the result of the command
     */
    String executePowerShellCommand(String command);
}
