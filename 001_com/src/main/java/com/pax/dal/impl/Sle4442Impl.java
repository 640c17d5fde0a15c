/*
 * Gives slot-addressed SLE4442 card operations by forwarding each call to the shared
 * CardSle4442Impl. Every method first stores the slot on that object and then runs the operation,
 * so the slot stays set there until the next call changes it. Exceptions from the card layer pass
 * straight through to the caller. The card layer's context comes from Dal's Sle4442 getters, which
 * set it before returning this object.
 */
package com.pax.dal.impl;

import com.pax.dal.ISle4442;
import com.pax.dal.exceptions.Sle4442DevException;

class Sle4442Impl implements ISle4442 {

	private static Sle4442Impl sle = null;
	
	private Sle4442Impl(){}
	
	public static synchronized Sle4442Impl getInstance(){
		if(sle == null){
			sle = new Sle4442Impl();
		}
		return sle;
	}

	@Override
	public void sle4442Open(int slot) throws Sle4442DevException {
		// The int slot is narrowed to a byte, keeping only the low eight bits, so 1 stays 1 but
		// 300 becomes 44.
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		CardSle4442Impl.getInstance().open();
	}

	@Override
	public void sle4442Close(int slot) throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		CardSle4442Impl.getInstance().close();
	}

	@Override
	public byte[] sle4442Reset(int slot) throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		return CardSle4442Impl.getInstance().reset();
	}

	@Override
	public byte[] sle4442ReadMMem(int slot, int offset, int len)
			throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		// Offset and length are passed on unchanged here, with no range check in this class.
		return CardSle4442Impl.getInstance().readMMem(offset, len);
	}

	@Override
	public void sle4442WriteMMem(int slot, int offset, int len, byte[] inData)
			throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		CardSle4442Impl.getInstance().writeMMem(offset, len, inData);
	}

	@Override
	public byte[] sle4442ReadProMMem(int slot) throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		return CardSle4442Impl.getInstance().readProMMem();
	}

	@Override
	public void sle4442WriteProMMem(int slot, int offset, int len, byte[] inData)
			throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		CardSle4442Impl.getInstance().writeProMMem(offset, len, inData);
	}

	@Override
	public void sle4442VerifySc(int slot, byte[] inData)
			throws Sle4442DevException {
		 CardSle4442Impl.getInstance().setSlot((byte)slot);
		 CardSle4442Impl.getInstance().verifySc(inData);
	}

	@Override
	public void sle4442UpdateSc(int slot, byte[] inData)
			throws Sle4442DevException {
		CardSle4442Impl.getInstance().setSlot((byte)slot);
		CardSle4442Impl.getInstance().updateSc(inData);
	}


}
