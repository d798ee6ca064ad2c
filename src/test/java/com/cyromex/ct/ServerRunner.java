package com.cyromex.ct;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import taskserver.TaskServer;

/**
 * Starts the task server from stubs/server once per JVM, before Robolectric creates CTApp (which
 * reads the ct.server setting), and shares that one server with every sandbox.
 */
public class ServerRunner extends RobolectricTestRunner {
	/**
	 * Port 0 lets the system pick a free port; url() reports the one chosen.
	 */
	public static final TaskServer server = TaskServer.start(0);

	static {
		// Set in the runner's static initializer, so the property exists before any sandbox
		// creates CTApp.
		System.setProperty("ct.server", server.url());
	}

	public ServerRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("taskserver").doNotAcquireClass(ServerRunner.class.getName()).build();
	}
}
