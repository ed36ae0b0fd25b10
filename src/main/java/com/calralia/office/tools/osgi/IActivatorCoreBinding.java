package com.calralia.office.tools.osgi;

/**
 * Callbacks from the ActivatorCore to its owning activator.
 */
public interface IActivatorCoreBinding
{
	/**
	 * Implemented by ActivatorBase.ActivatorCoreBinding, which forwards every callback to its
	 * activator.
	 */
	void inActivate() throws Exception;

	void inDeactivate() throws Exception;

	void serviceIsUnavailable(Class<?> aService) throws Exception;

	void serviceIsAvailable(Class<?> aService) throws Exception;
}// IActivatorCoreBinding
