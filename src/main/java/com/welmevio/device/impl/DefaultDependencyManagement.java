/*
 * Placeholder dependency management: every validation and lookup method returns null. Node only
 * reads an Application object ("app") and a class name ("className") from its configuration during
 * initialization.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.DependencyManagement;
import com.welmevio.spec.device.Device;

import net.ihg.util.Application;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

public class DefaultDependencyManagement extends InitializableBase implements DependencyManagement {


    public String validateDependencies() {
        return null;
    }

    public String validateDependencies(Device device) {
        return null;
    }

    public DependencyTree getDependencies(Object object) {
        return null;
    }

    /**
     * Holds the two configured values in private fields; nothing in this class reads them after
     * onInit.
     */
    public static class Node extends InitializableBase {
        private Application app;
        private String className;

        @Override
        public void onInit() {
            super.onInit();
            ConfigurationHelper ch = getConfigurationHelper();
            app = (Application)ch.getObject("app");
            className = ch.getString("className");
        }
    }
}
