/*
 * The sequential read mode registered under the SEQUENTIAL_S2 operation mode, where the switching
 * mode passes its own mode to the parent. Its overrides of onInit and start only call the parent
 * methods, so behaviour is the same as SynchReadMode.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Based on {@link SynchReadMode}. Specialized implementation designed for
 * antenna switching: Sequential Read Switch Mode.
 */
public class SynchReadModeS2 extends SynchReadMode {

    public SynchReadModeS2() {
        super(RFIDOperationMode.SEQUENTIAL_S2);
    }
    
    protected SynchReadModeS2(RFIDOperationMode mode) {
        super(mode);
    }

    /**
     * Hides the parent's logger only for code in this class; methods inherited from SynchReadMode
     * still log through the parent logger.
     */
    protected static ClassLog log = ClassLogFactory.getLog("SynchReadModeS2");

    @Override
    public void onInit() {
        super.onInit();
        this.getConfigurationHelper();
    }

    @Override
    public void start() throws DeviceException {
        super.start();
    }

    long counter = 1;

}
