package com.welmevio.reader.impl.thingmagic;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.op.RFIDOp;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.CommissionTagOp;
import com.welmevio.spec.reader.op.ReadDataOp;
import com.welmevio.spec.reader.op.ReadTIDOp;
import com.welmevio.spec.reader.op.WriteDataOp;
import com.thingmagic.Gen2;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.TagFilter;
import com.thingmagic.TagOp;

import java.math.BigDecimal;

import net.ihg.util.ObjectHelper;

/**
 * Limits of the ThingMagic modules (dBm), error helpers, and the module's form of the tag
 * operations. Sensitivities are RSSI thresholds: MAX is the most sensitive, so it is the lower number.
 */
public class ThingMagicUtil {

	/** M6e: 5 to 31.5 dBm. */
	public static final BigDecimal POWER_MIN = new BigDecimal("5");
	public static final BigDecimal POWER_MAX = new BigDecimal("31.5");
	public static final BigDecimal MAX_SENSITIVITY = new BigDecimal("-85");
	public static final BigDecimal MIN_SENSITIVITY = new BigDecimal("-40");

	/** M6e Micro: 5 to 30 dBm. */
	public static final BigDecimal M6E_MICRO_POWER_MIN = new BigDecimal("5");
	public static final BigDecimal M6E_MICRO_POWER_MAX = new BigDecimal("30");
	public static final BigDecimal M6E_MICRO_MAX_SENSITIVITY = new BigDecimal("-85");
	public static final BigDecimal M6E_MICRO_MIN_SENSITIVITY = new BigDecimal("-40");

	/** M6e Nano: 0 to 27 dBm. */
	public static final BigDecimal M6E_NANO_POWER_MIN = new BigDecimal("0");
	public static final BigDecimal M6E_NANO_POWER_MAX = new BigDecimal("27");
	public static final BigDecimal M6E_NANO_MAX_SENSITIVITY = new BigDecimal("-80");
	public static final BigDecimal M6E_NANO_MIN_SENSITIVITY = new BigDecimal("-40");

	/** The highest read/write power the modules may be set to. */
	public static BigDecimal getMaxAllowedPower() {
		return POWER_MAX;
	}

	/**
	 * The message of the module error behind the exception: the innermost ThingMagic
	 * ReaderException in the cause chain, else the exception's own message.
	 */
	public static String getHumanErrorDescription(Throwable e) {
		if (e == null) {
			return null;
		}
		String msg = e.getMessage();
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ReaderException && t.getMessage() != null) {
				msg = t.getMessage();
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return msg != null ? msg : e.getClass().getSimpleName();
	}

	/**
	 * The module's operation for op, to embed in a read plan. With no op, the reader's TID read
	 * (TAG_ID, with TAG_ID_OFFSET and TAG_ID_LENGTH in bits) if it is on, else null.
	 */
	public static TagOp translateOp(ThingMagicOEM reader, RFIDOp op) throws ParamException {
		if (op == null && ObjectHelper.figureOutBoolean(reader.getParameter(ReaderParam.TAG_ID), false)) {
			int offset = ObjectHelper.figureOutInteger(reader.getParameter(ReaderParam.TAG_ID_OFFSET), 0);
			int length = ObjectHelper.figureOutInteger(reader.getParameter(ReaderParam.TAG_ID_LENGTH), 64);
			op = new ReadTIDOp((byte) (length / 16), (byte) (offset / 16), 0);
		}
		if (op == null) {
			return null;
		} else if (op instanceof ReadTIDOp) {
			return new Gen2.ReadData(Gen2.Bank.TID, ((ReadTIDOp) op).getOffset(), ((ReadTIDOp) op).getLength());
		} else if (op instanceof ReadDataOp) {
			ReadDataOp rd = (ReadDataOp) op;
			return new Gen2.ReadData(translateBank(rd.getBank()), rd.getOffset(), (byte) rd.getLength());
		} else if (op instanceof WriteDataOp) {
			WriteDataOp wd = (WriteDataOp) op;
			return new Gen2.WriteData(translateBank(wd.getBank()), wd.getOffset(), wd.getData());
		}
		throw new ParamException("Tag operation not supported by the module: " + op);
	}

	private static Gen2.Bank translateBank(EpcGen2.BANK bank) {
		return Gen2.Bank.valueOf(bank.name());
	}

	/**
	 * Commissions the tag that filter selects on antenna: user data, kill and access passwords,
	 * then the EPC, each write tried up to retries times with the tag's current access password.
	 * verify reads back the first tidBitLength bits of TID from the tag selected by its new EPC;
	 * timeoutMs, if positive, is the module's command timeout; lock (or permalock) then locks the
	 * EPC, user and password memory with the new access password.
	 */
	public static void tagCommission(Reader reader, CommissionTagOp op, TagFilter filter, int antenna, int tidBitLength, int retries,
			boolean verify, int timeoutMs, boolean lock, boolean permalock) throws ReaderException {
		reader.paramSet("/reader/tagop/antenna", antenna);
		if (timeoutMs > 0) {
			reader.paramSet("/reader/commandTimeout", timeoutMs);
		}
		reader.paramSet("/reader/gen2/accessPassword", new Gen2.Password(op.getCurrentAccessPassword()));
		short[] userData = op.getUserData();
		if (userData != null && userData.length > 0) {
			execute(reader, new Gen2.WriteData(Gen2.Bank.USER, 0, userData), filter, retries);
		}
		int kill = op.getKillPassword();
		int access = op.getAccessPassword();
		execute(reader, new Gen2.WriteData(Gen2.Bank.RESERVED, 0,
				new short[] {(short) (kill >>> 16), (short) kill, (short) (access >>> 16), (short) access}), filter, retries);
		reader.paramSet("/reader/gen2/accessPassword", new Gen2.Password(access));
		byte[] epc = op.getEpc();
		if (epc != null && epc.length > 0) {
			execute(reader, new Gen2.WriteTag(new Gen2.TagData(epc)), filter, retries);
			// Once the EPC changed, an EPC filter no longer selects the tag.
			if (!(filter instanceof Gen2.Select) || ((Gen2.Select) filter).bank == Gen2.Bank.EPC) {
				filter = new Gen2.Select(false, Gen2.Bank.EPC, 32, epc.length * 8, epc);
			}
		}
		if (verify && tidBitLength > 0) {
			execute(reader, new Gen2.ReadData(Gen2.Bank.TID, 0, (byte) (tidBitLength / 16)), filter, retries);
		}
		if (lock || permalock) {
			Gen2.LockAction action = permalock
					? new Gen2.LockAction(Gen2.LockAction.EPC_PERMALOCK, Gen2.LockAction.USER_PERMALOCK, Gen2.LockAction.ACCESS_PERMALOCK,
							Gen2.LockAction.KILL_PERMALOCK)
					: new Gen2.LockAction(Gen2.LockAction.EPC_LOCK, Gen2.LockAction.USER_LOCK, Gen2.LockAction.ACCESS_LOCK,
							Gen2.LockAction.KILL_LOCK);
			execute(reader, new Gen2.Lock(access, action), filter, retries);
		}
	}

	private static Object execute(Reader reader, TagOp op, TagFilter filter, int retries) throws ReaderException {
		for (int i = 1; ; i++) {
			try {
				return reader.executeTagOp(op, filter);
			} catch (ReaderException e) {
				if (i >= retries) {
					throw e;
				}
			}
		}
	}
}
