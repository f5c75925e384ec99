/*
 * Checks a reader's temperatures. It reads PA and ambient temperatures and their thresholds from
 * firmware registers through the reader's Indy platform, then reports ERROR when either reading is
 * above its threshold and OK otherwise. A register read failure is logged and returned as an ERROR
 * status that carries the exception message.
 */
package com.welmevio.product.validator;

import com.welmevio.device.impl.validator.DeviceValidatorSupport;
import com.welmevio.impinj.indy.IndyException;
import com.welmevio.impinj.indy.IndyPlatform;
import com.welmevio.reader.impl.welmevio.ADRD_C_Module;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.device.SimpleDeviceStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ADRC_C4_20_TempValidator extends DeviceValidatorSupport {

	@Override
	public DeviceStatus validate(Device device) throws IOException, DeviceException {

		// The cast throws ClassCastException for any other reader class, so this validator only
		// fits ADRD_C_Module readers.
		ADRD_C_Module reader = (ADRD_C_Module) device.getReader();
		
		IndyPlatform indy = reader.getIndy();
		
		List<String> messages = new ArrayList<>();
		boolean error = false;
		try {
			int paTmp = indy.readFWRegister(0xB0A);
			int paTmpThreshold = indy.readFWRegister(0xB0B);
			
			messages.add("PA temperature: " + paTmp + ". PA threshold temperature: " + paTmpThreshold);
			
			int ambTmp = indy.readFWRegister(0xB06);
			int ambTmpThreshold = indy.readFWRegister(0xB07);

			messages.add("Ambient temperature: " + ambTmp + ". Ambient threshold temperature: " + ambTmpThreshold);

			// The comparison is strict, so a reading equal to its threshold still passes: 70
			// against 70 gives OK, while 71 against 70 gives ERROR.
			error = paTmp > paTmpThreshold ||
					ambTmp > ambTmpThreshold;
			
		} catch (IndyException e) {
			log.error("", e);
			// Any line already added, such as the PA line when the ambient read fails, stays in
			// the list ahead of the exception message.
			messages.add(e.getMessage());
			return new SimpleDeviceStatus(DeviceStatus.Status.ERROR, messages, null);
		}
		
		return new SimpleDeviceStatus(
				error ? DeviceStatus.Status.ERROR : DeviceStatus.Status.OK,
				null,
				messages
				);
	}

}
