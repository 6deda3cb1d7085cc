package com.jalrevik.upnp.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * An action of a hosted service. Invoking it calls the method of the service's implementation
 * that has the action's name with a lower-case first letter ("Browse" calls browse(Dictionary)),
 * as the templates' interfaces declare them.
 */
public class UPnPActionImpl implements UPnPAction {

	private UPnPServiceImpl service;
	private String name;
	private String returnArgumentName;
	private String[] inputArgumentNames;
	private String[] outputArgumentNames;
	/**
	 * Argument name to the name of its related state variable.
	 */
	private Map<String, String> relatedStateVariables;

	public UPnPActionImpl(UPnPServiceImpl service, String name, List<String> inputArgumentNames,
			List<String> outputArgumentNames, String returnArgumentName, Map<String, String> relatedStateVariables) {
		this.service = service;
		this.name = name;
		// The specification asks for null rather than an empty array when there are none.
		this.inputArgumentNames = inputArgumentNames.isEmpty() ? null : inputArgumentNames.toArray(new String[0]);
		this.outputArgumentNames = outputArgumentNames.isEmpty() ? null : outputArgumentNames.toArray(new String[0]);
		this.returnArgumentName = returnArgumentName;
		this.relatedStateVariables = relatedStateVariables;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getReturnArgumentName() {
		return returnArgumentName;
	}

	@Override
	public String[] getInputArgumentNames() {
		return inputArgumentNames;
	}

	@Override
	public String[] getOutputArgumentNames() {
		return outputArgumentNames;
	}

	@Override
	public UPnPStateVariable getStateVariable(String argumentName) {
		String variableName = relatedStateVariables.get(argumentName);
		return variableName == null ? null : service.getStateVariable(variableName);
	}

	/**
	 * Calls the implementation with the input arguments and returns its output arguments. An
	 * exception of the implementation is thrown on as it is; an implementation without the
	 * method gives UPnPException 401 (Invalid Action).
	 */
	@Override
	public Dictionary invoke(Dictionary args) throws Exception {
		Object impl = service.serviceImpl;
		for (Method method : impl.getClass().getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (method.getName().equalsIgnoreCase(name) && params.length == 1 && params[0] == Dictionary.class) {
				try {
					return (Dictionary) method.invoke(impl, args != null ? args : new Hashtable<String, Object>());
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Exception) {
						throw (Exception) e.getCause();
					}
					throw e;
				}
			}
		}
		throw new UPnPException(UPnPException.INVALID_ACTION, "Invalid Action: " + name + " is not implemented by " + impl.getClass().getName());
	}
}
