/*
 * Non-reentrant action that plays a sound file from META-INF/sounds through the global OS audio
 * management, then blocks for a configured number of seconds. The file name, repeat count and wait
 * time come either from configuration at init or from an XMap that uses the keys filename, repeat
 * and total. When the OS has no audio management, a rate-limited message is logged and nothing
 * plays.
 */
package com.welmevio.os.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.os.OSManager;
import com.welmevio.os.spec.AudioManagement;
import com.welmevio.reader.impl.action.NonReentrantActionSupport;
import com.welmevio.util.LoaderUtil;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class AudioAction extends NonReentrantActionSupport {

    private String name;
    /**
     * total is how many seconds executeQueued sleeps after starting playback (default 5); repeat
     * is passed to play (default 1).
     */
    private int total, repeat;


    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();

        name = ch.getString("name");
        total = ch.getInt("total", 5);
        repeat = ch.getInt("repeat", 1);
    }


    @Override
    public Map toXMap() {
        Map m = new LinkedHashMap();

        XMLMarshallableUtil.setString(m, "filename", name);
        XMLMarshallableUtil.setInt(m, "repeat", repeat);
        XMLMarshallableUtil.setInt(m, "total", total);

        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        name = XMLMarshallableUtil.getString(m, "filename");
        repeat = XMLMarshallableUtil.getInt(m, "repeat");
        total = XMLMarshallableUtil.getInt(m, "total");
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isCompatible(EventBaseType eventBaseType) {
        return false;
    }

    @Override
    public void verify(Map xmap, Map<String, Object> ctx) throws ActuatorException {
    }

    @Override
    protected ActionFuture executeQueued(ActuatorEvent event) {
        AudioManagement am = OSManager.getGlobal().getAudioManagement();
        if (am == null) {
            LogUtil.logWithFrequency(getClass().getName(), 200, log, "OS does not support reproducing sounds.", 3);
        } else {
            String nameReal = name;
            try {
                am.play(LoaderUtil.loadURL("META-INF/sounds/" + nameReal, this), repeat);
                // Blocks for total seconds, e.g. total 5 keeps this action busy for 5000 ms while
                // the sound plays.
                Thread.sleep(1000 * total);
            } catch (IOException e) {
                log.error("Error reproducing sound: " + nameReal, e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        // Null is returned on every path; no future is produced.
        return null;

    }

    @Override
    public long getRunningContext(ActuatorEvent actuatorEvent) {
        // The context is this instance's hash code, so each action instance forms its own running
        // context.
        return hashCode();
    }

    @Override
    public long getExpectedDuration() {
        return total;
    }

    @Override
    public String toString() {
        return "AudioAction name: " + name;
    }
}
