// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
// The Gen2 air protocol: memory banks, the Select filter and the tag operations.
package com.thingmagic;

import java.util.Arrays;

public class Gen2 {

	public enum Bank {
		RESERVED, EPC, TID, USER
	}

	/** An access or kill password; set as /reader/gen2/accessPassword it is used by tag operations. */
	public static class Password {

		final int value;

		public Password(int value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return String.format("%08X", value);
		}
	}

	/** An EPC for WriteTag. */
	public static class TagData extends com.thingmagic.TagData {

		public TagData(byte[] epc) {
			super(epc);
		}
	}

	/** Selects tags whose bank holds mask at bitPointer (over bitLength bits); invert selects the others. */
	public static class Select implements TagFilter {

		public final boolean invert;
		public final Bank bank;
		public final int bitPointer;
		public final int bitLength;
		public final byte[] mask;

		public Select(boolean invert, Bank bank, int bitPointer, int bitLength, byte[] mask) {
			this.invert = invert;
			this.bank = bank;
			this.bitPointer = bitPointer;
			this.bitLength = bitLength;
			this.mask = mask.clone();
		}

		boolean matches(SimulatedTag t) {
			byte[] m = t.bank(bank);
			boolean match = bitPointer >= 0 && bitPointer + bitLength <= m.length * 8;
			for (int i = 0; match && i < bitLength; i++) {
				int bit = bitPointer + i;
				match = ((m[bit / 8] >> (7 - bit % 8)) & 1) == ((mask[i / 8] >> (7 - i % 8)) & 1);
			}
			return match ^ invert;
		}

		@Override
		public String toString() {
			return "Select(" + (invert ? "!" : "") + bank + "," + bitPointer + "," + bitLength + "," + SimulatedTag.hex(mask) + ")";
		}
	}

	/** Reads len words (0: to the end of the bank) from wordAddress. */
	public static class ReadData extends TagOp {

		public final Bank bank;
		public final int wordAddress;
		public final byte len;

		public ReadData(Bank bank, int wordAddress, byte len) {
			this.bank = bank;
			this.wordAddress = wordAddress;
			this.len = len;
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			return tag.read(bank, wordAddress, len & 0xFF);
		}
	}

	public static class WriteData extends TagOp {

		public final Bank bank;
		public final int wordAddress;
		public final short[] data;

		public WriteData(Bank bank, int wordAddress, short[] data) {
			this.bank = bank;
			this.wordAddress = wordAddress;
			this.data = data.clone();
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			tag.write(bank, wordAddress, data, reader.accessPassword());
			return null;
		}
	}

	/** Writes a new EPC (and its length in the PC word). */
	public static class WriteTag extends TagOp {

		public final TagData epc;

		public WriteTag(TagData epc) {
			this.epc = epc;
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			tag.checkWritable(Bank.EPC, reader.accessPassword());
			tag.setEpc(epc.epc);
			return null;
		}
	}

	/** Lock or unlock (or permanently) the banks named by the action, given the tag's access password. */
	public static class LockAction {

		public static final LockAction EPC_LOCK = new LockAction(Bank.EPC, true, false);
		public static final LockAction EPC_UNLOCK = new LockAction(Bank.EPC, false, false);
		public static final LockAction EPC_PERMALOCK = new LockAction(Bank.EPC, true, true);
		public static final LockAction TID_LOCK = new LockAction(Bank.TID, true, false);
		public static final LockAction TID_UNLOCK = new LockAction(Bank.TID, false, false);
		public static final LockAction USER_LOCK = new LockAction(Bank.USER, true, false);
		public static final LockAction USER_UNLOCK = new LockAction(Bank.USER, false, false);
		public static final LockAction USER_PERMALOCK = new LockAction(Bank.USER, true, true);
		public static final LockAction ACCESS_LOCK = new LockAction(Bank.RESERVED, true, false);
		public static final LockAction ACCESS_UNLOCK = new LockAction(Bank.RESERVED, false, false);
		public static final LockAction ACCESS_PERMALOCK = new LockAction(Bank.RESERVED, true, true);
		// The stand-in locks the reserved bank as one: kill and access passwords together.
		public static final LockAction KILL_LOCK = new LockAction(Bank.RESERVED, true, false);
		public static final LockAction KILL_PERMALOCK = new LockAction(Bank.RESERVED, true, true);

		final LockAction[] parts;
		final Bank bank;
		final boolean lock;
		final boolean perma;

		private LockAction(Bank bank, boolean lock, boolean perma) {
			this.parts = new LockAction[] {this};
			this.bank = bank;
			this.lock = lock;
			this.perma = perma;
		}

		/** Several actions at once. */
		public LockAction(LockAction... actions) {
			this.parts = actions.clone();
			this.bank = null;
			this.lock = false;
			this.perma = false;
		}

		@Override
		public String toString() {
			return parts.length == 1 && parts[0] == this ? bank + (perma ? "_PERMA" : "_") + (lock ? "LOCK" : "UNLOCK") : Arrays.toString(parts);
		}
	}

	public static class Lock extends TagOp {

		public final int accessPassword;
		public final LockAction action;

		public Lock(int accessPassword, LockAction action) {
			this.accessPassword = accessPassword;
			this.action = action;
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			// A tag whose access password is zero cannot be locked (Gen2: it is never secured).
			if (tag.accessPassword() == 0 || accessPassword != tag.accessPassword()) throw new ReaderException("Gen2 insufficient privileges: access password");
			for (LockAction a : action.parts) {
				if (tag.permalocked.contains(a.bank)) throw new ReaderException("Gen2 memory locked: " + a.bank + " is permalocked");
			}
			for (LockAction a : action.parts) {
				if (a.lock) tag.locked.add(a.bank);
				else tag.locked.remove(a.bank);
				if (a.perma) tag.permalocked.add(a.bank);
			}
			return null;
		}
	}

	/** The NXP EAS alarm: tags whose EAS bit is set answer with their alarm code (8 bytes). */
	public static class NxpEasAlarm extends TagOp {

		@Override
		boolean answers(SimulatedTag tag) {
			return tag.eas;
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			byte[] code = new byte[8];
			System.arraycopy(tag.epc(), 0, code, 0, Math.min(8, tag.epc().length));
			return code;
		}
	}

	/** Sets or clears the NXP EAS bit of the tag, given its access password. */
	public static class NxpSetEas extends TagOp {

		public final int accessPassword;
		public final boolean set;

		public NxpSetEas(int accessPassword, boolean set) {
			this.accessPassword = accessPassword;
			this.set = set;
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			if (accessPassword != tag.accessPassword()) throw new ReaderException("Gen2 insufficient privileges: access password");
			tag.eas = set;
			return null;
		}
	}

	/** Kills the tag: it answers no inventory afterwards. A zero kill password cannot kill. */
	public static class Kill extends TagOp {

		public final int killPassword;

		public Kill(int killPassword) {
			this.killPassword = killPassword;
		}

		@Override
		Object run(Reader reader, SimulatedTag tag) throws ReaderException {
			if (killPassword == 0 || killPassword != tag.killPassword()) throw new ReaderException("Gen2 insufficient privileges: kill password");
			tag.killed = true;
			return null;
		}
	}
}
